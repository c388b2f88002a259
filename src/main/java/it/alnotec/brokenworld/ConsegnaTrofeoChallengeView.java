/*
 * Shows the reward sequence after a challenge is solved: surfaceChanged picks the trophy for the
 * largest solved layout and fades it in, a drop picture follows for every layout but 2x2, and then
 * a background thread uploads the results while the view shows a waiting, info or error message.
 * Progress lives in steptiler, which onDraw reads to choose what to paint and gestiscitocco reads
 * to decide what a tap does. Each fade is a chain of Runnables posted on one Handler, each step
 * raising a Paint's alpha and reposting itself every 20 ms. A tap on the info or error message
 * finishes the hosting ConsegnaTrofeoChallenge activity; if a diamond was received, the diamond
 * fades in first.
 */
package it.alnotec.brokenworld;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import it.alnotec.brokenworld.tokens.Tiler;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class ConsegnaTrofeoChallengeView extends SurfaceView implements SurfaceHolder.Callback{
	
	/**
	 * Negative values are error states drawn with tiler2; the TMP value is only a marker inside
	 * the upload thread and is always replaced before steptiler is written.
	 */
	private final static int TILER_TMP_ERRORE_CHECKANDSETRISOLTAKO=-4;
	private final static int TILER_ERRORE_CHECKANDSETRISOLTAKO_UPDATEUSERKO=-3;
	private final static int TILER_ERRORE_CHECKANDSETRISOLTAKO_UPDATEUSEROK=-2;
	private final static int TILER_ERRORE_UPDATEUSERKO=-1;
	private final static int TILER_MOSTRATROFEO=0;
	private final static int TILER_WAIT=1;
    private final static int TILER_INFO=2;
    private final static int TILER_MOSTRADIAMANTE=3;
    /**
     * Set just before the activity is finished, so onDraw has no case for it and paints only the
     * background.
     */
    private final static int TILER_BYE=4;

    /**
     * Registers itself as the holder's callback so the surface lifecycle starts the sequence, and
     * routes touches through a GestureDetector so that only confirmed single taps act.
     */
    public ConsegnaTrofeoChallengeView(Context context){
		super(context);
		
		this.consegnatrofeochallengecontext=context;

		this.res=consegnatrofeochallengecontext.getResources();
		
		this.surfaceholder = getHolder();
		this.surfaceholder.addCallback(this);
		
		this.mGestureDetector = new GestureDetector(context, new GestureListener());
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	return mGestureDetector.onTouchEvent(event);
    }
        
	@Override
	public void surfaceCreated(SurfaceHolder holder){
        // SurfaceView skips onDraw by default; clearing this flag lets every invalidate() repaint
        // through onDraw.
        this.setWillNotDraw(false);
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){
		
		// A new surface cancels the fade chain of the old one before this one starts.
		this.handler.removeCallbacksAndMessages(null);
		try{
		
			// A fresh Paint at alpha 0 makes the trophy fade restart from fully transparent each
			// time the surface changes.
			this.paintalphatrofeovinto=new Paint();
			this.paintalphatrofeovinto.setAlpha(0);
			
			// Checked from the largest layout down, so the highest solved trophy wins. Every
			// layout except 2x2 also gets a drop from windrop, once for this view.
			if (BrokenWorld.challenge.isSolved4x3()){
				this.trofeovinto=GameManager.getResizedBitmap(res,R.drawable.trofeosmeraldo4);
				if (!this.gocciavinta) BrokenWorld.user.windrop(consegnatrofeochallengecontext);
			}
			else if (BrokenWorld.challenge.isSolved3x3()){
				this.trofeovinto=GameManager.getResizedBitmap(res,R.drawable.trofeorubino3);
				if (!this.gocciavinta) BrokenWorld.user.windrop(consegnatrofeochallengecontext);
			}
			else if (BrokenWorld.challenge.isSolved3x2()){
				this.trofeovinto=GameManager.getResizedBitmap(res,R.drawable.trofeozaffiro2);
				if (!this.gocciavinta) BrokenWorld.user.windrop(consegnatrofeochallengecontext);
			}
			else if (BrokenWorld.challenge.isSolved2x2()){
				this.trofeovinto=GameManager.getResizedBitmap(res,R.drawable.trofeotopazio1);
			}
			// Set after the checks, so a later surfaceChanged picks the bitmap again but never
			// calls windrop a second time.
			this.gocciavinta=true;
			
			this.recttrofeo=new Rect();
			// Centred on screen: for example, screenheight 800 and a 300-pixel-high bitmap give
			// top 250 and bottom 550.
			this.recttrofeo.top=(GameManager.screenheight-this.trofeovinto.getHeight())/2;
			this.recttrofeo.bottom=this.recttrofeo.top+this.trofeovinto.getHeight();
			this.recttrofeo.left=(GameManager.screenwidth-this.trofeovinto.getWidth())/2;
			this.recttrofeo.right=this.recttrofeo.left+this.trofeovinto.getWidth();

			// The diamond is only built later, from a tap on the info message.
			this.diamante=null;
			
			// The trophy starts fully transparent and fades in after a
			// 1.5 s pause.
			this.steptiler=TILER_MOSTRATROFEO;
			handler.postDelayed(new BitmapTrofeoHandler(),1500);

			invalidate();	
		}
		catch (Exception e){
			e.printStackTrace();
			Toast.makeText(this.consegnatrofeochallengecontext,this.consegnatrofeochallengecontext.getString(R.string.exception)+": "+e.getMessage(),Toast.LENGTH_LONG).show();
			Map<String,String> segmentation = new HashMap<String,String>();
			segmentation.put("ConsegnaTrofeoChallengeView", "surfaceChanged");
			Countly.sharedInstance().recordEvent("Exception",segmentation,1);
			System.gc();
		}
		catch (Error error){
			error.printStackTrace();
			Toast.makeText(this.consegnatrofeochallengecontext,this.consegnatrofeochallengecontext.getString(R.string.error)+": "+error.getMessage(),Toast.LENGTH_LONG).show();
			Map<String,String> segmentation = new HashMap<String,String>();
			segmentation.put("ConsegnaTrofeoChallengeView", "surfaceChanged");
			Countly.sharedInstance().recordEvent("Error",segmentation,1);
			System.gc();
		}
		
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
	
		// The surface that showed the sequence is gone, so the upload thread is interrupted and
		// forgotten, and every bitmap still held is recycled.
		if (this.uploadThread != null){
			try{
				this.uploadThread.interrupt();
			}
			catch (Exception e){
			}
			
			this.uploadThread=null;
		}
		
		if (this.trofeovinto!=null){
			this.trofeovinto.recycle();
			this.trofeovinto=null;
		}
		
		if (this.gocciahelp!=null){
			this.gocciahelp.recycle();
			this.gocciahelp=null;
		}

		if (this.diamante!=null){
			this.diamante.recycle();
			this.diamante=null;
		}
		
		System.gc();
	}
	
    
    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas){
   	 
        synchronized (getHolder()) {

        	// The background colour is painted first, then the optional shared background bitmap,
        	// then whatever the current step shows.
        	canvas.drawColor(GameManager.rgbbackground);
        	
        	if (GameManager.backgroundbmp!=null)
        		canvas.drawBitmap(GameManager.backgroundbmp,GameManager.TOPX,GameManager.TOPY,null);
        		
        
			switch (this.steptiler){

            case TILER_ERRORE_CHECKANDSETRISOLTAKO_UPDATEUSERKO:
                Tiler tiler=new Tiler();
                tiler.disegnafumettoetesto(res,canvas,R.string.sfidaerrorechecksetrisoltakoupdateuserko, R.drawable.tiler2);
                break;

            case TILER_ERRORE_CHECKANDSETRISOLTAKO_UPDATEUSEROK:
                tiler=new Tiler();
                tiler.disegnafumettoetesto(res,canvas,R.string.sfidaerrorechecksetrisoltakoupdateuserok, R.drawable.tiler2);
                break;

			case TILER_ERRORE_UPDATEUSERKO:
				tiler=new Tiler();
				tiler.disegnafumettoetesto(res,canvas,R.string.sfidaerroreupdateuser, R.drawable.tiler2);
				break;
        		
			case TILER_MOSTRATROFEO:
				// The drop picture, once loaded, takes the trophy's place; by then the trophy has
				// been recycled. Each is drawn with its own fading Paint.
				if (this.gocciahelp!=null){
					canvas.drawBitmap(this.gocciahelp,null,this.rectgocciahelp,this.paintalphagocciahelp);
				}
				else{
					if (this.trofeovinto!=null)
						canvas.drawBitmap(this.trofeovinto,null,this.recttrofeo,this.paintalphatrofeovinto);
				}
				break;

			case TILER_MOSTRADIAMANTE:
                if (this.diamante!=null){
                    canvas.drawBitmap(this.diamante,null,this.rectdiamante,this.paintalphadiamante);
                }
                break;
        		
			case TILER_WAIT:
				tiler=new Tiler();
				tiler.disegnafumettoetesto(res,canvas,R.string.waitbaasdata, R.drawable.tiler1);
				break;
        		
			case TILER_INFO:
				tiler=new Tiler();
				tiler.disegnafumettoetesto(res,canvas,
                        this.diamantericevuto? R.string.sfidauploadoknuovodiamante:R.string.sfidauploadok, R.drawable.tiler1);
				break;
            default:
        	}
        	
        }
    	
    }

    
    /**
     * Handles confirmed single taps. Error messages and the plain info message end the activity,
     * and the waiting and fading steps only repaint, so a tap cannot skip them. Info after a
     * diamond starts the diamond fade instead of finishing.
     */
    public boolean gestiscitocco(MotionEvent event){
    	
    	switch (this.steptiler){

            case TILER_ERRORE_CHECKANDSETRISOLTAKO_UPDATEUSERKO: case TILER_ERRORE_CHECKANDSETRISOLTAKO_UPDATEUSEROK: case TILER_ERRORE_UPDATEUSERKO:
                // Falls through to the finish that is posted below the switch.
                this.steptiler=TILER_BYE;
                break;

            case TILER_WAIT: case TILER_MOSTRATROFEO: case TILER_MOSTRADIAMANTE:
        		this.invalidate();
        		return true;

            case TILER_INFO:
                if (this.diamantericevuto){
                    this.paintalphadiamante=new Paint();
                    this.paintalphadiamante.setAlpha(0);
                    this.diamante=GameManager.getResizedBitmap(res,R.drawable.trofeodiamante5);
                    this.rectdiamante=new Rect();
                    this.rectdiamante.top=(GameManager.screenheight-this.diamante.getHeight())/2;
                    this.rectdiamante.bottom=this.rectdiamante.top+this.diamante.getHeight();
                    this.rectdiamante.left=(GameManager.screenwidth-this.diamante.getWidth())/2;
                    this.rectdiamante.right=this.rectdiamante.left+this.diamante.getWidth();

                    this.steptiler=TILER_MOSTRADIAMANTE;
                    // Posted on the shared handler like the other fades, so a new surfaceChanged
                    // can cancel it.
                    handler.postDelayed(new BitmapDiamanteHandler(),1);

                    this.invalidate();

                    return true;
                }

                break;
        }
        
		// Reached by the error steps, by BYE and by info without a diamond. The finish is posted
		// rather than called, so the tap handling returns first.
		handler.postDelayed(new Runnable(){
				public void run(){
					((ConsegnaTrofeoChallenge)consegnatrofeochallengecontext).finish();					
				}
			},1);
		return true;
    	
    }
    
    
    /**
     * Runs the network work off the UI thread. Only a solved 4x3 layout is checked and marked
     * solved remotely; the trophies are then uploaded in every case, and the two outcomes combine
     * into the next step.
     */
    private void uploaddatatobaas(){
    	
    	this.uploadThread=new Thread(){
    		
    		public void run(){

                int ret;
				int tmpnextsteptiler=TILER_WAIT;

                // Cleared before the calls, so a diamond is reported only when this upload awards
                // one.
                diamantericevuto=false;
    			
    			if (BrokenWorld.challenge.isSolved4x3()){
                    ret=BrokenWorld.challenge.checkandsetrisoltabaas(consegnatrofeochallengecontext);
                    // -1: update of the challenge failed, 1: a new diamond was awarded
                    switch (ret){
                        case -1:
                            tmpnextsteptiler=TILER_TMP_ERRORE_CHECKANDSETRISOLTAKO;
                            break;

                        case 1:
                            diamantericevuto=true;
                            break;
                    }

                }
				
				// Outcomes: if the check failed, a successful upload gives UPDATEUSEROK and a
				// failed one UPDATEUSERKO. Otherwise a successful upload gives INFO and a failed
				// one ERRORE_UPDATEUSERKO.
				if (BrokenWorld.user.uploadtrofeibaas(consegnatrofeochallengecontext)){
					if (tmpnextsteptiler==TILER_TMP_ERRORE_CHECKANDSETRISOLTAKO)
						tmpnextsteptiler=TILER_ERRORE_CHECKANDSETRISOLTAKO_UPDATEUSEROK;
                    else
                        tmpnextsteptiler=TILER_INFO;
				}
				else{
					if (tmpnextsteptiler==TILER_TMP_ERRORE_CHECKANDSETRISOLTAKO)
						tmpnextsteptiler=TILER_ERRORE_CHECKANDSETRISOLTAKO_UPDATEUSERKO;
					else
						tmpnextsteptiler=TILER_ERRORE_UPDATEUSERKO;
				}
				
				// Written once, after all calls, so onDraw never sees the TMP marker. invalidate
				// must run on the UI thread, hence runOnUiThread.
				steptiler=tmpnextsteptiler;
				
	            ((Activity)consegnatrofeochallengecontext).runOnUiThread(new Runnable(){
		

						public void run(){
                            invalidate();
                        }
	            	
	            });
 	    		
	        }
	    };
	    
    	this.uploadThread.start();
	    
        // Repaints now so the waiting message shows while the thread works.
        this.invalidate();

    }
    

    private class GestureListener extends GestureDetector.SimpleOnGestureListener{
    	
        /**
         * Returning true accepts the down event; otherwise onTouchEvent would return false and the
         * view would not receive the rest of the gesture, so no tap would be confirmed.
         */
        @Override
        public boolean onDown(MotionEvent e){
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event){
        	return gestiscitocco(event);
        }
        
    }
	
	
	/**
	 * One step of the trophy fade. From 0, alpha rises by 3 every 20 ms, so 85 steps reach 255 in
	 * about 1.7 s; the sound plays only on the first step.
	 */
	class BitmapTrofeoHandler implements Runnable{
		
		@Override
		public void run(){
			
			int alpha=paintalphatrofeovinto.getAlpha();
			
			if (alpha==0)
				EffettiSonori.playconsegnatrofeo(consegnatrofeochallengecontext);

			if (alpha<255){
				alpha+=3;

				// From 0 the steps land on 255 exactly; the clamp covers start values that are not
				// multiples of 3.
				if (alpha>255)
					alpha=255;

				paintalphatrofeovinto.setAlpha(alpha);

	            handler.postDelayed(new BitmapTrofeoHandler(),20);
				
				invalidate();
			}
			else{
	                
		        // Two seconds after full opacity the trophy is released. Layouts that won a drop
		        // go on to the drop fade, while a win on 2x2 alone goes straight to the upload.
		        handler.postDelayed(new Runnable(){
					public void run(){

						if (trofeovinto!=null){
							trofeovinto.recycle();
							trofeovinto=null;
						}

						if ((BrokenWorld.challenge.isSolved4x3()) ||
                                (BrokenWorld.challenge.isSolved3x3()) ||
                                (BrokenWorld.challenge.isSolved3x2())){

							gocciahelp=GameManager.getResizedBitmap(res,R.drawable.gocciahelp);

							rectgocciahelp=new Rect();
							rectgocciahelp.top=(GameManager.screenheight-gocciahelp.getHeight())/2;
							rectgocciahelp.bottom=rectgocciahelp.top+gocciahelp.getHeight();
							rectgocciahelp.left=(GameManager.screenwidth-gocciahelp.getWidth())/2;
							rectgocciahelp.right=rectgocciahelp.left+gocciahelp.getWidth();
						
							paintalphagocciahelp=new Paint();
							paintalphagocciahelp.setAlpha(0);
						
							handler.postDelayed(new GocciaHandler(),20);
							invalidate();
						}
						else{
							steptiler=TILER_WAIT;

                            uploaddatatobaas();
							
							invalidate();
						}

					}
			    },2000);

			}

		}

	}


    /**
     * The diamond uses the same 20 ms, 3-step fade without sound; at full opacity it is recycled
     * and the activity finishes two seconds later.
     */
    class BitmapDiamanteHandler implements Runnable{

        @Override
        public void run(){

            int alpha=paintalphadiamante.getAlpha();

            if (alpha<255){
                alpha+=3;

                if (alpha>255)
                    alpha=255;

                paintalphadiamante.setAlpha(alpha);

                handler.postDelayed(new BitmapDiamanteHandler(),20);

                invalidate();
            }
            else{

                if (diamante!=null){
                    diamante.recycle();
                    diamante=null;
                }
                
                handler.postDelayed(new Runnable() {
                    public void run(){
                        ((ConsegnaTrofeoChallenge) consegnatrofeochallengecontext).finish();
                    }
                }, 2000);

            }

        }

    }


    /**
     * Fades the drop picture like the trophy, with its own sound at alpha 0. At full opacity the
     * picture is recycled, and after one second the upload starts under the waiting message.
     */
    class GocciaHandler implements Runnable{

		@Override
		public void run(){
			
			int alpha=paintalphagocciahelp.getAlpha();
			
			if (alpha==0)
				EffettiSonori.playgoccia(consegnatrofeochallengecontext);

			if (alpha<255){
				alpha+=3;

				if (alpha>255)
					alpha=255;

				paintalphagocciahelp.setAlpha(alpha);

	            handler.postDelayed(new GocciaHandler(),20);
				
				invalidate();
			}
			else{

				if (gocciahelp!=null){
					gocciahelp.recycle();
					gocciahelp=null;
				}
	                
		        handler.postDelayed(new Runnable(){

							public void run(){

                                steptiler=TILER_WAIT;

                                uploaddatatobaas();
								
								invalidate();
							}
						
			    },1000);

			}

		}

	}
    
    
	/**
	 * The hosting activity: it is cast to ConsegnaTrofeoChallenge to finish it and to Activity to
	 * reach the UI thread.
	 */
	private Context consegnatrofeochallengecontext;
	private GestureDetector mGestureDetector;
	private Resources res;
	SurfaceHolder surfaceholder;
	/**
	 * Each bitmap here is recycled and set to null when its fade ends or the surface is destroyed;
	 * the drawing code checks for null.
	 */
	Bitmap trofeovinto;
	Rect rectdiamante;
	Rect recttrofeo;
	Paint paintalphatrofeovinto=null;
	
	// volatile, so the UI thread that reads the step set by the upload thread also sees
	// diamantericevuto, which that thread sets before it.
	volatile int steptiler=TILER_MOSTRATROFEO;
	
	/**
	 * Set by uploaddatatobaas; interrupted and cleared by surfaceDestroyed.
	 */
	Thread uploadThread=null;
	
	Bitmap gocciahelp=null;
	Rect rectgocciahelp;
	Paint paintalphagocciahelp=null;

    Bitmap diamante=null;
    Paint paintalphadiamante=null;

    /**
     * Written by the upload thread before steptiler; read by onDraw and gestiscitocco in the INFO
     * step.
     */
    boolean diamantericevuto=false;

    /** Set once this view has awarded its drop, so a recreated surface does not award it again. */
    boolean gocciavinta=false;
    /** Posts every step of the fade chains, so a new surfaceChanged can cancel the old ones. */
    final Handler handler=new Handler();
	
}
