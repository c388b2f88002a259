/*
 * Runs the challenge map screen: it draws a title image, then a map background with a speech
 * bubble whose text depends on the state in steptiler, and turns taps into actions by reading
 * colors from a downscaled mask. surfaceChanged sizes everything and either shows the title for
 * three seconds or goes straight to initchallenge. initchallenge and initscreenmsg decide whether
 * the challenge data must be fetched again, which happens at most every ten minutes through the
 * static timestamp. The fetch and check threads only set steptiler and the sun text, then ask the
 * UI thread to redraw. TitoloHandler ends the title phase and later fades the locked background
 * into the level background by reposting itself every 20 ms.
 */
package it.alnotec.brokenworld;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import it.alnotec.brokenworld.tokens.Tiler;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class MappaChallengeView extends SurfaceView implements SurfaceHolder.Callback  {
	SurfaceHolder surfaceholder;
	private GestureDetector mGestureDetector;
	/**
	 * Touch mask scaled to a tenth of the screen in each direction; every touchable zone is a flat
	 * RGB color matched exactly by gestiscitocco, which ignores taps while this is null (before
	 * surfaceChanged succeeds or after surfaceDestroyed).
	 */
	Bitmap mask=null;
	
	private Resources res;

	private Context mappacontext;
	
	/**
	 * Current bubble state, always one of the TILER_ constants; worker threads, the tap handler
	 * and initscreenmsg all write it, and onDraw reads it to pick what to draw.
	 */
	int steptiler=TILER_WAIT;
	String validadastr;
	
	/**
	 * Holds the latest thread started by getdatafrombaas so surfaceDestroyed can interrupt it; the
	 * check thread in initchallenge is not kept here.
	 */
	Thread downloadThread=null;
	
	/**
	 * Millisecond units used only by convertmillistostring; DAY is 86,400,000, which still fits in
	 * an int.
	 */
	private static final int DAY = 1000 * 60 * 60 * 24;
	private static final int HOUR = 1000 * 60 * 60;
	private static final int MINUTE = 1000 * 60;
	private static final int SECOND = 1000;
	
	/**
	 * Connection-error state: the bubble reports the failure and the next tap turns it into
	 * TILER_BYE.
	 */
	private static final int TILER_ERRORECONNESSIONE=-1;
	
	/**
	 * Waiting state: shown while a check or fetch runs; taps only redraw it.
	 */
	private static final int TILER_WAIT=0;
	
	/**
	 * The four states from here on print a time span under their message, worked out from validada
	 * or risolta in onDraw.
	 */
	private static final int TILER_INFOSCADUTA=1;
	private static final int TILER_INFOINSCADENZA=2;
	private static final int TILER_INFOIRRISOLTA=3;
	private static final int TILER_RISOLTOINATTESA=4;
	
	/**
	 * TILER_INFO and TILER_INFO2 show fixed help bubbles over the faded backgrounds, while
	 * TILER_BYE shows no bubble, only the backgrounds and the challenge number on the sun.
	 */
	private static final int TILER_INFO=5;
	private static final int TILER_INFO2=6;
	private static final int TILER_BYE=7;
	
	/**
	 * Ten minutes, 600,000 ms: the shortest gap between two refreshes that initscreenmsg starts by
	 * itself.
	 */
	private static final long MILLISECREFRESHFROMBAAS = 1000 * 60 * 10; //10 minuti
	
	/**
	 * Static, so every instance of the view shares it and it outlives the surface; at 0 the first
	 * initscreenmsg always finds more than ten minutes gone and fetches.
	 */
	private static long timestamplastupdatefrombaas = 0;  
	
	/**
	 * While this is non-null onDraw shows only the title; initchallenge recycles it and sets it to
	 * null, which starts the normal drawing.
	 */
	Bitmap mappachallengetitolo=null;
	/**
	 * sfondobloccato is drawn on top of sfondofinale, so lowering its alpha reveals the level
	 * background below.
	 */
	Bitmap sfondobloccato=null;
	Bitmap sfondofinale=null;
	
	/**
	 * Alpha carriers for the two backgrounds, used only in the default branch of onDraw;
	 * surfaceChanged recreates them at 255.
	 */
	Paint paintalphasfondobloccato=null;
	Paint paintalphasfondofinale=null;	
	
	TextPaint txtpaint=null;
	/**
	 * Two lines of text drawn at the screen centre; onDraw skips them while msgsulsole2 is null,
	 * that is, until initscreenmsg or a successful new challenge sets them.
	 */
	String msgsulsole1=null;
	String msgsulsole2=null;
	
    // colori della maschera che identificano le zone toccabili
    private static int r_sole = 255, g_sole = 0, b_sole = 0;  // sole
    
    /**
     * Grey background zone: a tap there shows the info bubble; every zone color must match the
     * mask pixel on all three channels.
     */
    private static int r_sfondo = 128, g_sfondo = 128, b_sfondo = 128;

    private static int r_stele = 177, g_stele = 178, b_stele = 178;  // stele
    
    private static int r_liv1 = 255, g_liv1 = 255, b_liv1 = 255;   // livello 1 sfida
    private static int r_liv2 = 128, g_liv2 = 255, b_liv2 = 255;   // livello 2 sfida
    private static int r_liv3 = 255, g_liv3 = 128, b_liv3 = 255;   // livello 3 sfida
    private static int r_liv4 = 255, g_liv4 = 255, b_liv4 = 128;   // livello 4 sfida

    private static int r_stella= 85, g_stella= 77, b_stella= 75;   // stella
	
	 
	/**
	 * onDown returns true so the detector keeps following the gesture; only single taps that are
	 * confirmed as not part of a double tap reach gestiscitocco.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
		@Override
	    public boolean onSingleTapConfirmed(MotionEvent e) { 
	        return MappaChallengeView.this.gestiscitocco(e);
	    }
	}
	
	/**
	 * Needs an Activity as context, since later code casts it to Activity and to MappaChallenge;
	 * GameManager.tf must already hold the typeface when this runs.
	 */
	public MappaChallengeView(Context context) {
		
		super(context); 
		
		steptiler=TILER_WAIT;

		mappacontext = context; 
		res = mappacontext.getResources();		
		
		surfaceholder = getHolder();
		surfaceholder.addCallback(this);
		
		mGestureDetector = new GestureDetector(context, new GestureListener());
		
		// Centre alignment makes the x given to drawText the middle of the string, so the sun text
		// is centred on the screen.
		txtpaint = new TextPaint( TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
		txtpaint.setColor(0xff4badb6);
		txtpaint.setTextSize(40.0f);
		txtpaint.setTextSkewX(-0.25f);
		txtpaint.setTypeface(GameManager.tf);
		txtpaint.setTextAlign(Paint.Align.CENTER);
		
	} 		
	
	/**
	 * Every touch event goes to the gesture detector, whose result is returned as this view's
	 * answer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
			
		return mGestureDetector.onTouchEvent(event);
	        
	}	
	
		@Override
	    public void surfaceCreated(SurfaceHolder holder) {
			// SurfaceView normally skips onDraw; without this call invalidate would never reach
			// onDraw and nothing here would show.
			setWillNotDraw(false);
			

	    }
	
	
		@Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{
			
			// The screen size and the background rectangle are stored in static GameManager fields
			// that onDraw and the mask scaling read.
			GameManager.screenwidth=width;			
			GameManager.screenheight=height;			
			GameManager.sfondoRect= new Rect(0,0, width, height);
			
			
			// Display metrics are filled only once, on the first surface change of any instance.
			if (GameManager.metrics==null)
			{
				GameManager.metrics = new DisplayMetrics();
				((Activity)mappacontext).getWindowManager().getDefaultDisplay().getMetrics(GameManager.metrics);			
			}				

			
			// Both backgrounds are freed and both alphas reset to 255 so the fade in
			// TitoloHandler starts over after every size change.
			if (sfondobloccato != null) sfondobloccato.recycle();
			if (sfondofinale != null) sfondofinale.recycle();
			sfondobloccato = null;
			sfondofinale = null;
			
			paintalphasfondobloccato = new Paint();
			paintalphasfondofinale = new Paint();
  			paintalphasfondobloccato.setAlpha(255);
  			paintalphasfondofinale.setAlpha(255);
			
  			 			
			try 
			{
			    // Integer division sets the mask size: a 1080x1920 surface gives a 108x192 mask.
			    // Filtering is off, so zone colors are not blended at their edges.
			    // createScaledBitmap can return its input unchanged, so the full bitmap is
			    // recycled only when it is a different object.
			    Bitmap maskintera = GameManager.getResizedBitmap(res, R.drawable.maskchallenge);
			    
			    // maschera ridotta a 1/10 dello schermo per il riconoscimento dei tocchi
			    mask=Bitmap.createScaledBitmap(maskintera, GameManager.screenwidth/10, GameManager.screenheight/10, false);
			    if (maskintera!=mask) maskintera.recycle();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Both Exceptions and Errors such as OutOfMemoryError are caught: the user gets a
				// toast, Countly records an event tagged with this method, and a garbage
				// collection is requested before setup goes on without a new mask.
				Toast.makeText(mappacontext, mappacontext.getString(R.string.exception)+": "+e.getMessage() , Toast.LENGTH_LONG).show();

				Map<String, String> segmentation = new HashMap<String, String>();
				segmentation.put("MappaChallengeView", "surfaceChanged1");
				Countly.sharedInstance().recordEvent("Exception", segmentation, 1);

				System.gc();
			}
			catch (Error er)
			{	
				er.printStackTrace();
				Toast.makeText(mappacontext, mappacontext.getString(R.string.error)+": "+er.getMessage() , Toast.LENGTH_LONG).show();

				Map<String, String> segmentation = new HashMap<String, String>();
				segmentation.put("MappaChallengeView", "surfaceChanged1");
				Countly.sharedInstance().recordEvent("Error", segmentation, 1);

				System.gc();
			}
			
			// The intro loop plays on every surface change, whether or not the title is shown.
			EffettiSonori.playintroloop(mappacontext);		
			
			// Once the title has been shown the challenge starts at once; otherwise the title is
			// loaded and TitoloHandler, run after 3000 ms, sets the flag and calls initchallenge.
			if (GameManager.siglamostrata)
			{
				initchallenge();

			}
			else
			{				
				try 
				{
				mappachallengetitolo = GameManager.getResizedBitmap(res, R.drawable.mappachallengetitolo);					
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(mappacontext, mappacontext.getString(R.string.exception)+": "+e.getMessage() , Toast.LENGTH_LONG).show();

					Map<String, String> segmentation = new HashMap<String, String>();
					segmentation.put("MappaChallengeView", "surfaceChanged2");
					Countly.sharedInstance().recordEvent("Exception", segmentation, 1);

					System.gc();
					
				}
				catch (Error er)
				{
					er.printStackTrace();
					Toast.makeText(mappacontext, mappacontext.getString(R.string.error)+": "+er.getMessage() , Toast.LENGTH_LONG).show();

					Map<String, String> segmentation = new HashMap<String, String>();
					segmentation.put("MappaChallengeView", "surfaceChanged2");
					Countly.sharedInstance().recordEvent("Error", segmentation, 1);

					System.gc();
				}				

				// surfaceChanged runs on the UI thread, so this Handler posts to the main looper.
				Handler h = new Handler();
				h.postDelayed(new TitoloHandler(), 3000);					

				invalidate();
			}
			
		}
	
	
		/**
		 * Recycles the title so onDraw switches to state drawing. When loadsaved succeeds,
		 * initscreenmsg runs at once on the calling thread. When it fails, the wait bubble is
		 * shown over the locked background and a new thread asks checkandsetrisoltabaas. A result
		 * of 1 leads to initscreenmsg on that worker thread, and any other result leads to the
		 * connection-error state.
		 */
		private void initchallenge ()
		{
			try 
			{
				if (mappachallengetitolo != null)
				{
					mappachallengetitolo.recycle();
					mappachallengetitolo = null;				
				}					
				
				
				if (BrokenWorld.challenge.loadsaved(mappacontext))
				{
					initscreenmsg();
				}	
				else
				{
					
					steptiler=TILER_WAIT;
					
					sfondobloccato = GameManager.getResizedBitmap(res, R.drawable.mappachallengelivpre0);						
					
					// This thread is not stored in downloadThread, so surfaceDestroyed cannot
					// interrupt it.
					final Thread uploadThread = new Thread() {
			            public void run() {
			            	 
			            	 int ret = BrokenWorld.challenge.checkandsetrisoltabaas(mappacontext);

			            	 switch (ret)
							 {
							 	case 1:
							 		initscreenmsg();
							 		break;								 
				            	 default:
				            		 steptiler=TILER_ERRORECONNESSIONE;
				            		 ((Activity)mappacontext).runOnUiThread(new Runnable() {
				            			 @Override
				            			 public void run() {
				            				 invalidate();										            	 
				            			 }
				            		 }); 
				            		 break;
							 }

			            }
			        };
			        uploadThread.start();	
			        
			        ((Activity)mappacontext).runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	invalidate();										            	 
			            }
					});
				}	
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(mappacontext, mappacontext.getString(R.string.exception)+": "+e.getMessage() , Toast.LENGTH_LONG).show();

				Map<String, String> segmentation = new HashMap<String, String>();
				segmentation.put("MappaChallengeView", "initchallenge");
				Countly.sharedInstance().recordEvent("Exception", segmentation, 1);

				System.gc();
			}
			catch (Error er)
			{
				er.printStackTrace();
				Toast.makeText(mappacontext, mappacontext.getString(R.string.error)+": "+er.getMessage() , Toast.LENGTH_LONG).show();

				Map<String, String> segmentation = new HashMap<String, String>();
				segmentation.put("MappaChallengeView", "initchallenge");
				Countly.sharedInstance().recordEvent("Error", segmentation, 1);

				System.gc();
			}
			 			
		}		

		/**
		 * Sets the sun text and the locked background. Fetching starts again only when more than
		 * ten minutes have passed since the last successful update. Within that time the state
		 * comes from local data and the fade is started. It can run on the UI thread or on the
		 * check thread.
		 */
		private void initscreenmsg()
		{
			
			long challengeid=BrokenWorld.challenge.getCurrentChallengeId();
			
			if (challengeid>0)
			{
				msgsulsole1=new String(mappacontext.getString(R.string.challenge));															
				// The second sun line is the challenge id written in decimal; with no current
				// challenge both lines become empty, so nothing visible is drawn.
				msgsulsole2=new String(""+challengeid);
			}
			else
			{
				msgsulsole1=new String("");															
				msgsulsole2=new String("");
			}				
			
			sfondobloccato = GameManager.getResizedBitmap(res, R.drawable.mappachallengelivpre0);					
			
			// With the timestamp at 0 the difference is the whole current epoch time, far above
			// 600,000, so this branch is taken.
			if ((System.currentTimeMillis()-MappaChallengeView.timestamplastupdatefrombaas)>MappaChallengeView.MILLISECREFRESHFROMBAAS)
			{						
				if (challengeid > 0)
				{
									
					// When risolta is 0 the elapsed seconds are about the whole epoch, so neither
					// 24-hour test passes and the code fetches; example: solved two hours ago
					// gives 7,200 s, under 86,400, so it waits.
					boolean risoltadame=BrokenWorld.challenge.isSolved4x3();
					long risoltasulbaas = BrokenWorld.challenge.risolta;												
					long difftime = (System.currentTimeMillis()-risoltasulbaas)/1000;
	
					if (risoltadame && difftime<(60*60*24))
					{
				   		 steptiler=TILER_RISOLTOINATTESA; 
						
		            	 ((Activity)mappacontext).runOnUiThread(new Runnable() {
		            		 @Override
		            		 public void run() {
		            			 invalidate();										            	 
		            		 }
		            	 });	    	 							
	            		 // The early returns skip both the fade and the last redraw call, which
	            		 // the posted runnable already covers; sfondofinale stays unloaded in
	            		 // these states.
	            		 return;
					}
					else if (risoltasulbaas > 0 && ((System.currentTimeMillis()-risoltasulbaas)/1000)<(60*60*24))
					{
						steptiler=TILER_INFOINSCADENZA;
						
		            	 ((Activity)mappacontext).runOnUiThread(new Runnable() {
		            		 @Override
		            		 public void run() {
		            			 invalidate();										            	 
		            		 }
		            	 });	    	 							
		            	 return;
					}
					else
					{
						steptiler=TILER_WAIT;
						
						getdatafrombaas();
					}
				}
				else
				{
					steptiler=TILER_WAIT;
					
					getdatafrombaas();
				}				
				
			}
			else
			{
				if (BrokenWorld.challenge.isSolved4x3())
				{
					steptiler=TILER_RISOLTOINATTESA;

				}
				else
				{
					steptiler=TILER_BYE;					
				}				
		        
				// initscreenmsg also runs on the check thread, which has no looper, so the Handler
				// is bound to the main looper.
				Handler h = new Handler(Looper.getMainLooper());
				// TitoloHandler only starts the fade here, since siglamostrata is already true
				// when this path runs.
				h.postDelayed(new TitoloHandler(), 20);
			}			
				
       	 	((Activity)mappacontext).runOnUiThread(new Runnable() {
       	 	@Override
       	 	public void run() {
       		 	invalidate();										            	 
       	 	}
			});	    	 							

		}			
	
	
		/**
		 * Interrupts the fetch thread, then recycles and clears every bitmap, so taps stop until
		 * the mask is built again and onDraw finds nulls.
		 */
		@Override
	    public void surfaceDestroyed(SurfaceHolder holder) 
		{


			if (downloadThread!=null)
			{			
				try 
				{
					downloadThread.interrupt();
				} 
				catch (Exception e) {				}				
			}
			
			downloadThread=null;

			
			if (mappachallengetitolo != null)
			{
				mappachallengetitolo.recycle();
				mappachallengetitolo = null;				
			}
			
			if (sfondobloccato != null)
			{
				sfondobloccato.recycle();
				sfondobloccato = null;				
			}

			if (sfondofinale != null)
			{
				sfondofinale.recycle();
				sfondofinale = null;				
			}

			if (mask != null)
			{
				mask.recycle();
				mask = null;				
			}

			System.gc();
			
			
		}
	
		@Override
		@SuppressLint("DrawAllocation")
		protected void onDraw(Canvas canvas) {
				    
			// Drawing happens while holding the holder's monitor; the title, when present,
			// replaces everything else.
			synchronized (getHolder()){
				
				if (mappachallengetitolo != null)
				{
					canvas.drawBitmap(mappachallengetitolo, null, GameManager.sfondoRect, null);					
				}
				else
				{
				
					switch (steptiler)
					{
					case TILER_ERRORECONNESSIONE:
						
						// Each message state draws the locked background when it exists and the
						// level background otherwise, then a bubble through Tiler with the text
						// and character image.
						canvas.drawBitmap((sfondobloccato!=null?sfondobloccato:sfondofinale), null, GameManager.sfondoRect, null);
						
						Tiler tiler2 = new Tiler();							
						tiler2.disegnafumettoetesto(res, canvas, R.string.sfidaerroreconnessione,  R.drawable.tiler2);	
						
						
						break;
					case TILER_WAIT:
						
						canvas.drawBitmap((sfondobloccato!=null?sfondobloccato:sfondofinale), null, GameManager.sfondoRect, null);
						
						Tiler tiler1 = new Tiler();							
						tiler1.disegnafumettoetesto(res, canvas, R.string.waitbaasdata,  R.drawable.tiler1);	
						
						
						break;

					case TILER_INFOSCADUTA:
					{
						
						// Time since the challenge became valid; the new-challenge text gets that
						// span in words.
						long temporascorsomillis = (System.currentTimeMillis()-BrokenWorld.challenge.validada);
						
						canvas.drawBitmap((sfondobloccato!=null?sfondobloccato:sfondofinale), null, GameManager.sfondoRect, null);
						
						String nuovasfida=new String(mappacontext.getString(R.string.sfidascaduta));	
						
						nuovasfida +=convertmillistostring(temporascorsomillis);
						
						Tiler tiler = new Tiler();							
						tiler.disegnafumettoetesto(res, canvas, nuovasfida,  R.drawable.tiler2);
						
					}
					break;
					
					case TILER_INFOINSCADENZA:
					{
						
						// Time left in the 24-hour window after risolta: solved 23 hours ago gives
						// 86,400 - 82,800 = 3,600 s, and convertmillistostring(3,600,000) prints
						// it as 60 minutes because its hour test is a strict greater-than.
						long tempotrascorsosecondi=(System.currentTimeMillis()-BrokenWorld.challenge.risolta)/1000;
						long temporimanentesecondi=(60*60*24)-tempotrascorsosecondi;
						
						canvas.drawBitmap((sfondobloccato!=null?sfondobloccato:sfondofinale), null, GameManager.sfondoRect, null);
						
						String validafinostr=new String(mappacontext.getString(R.string.sfidainscadenza));		
						
						validafinostr+=convertmillistostring(temporimanentesecondi*1000);
						
						Tiler tiler = new Tiler();							
						tiler.disegnafumettoetesto(res, canvas, validafinostr,  R.drawable.tiler1);
					}
					break;
	
					case TILER_INFOIRRISOLTA:
					{
						// Same span as the expired case, from validada, with the unsolved text and
						// the other character image.
						long temporascorsomillis = (System.currentTimeMillis()-BrokenWorld.challenge.validada);
						
						canvas.drawBitmap((sfondobloccato!=null?sfondobloccato:sfondofinale), null, GameManager.sfondoRect, null);
						
						String sfidairrisolta=new String(mappacontext.getString(R.string.sfidairrisolta));		
						
						sfidairrisolta+=convertmillistostring(temporascorsomillis);
						
						Tiler tiler = new Tiler();							
						tiler.disegnafumettoetesto(res, canvas, sfidairrisolta,  R.drawable.tiler1);
						
					}
					break;
					
					// Same 24-hour countdown as the expiring case, with the waiting text; once the
					// window has passed the count is zero or negative and the bubble prints the
					// placeholder.
					case TILER_RISOLTOINATTESA:
					{
						long tempotrascorsosecondi=(System.currentTimeMillis()-BrokenWorld.challenge.risolta)/1000;
						long temporimanentesecondi=(60*60*24)-tempotrascorsosecondi;
						canvas.drawBitmap((sfondobloccato!=null?sfondobloccato:sfondofinale), null, GameManager.sfondoRect, null);
						
						String attesafinostr=new String(mappacontext.getString(R.string.sfidarisoltainattesa));		
						
						attesafinostr+=convertmillistostring(temporimanentesecondi*1000);
						
						Tiler tiler = new Tiler();							
						tiler.disegnafumettoetesto(res, canvas, attesafinostr,  R.drawable.tiler1);
						
					}
					break;
					
					// Covers TILER_INFO, TILER_INFO2 and TILER_BYE: the level background is drawn
					// first, then the locked one with its fading alpha, and then either a help
					// bubble or the sun text.
					default:
						
		    			if (sfondofinale != null)
		    			{
		    				canvas.drawBitmap(sfondofinale, null, GameManager.sfondoRect, paintalphasfondofinale);		    					
		    			}
		    			if (sfondobloccato != null)
		    			{
		    				canvas.drawBitmap(sfondobloccato, null, GameManager.sfondoRect, paintalphasfondobloccato);
		    			}
							    			
						if (steptiler == TILER_INFO)
						{
							Tiler tiler = new Tiler();							
							tiler.disegnafumettoetesto(res, canvas, R.string.sfidainfo,  R.drawable.tiler1);								
						}
	
						else if (steptiler == TILER_INFO2)
						{
							Tiler tiler = new Tiler();							
							tiler.disegnafumettoetesto(res, canvas, R.string.sfidainfo2,  R.drawable.tiler1);								
						}
						else
						if (msgsulsole2 != null)
						{
							// disegna la scritta sfida sul sole
							canvas.drawText(msgsulsole1, GameManager.screenwidth/2, GameManager.screenheight/2,  txtpaint);																									    	 							
							// The second sun line sits one text height, descent minus ascent,
							// below the first.
							canvas.drawText(msgsulsole2, GameManager.screenwidth/2, (GameManager.screenheight/2+(txtpaint.descent()-txtpaint.ascent())),  txtpaint);	
						}
						
						break;					
						
					}
				}
			} 
		  	
		} 
	
		   /**
		    * Ignores taps until the mask exists and the title phase is over, and always returns
		    * true so the gesture counts as handled. A tap on any bubble state closes it to
		    * TILER_BYE. A tap during the wait state only redraws. A tap in TILER_BYE is looked up
		    * in the mask.
		    */
		   public boolean gestiscitocco(MotionEvent event) 
		   {			   
			   if (mask != null && GameManager.siglamostrata)
			   {			
				   
				   switch (steptiler)
				   {
				   case TILER_ERRORECONNESSIONE:
				   case TILER_INFOSCADUTA:
				   case TILER_INFOINSCADENZA:
				   case TILER_INFOIRRISOLTA:
				   case TILER_RISOLTOINATTESA:
				   case TILER_INFO:
				   case TILER_INFO2:
					   
					   steptiler = TILER_BYE;			
		        	   ((Activity)mappacontext).runOnUiThread(new Runnable() {
		        		   @Override
		        		   public void run() {
		        			   invalidate();										            	 
		        		   }
		        	   });	    	 						
					
					   break;
				   case TILER_WAIT:
					   
		        	   ((Activity)mappacontext).runOnUiThread(new Runnable() {
		        		   @Override
		        		   public void run() {
		        			   invalidate();										            	 
		        		   }
		        	   });	    	 						
					
					   break;
				   default:

					   // Screen coordinates map to the mask by dividing by ten: a tap at 545,960
					   // reads mask pixel 54,96.
					   float x1 = event.getX(0);
					   float y1 = event.getY(0);
		
					   // coordinate nella maschera ridotta a 1/10
					   int x = (int)(x1/10);
					   int y = (int)(y1/10);
					   
					   // Needed at the edges because the mask size was truncated: on a 1085-wide
					   // screen the mask is 108 wide, and a tap at x 1084 maps to 108, outside it.
					   if (x < 0 || y < 0 || x >= mask.getWidth() || y >= mask.getHeight())
					   {
						   return true;
					   }
		
					   int color = mask.getPixel(x, y);
					   
				       int alpha = Color.alpha(color);
				       
					   int r = Color.red(color);
					   int g = Color.green(color);
					   int b = Color.blue(color);
					   
					   // Transparent mask pixels are not touchable.
					   if (alpha == 0)
					   {
						   return true;
					   }
					   else
					   {
						   // The stele and the star are checked before the solved test, so they
						   // respond even after the challenge is solved.
						   if (r==r_stele && g==g_stele && b==b_stele)
						   {
							   ((MappaChallenge)mappacontext).clickstele();
							   
						   }
						   else if (r==r_stella && g==g_stella && b==b_stella)
						   {
							   ((MappaChallenge)mappacontext).clickstella();
							   
						   }
						   else	
						   {
							   // Once the challenge is solved, a tap on any other colored zone
							   // shows the waiting countdown instead of the level actions.
							   if (BrokenWorld.challenge.isSolved4x3())
							   {						   
				        			   steptiler=TILER_RISOLTOINATTESA;
								 		
				        			   ((Activity)mappacontext).runOnUiThread(new Runnable() {
				        				   @Override
				        				   public void run() {
				        					   invalidate();										            	 
				        				   }
				        			   });	    	 							
	   
							   }				   
				               else
				               {
								   // The four level colors map to levels 0 to 3. A locked result
								   // shows the first help bubble and a done result the second. Any
								   // other result leaves the state unchanged.
								   if (r==r_liv1 && g==g_liv1 && b==b_liv1)
								   {
									   switch (((MappaChallenge)mappacontext).clicklivello(0))
									   {											  
									   case MappaChallenge.LIV_BLOCCATO:
									   {
										   steptiler=TILER_INFO;
										   										    
										   ((Activity)mappacontext).runOnUiThread(new Runnable() {
											   @Override
											   public void run() {
								        			invalidate();										            	 
											   }
										   });	 														   
									   }	
									   break;																	
								
									   case MappaChallenge.LIV_FATTO:
									   {
										   steptiler=TILER_INFO2;
										   
										   ((Activity)mappacontext).runOnUiThread(new Runnable() {
											   @Override
											   public void run() {
												   invalidate();										            	 
											   }
										   });	 														   
									   }	
									   break;
									   
									   default:
									   break;
									   }									   
								   }
								   else if (r==r_liv2 && g==g_liv2 && b==b_liv2)
								   {
									   switch (((MappaChallenge)mappacontext).clicklivello(1))
									   {										   
									   case MappaChallenge.LIV_BLOCCATO:
									   {
										   steptiler=TILER_INFO;
										   										    
										   ((Activity)mappacontext).runOnUiThread(new Runnable() {
											   @Override
											   public void run() {
												   invalidate();										            	 
											   }
										   });	 														   
									   }	
									   break;																	
								
									   case MappaChallenge.LIV_FATTO:
									   {
										   steptiler=TILER_INFO2;
										   
										   ((Activity)mappacontext).runOnUiThread(new Runnable() {
											   @Override
											   public void run() {
												   invalidate();										            	 
											   }
										   });	 														   
									   }	
									   break;
									   
									   default:
									   break;
									   }									   

								   }
								   else if (r==r_liv3 && g==g_liv3 && b==b_liv3)
								   {
									   switch (((MappaChallenge)mappacontext).clicklivello(2))
									   {										   
									   case MappaChallenge.LIV_BLOCCATO:
									   {
										   steptiler=TILER_INFO;
										   										    
										   ((Activity)mappacontext).runOnUiThread(new Runnable() {
											   @Override
											   public void run() {
												   invalidate();										            	 
											   }
										   });	 														   
									   }	
									   break;																	
								
									   case MappaChallenge.LIV_FATTO:
									   {
										   steptiler=TILER_INFO2;
										   
										   ((Activity)mappacontext).runOnUiThread(new Runnable() {
											   @Override
											   public void run() {
												   invalidate();										            	 
											   }
										   });	 														   
									   }	
									   break;
									   
									   default:
									   break;
									   }									   
								   }
								   else if (r==r_liv4 && g==g_liv4 && b==b_liv4)
								   {
									   switch (((MappaChallenge)mappacontext).clicklivello(3))
									   {										   
									   case MappaChallenge.LIV_BLOCCATO:
									   {
										   steptiler=TILER_INFO;
										   										    
										   ((Activity)mappacontext).runOnUiThread(new Runnable() {
											   @Override
											   public void run() {
												   invalidate();										            	 
											   }
										   });	 														   
									   }	
									   break;																	
								
									   case MappaChallenge.LIV_FATTO:
									   {
										   steptiler=TILER_INFO2;
										   
										   ((Activity)mappacontext).runOnUiThread(new Runnable() {
											   @Override
											   public void run() {
												   invalidate();										            	 
											   }
										   });	 														   
									   }	
									   break;
									   
									   default:
									   break;
									   }									   
								   }
								   else if (r==r_sole && g==g_sole && b==b_sole)
								   {
									   // Applies the same 24-hour rules as initscreenmsg but
									   // without the ten-minute limit, so a sun tap can start a
									   // fetch at any time; with no current challenge the tap does
									   // nothing.
									   if (BrokenWorld.challenge.getCurrentChallengeId() > 0)
									   {
											boolean risoltadame=BrokenWorld.challenge.isSolved4x3();
											long risoltasulbaas = BrokenWorld.challenge.risolta;												
											long difftime = (System.currentTimeMillis()-risoltasulbaas)/1000;

											if (risoltadame && difftime<(60*60*24))
											{
								        			   steptiler=TILER_RISOLTOINATTESA; 								        			   									        			   
								        			   
									            	 ((Activity)mappacontext).runOnUiThread(new Runnable() {
									            		 @Override
									            		 public void run() {
									            			 invalidate();										            	 
									            		 }
									            	 });	    	 							
								            			
											}
											else if (risoltasulbaas > 0 && ((System.currentTimeMillis()-risoltasulbaas)/1000)<(60*60*24))
											{
								        			   steptiler=TILER_INFOINSCADENZA;
								        			  
									            	 ((Activity)mappacontext).runOnUiThread(new Runnable() {
									            		 @Override
									            		 public void run() {
									            			 invalidate();										            	 
									            		 }
									            	 });	    	 														            			
											}
											else 
											{
							        			   steptiler=TILER_WAIT;											
												
								            	((Activity)mappacontext).runOnUiThread(new Runnable() {
								            		 @Override
								            		 public void run() {
								            			 invalidate();										            	 
								            		 }
								            	});	    	 						        
												
												getdatafrombaas();	
										
											}	
									   }
								   }
								   else if (r==r_sfondo && g==g_sfondo && b==b_sfondo)
								   {
				        			   // Grey background taps show the first help bubble.
				        			   steptiler=TILER_INFO;											
									
					            	 ((Activity)mappacontext).runOnUiThread(new Runnable() {
					            		 @Override
					            		 public void run() {
					            			 invalidate();										            	 
					            		 }
					            	 });	    	 			

								   }
				               }	
						   }					   
					   }
				   }				   
			   }
			   
	    	  return true;
	    	   
		   }
		   
		   /**
		    * Runs the fetch on a worker thread. A failed download or a failed expiry check leads
		    * to the error state. A changed id starts the new challenge. The timestamp is saved
		    * only when the new challenge starts or the id is unchanged, so failures retry on the
		    * next call. Success schedules TitoloHandler on the UI thread to start the fade.
		    */
		   private void getdatafrombaas()
		   {

			   downloadThread = new Thread() {
		            public void run() {
		            	
		            	if (BrokenWorld.challenge.downloadstatusactivechallengebaas())
		            	{
		            		validadastr = new String((String) DateFormat.format("yyyy-MM-dd HH:mm:ss", BrokenWorld.challenge.validada));

		            		if (!BrokenWorld.challenge.checkchangesfidascadutabaas())
		            		{
						 		steptiler=TILER_ERRORECONNESSIONE;

		            	    	 ((Activity)mappacontext).runOnUiThread(new Runnable() {
		            	    		 @Override
		            	    		 public void run() {
		            	    			 invalidate();										            	 
		            	    		 }
		            	    	 });	    	 						
		            		}
		            		else
		            		{
		            			long currentid=BrokenWorld.challenge.getCurrentChallengeId();
	
		            			// A different downloaded id means a new challenge: with an earlier
		            			// challenge present it reports the old one as expired, otherwise
		            			// it reports the expiry countdown or the unsolved state.
		            			if (currentid != BrokenWorld.challenge.idsfida)	            				
		            			{
				    				if (BrokenWorld.challenge.initNewChallengeFromBaas(PreferenceManager.getDefaultSharedPreferences(mappacontext)))
				    				{
										MappaChallengeView.timestamplastupdatefrombaas = System.currentTimeMillis();
										
										msgsulsole1=new String(mappacontext.getString(R.string.challenge));															
										msgsulsole2=new String(""+BrokenWorld.challenge.idsfida);
										
					            		if (currentid>0)
					            		{	
					            			steptiler=TILER_INFOSCADUTA;				            			
					            		}
					            		else
					            		{          
					            			if (BrokenWorld.challenge.risolta > 0)	            				
					            				steptiler=TILER_INFOINSCADENZA;
					            			else
					            				steptiler=TILER_INFOIRRISOLTA;		            				
					            			
					            		}
	
					            	    ((Activity)mappacontext).runOnUiThread(new Runnable() {
					            			// The Handler is created inside the UI runnable so it
					            			// binds to the main looper rather than this worker
					            			// thread.
					            			@Override
					            			public void run() {
					            				Handler h = new Handler();
					            				h.postDelayed(new TitoloHandler(), 20);
					            			} 
					            		});
				    				}
				    				else
				    				{
				    					steptiler=TILER_ERRORECONNESSIONE;
				    					
				    					((Activity)mappacontext).runOnUiThread(new Runnable() {
				    						@Override
				    						public void run() {
				    							invalidate();										            	 
				    						}
				    					});	 														   
				    				}									   
			            			
		            			}
		            			else
		            			{
		    	            		// Same id: the state follows local solved status first, then
		    	            		// whether risolta is set.
		    	            		if (BrokenWorld.challenge.isSolved4x3())
		    	            		{
		    	            			steptiler=TILER_RISOLTOINATTESA;
		    	            		}
		            			else  
		            			{
		    	            		if (BrokenWorld.challenge.risolta > 0)	            				
		    	            			steptiler=TILER_INFOINSCADENZA;
		            				else
		            					steptiler=TILER_INFOIRRISOLTA;		            				
		            			}
		    	            		
		            			
		            			MappaChallengeView.timestamplastupdatefrombaas = System.currentTimeMillis();	
		    
				    	        ((Activity)mappacontext).runOnUiThread(new Runnable() {
				    	            @Override
				    	            public void run() {
				    	        		Handler h = new Handler();
				    					h.postDelayed(new TitoloHandler(), 20);
				    	            } 
				    	            });
		            			}

		            		}
		            		
		            	}
		            	else
		            	{
	            			steptiler=TILER_ERRORECONNESSIONE;
		            		
		            		((Activity)mappacontext).runOnUiThread(new Runnable() {
		            			@Override
		            			public void run() {
		            				invalidate();										            	 
		            			}
		            		});	 														   
		            	}
		            	
		            	
		            }
		        };

		        // Redraws right after starting so the wait state shows while the download runs.
		        downloadThread.start();	

		        ((Activity)mappacontext).runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	invalidate();										            	 
		            }
				});	    
		   
		   }
		   
			/**
			 * Builds a newline followed by whole days, hours and minutes, each with a singular or
			 * plural word, then the tap-to-continue text. Seconds are dropped. Example: 90,061,000
			 * ms gives 1 day, leaving 3,661,000, then 1 hour, leaving 61,000, then 1 minute, and
			 * the last 1,000 is lost.
			 */
			String convertmillistostring (long millis)
			{
				StringBuffer text=new StringBuffer();	
				
				text.append('\n');	
							
				// Zero or negative spans print a placeholder in place of the time.
				if (millis<=0)
				{
					text.append("? ? ?");
					text.append(mappacontext.getString(R.string.sfidatoccapercontinuare));	
				}
				else
				{
				
					// Stays true only when no unit was printed, that is for spans of at most one
					// minute, which get the moments text.
					boolean pochisecondi=true;
					
					if (millis>DAY)
					{
						long quantigiorni=millis/DAY;
						
						text.append(quantigiorni).append(" ").append((quantigiorni>1?mappacontext.getString(R.string.sfidagiorni):mappacontext.getString(R.string.sfidagiorno)));
						
						millis=millis%DAY;
						
						pochisecondi=false;
							
					}
					if (millis>HOUR)
					{
						long quantiore=millis/HOUR;
						
						text.append(quantiore).append(" ").append((quantiore>1?mappacontext.getString(R.string.sfidaore):mappacontext.getString(R.string.sfidaora)));
						
						millis=millis%HOUR;
						
						pochisecondi=false;
					}
					if (millis>MINUTE)
					{
						long quantiminuti=millis/MINUTE;
						
						text.append(quantiminuti).append(" ").append((quantiminuti>1?mappacontext.getString(R.string.sfidaminuti):mappacontext.getString(R.string.sfidaminuto)));
						
						millis=millis%MINUTE;
						
						pochisecondi=false;						
					}
					
					if (pochisecondi)
					{
						text.append(mappacontext.getString(R.string.sfidaistanti));
					}
					
					text.append(mappacontext.getString(R.string.sfidatoccapercontinuare));					
				}
				
				return text.toString();
			}		   	   
		   
		   /**
		    * Runnable that always runs on the main looper. On its first run it ends the title
		    * phase and calls initchallenge. Later runs only redraw when the challenge is solved.
		    * Otherwise they load the level background once and lower the locked background's alpha
		    * by 3, reposting themselves every 20 ms.
		    */
		   class TitoloHandler implements Runnable {
			   @Override
			   public void run() {		
				   
				   if (!GameManager.siglamostrata)
				   {					   
					   GameManager.siglamostrata = true;		      
					   initchallenge();
					   
				   }
				   else
				   {
					   if (BrokenWorld.challenge.isSolved4x3())				   
					   {
		            		((Activity)mappacontext).runOnUiThread(new Runnable() {
		            			@Override
		            			public void run() {
		            				invalidate();										            	 
		            			}
		            			});	 														   
					   }
					   else
					   {					   
					       // Loaded only once; a level outside the four board sizes leaves it
					       // null, so only the locked background is drawn.
					       if (sfondofinale == null)
						   {
			    			   int livello = BrokenWorld.challenge.getCurrentChallengeLevel();
	
			    			   switch (livello)
			    			   {
							   case GameManager.BOARD2X2:
							   {
								   sfondofinale = GameManager.getResizedBitmap(res, R.drawable.mappachallengeliv0);
							   }	
							   break;
							   
							   case GameManager.BOARD3X2:	
							   {
								   sfondofinale = GameManager.getResizedBitmap(res, R.drawable.mappachallengeliv1);
							   }	
							   break;
							   
							   case GameManager.BOARD3X3:		
							   {
								   sfondofinale = GameManager.getResizedBitmap(res, R.drawable.mappachallengeliv2);
							   }	
							   break;
							   case GameManager.BOARD4X3:		
							   {
								   sfondofinale = GameManager.getResizedBitmap(res, R.drawable.mappachallengeliv3);
							   }	
							   break;
							   
							   default:
							   break;					   
							   }
						   }				       
					       
					       // dissolvenza dello sfondo bloccato
					       if (sfondobloccato != null)
					       {
					    	   	// Starting from 255 the alpha falls 252, 249, down to 0 in 85
					    	   	// steps of 20 ms, about 1.7 s; the clamp keeps it from going
					    	   	// negative.
					    	   	int alphasfondobloccato=paintalphasfondobloccato.getAlpha();
					    	   	
					    	   	if (alphasfondobloccato>0)
					    	   	{				    	   		
		
					    	   		alphasfondobloccato-=3;
					    	   		
					    	   		if (alphasfondobloccato<0)
					    	   			alphasfondobloccato=0;
					    	   		
					    	   		paintalphasfondobloccato.setAlpha(alphasfondobloccato);
					    	   		
									Handler h = new Handler();
									h.postDelayed(new TitoloHandler(), 20);

									((Activity)mappacontext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											invalidate();										            	 
										}
									});	 							
					    	   	}
					    	   	else
					    	   	{
					    	   		// At zero alpha the locked bitmap is recycled and cleared, so
					    	   		// the message states draw the level background from then on.
					    	   		sfondobloccato.recycle();
					    	   		sfondobloccato = null;
					    	   		
					    	   		((Activity)mappacontext).runOnUiThread(new Runnable() {
					    	   			@Override
					    	   			public void run() {
					    	   				invalidate();										            	 
					    	   			}
					    	   		});	 							
					    	   	}
					       }
					       else
					       {	
					    	   ((Activity)mappacontext).runOnUiThread(new Runnable() {
					    		   @Override
					    		   public void run() {
					    			   invalidate();										            	 
					    		   }
					    	   });	 							
					       }
				   		}
				   }
			   }
		   }

		   
	}
