/*
 * Shows the badges just won, one at a time, and calls finito on the hosting MostraNuoviBadge
 * activity when they are done. surfaceChanged stores the screen size in GameManager, sizes the
 * heading and starts a Handler chain of TickHandler runnables. Each tick lays out the next badge
 * when paintalpha is 0, raises that alpha and calls invalidate, so onDraw repaints the background,
 * the heading and the three badge bitmaps. surfaceDestroyed cancels the chain and frees the
 * background, and the next surfaceChanged restarts from the first badge.
 */
package it.alnotec.brokenworld;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import it.alnotec.brokenworld.tokens.Badge;

//La zona della superficie
public class MostraNuoviBadgeView extends SurfaceView implements SurfaceHolder.Callback {


    private static final int TEXTCOLORTOP = 0xfff1870a;
    
    /**
     * Must be a MostraNuoviBadge activity: it is cast to Activity to read display metrics and to
     * MostraNuoviBadge to call finito.
     */
    protected Context mostraNuoviBadgeContext;

    /**
     * Loaded once in surfaceChanged and recycled in surfaceDestroyed; while it is null, onDraw
     * fills with GameManager.rgbbackground instead.
     */
    Bitmap sfondo=null;
    
    protected SurfaceHolder surfaceholder;
    
    protected Resources res;

    /**
     * Just-won count read in surfaceChanged; idxattiva below is the index of the badge being faded
     * in.
     */
    int totdamostrare;
    int idxattiva;
    Handler h;
    /**
     * Alpha shared by the badge image, title and description; a value of 0 is what makes
     * TickHandler lay out the next badge.
     */
    Paint paintalpha=null;
    Rect rectbadge,recttitolo,rectdesc;
    Bitmap badgebmp,titolobmp,descbmp;
    
	private StaticLayout layout0;
	private TextPaint paintText;
	private int textwidth0;
	private Rect rectText;

    public MostraNuoviBadgeView(Context context) {
        super(context);
        
        mostraNuoviBadgeContext=context;
        res = mostraNuoviBadgeContext.getResources();
        //mi serve un oggetto che memorizzi i buffer
        surfaceholder = getHolder();
        surfaceholder.addCallback(this);
    }

    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	holder.setFormat(PixelFormat.RGB_565);
        // SurfaceView skips onDraw by default; without this, the invalidate calls from TickHandler
        // would repaint nothing.
        setWillNotDraw(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	GameManager.screenwidth=width;
		GameManager.screenheight=height;
		GameManager.sfondoRect=new Rect(0, 0, width, height);
		if(GameManager.metrics==null){
	    	GameManager.metrics=new DisplayMetrics();	
	    	((Activity)mostraNuoviBadgeContext).getWindowManager().getDefaultDisplay().getMetrics(GameManager.metrics);
		}
    	
        idxattiva=0;
    	totdamostrare=GameManager.badgemanager.gettotjustwon();
		paintalpha=new Paint();
		paintalpha.setAlpha(0);
		rectbadge=new Rect();
		recttitolo=new Rect();
		rectdesc=new Rect();
		if(sfondo==null){
            sfondo=GameManager.getResizedBitmap(mostraNuoviBadgeContext.getResources(),R.drawable.interfaccia);
        }
        
		paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paintText.setDither(true);
		paintText.setFilterBitmap(true);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextAlign(Paint.Align.LEFT);
		paintText.setTypeface(GameManager.tf);
		paintText.setColor(TEXTCOLORTOP);
		
		
		String top=mostraNuoviBadgeContext.getString(R.string.nuovotrofeo);
		
		// riduco la dimensione del font finché il titolo sta su una sola riga
		int fontsize0=500;
		// Starts at 500 and drops one unit per pass until the title lays out as one line within
		// screenwidth-20; a title that wraps at 120 but not at 119 ends at 119.
		boolean sizetrovata;
		do{
			sizetrovata=true;
			paintText.setTextSize(fontsize0);
			layout0 = new StaticLayout(top, paintText, GameManager.screenwidth-20, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
			textwidth0=layout0.getWidth();
			if((layout0.getLineCount()>1) || (textwidth0>(GameManager.screenwidth-20))){
				sizetrovata=false;
				fontsize0--;
			}
		}while(!sizetrovata);

		
		
		rectText=new Rect();
		// Bounds at the final size give the heading's pixel width, which onDraw uses to centre it.
		paintText.getTextBounds(top, 0, top.length(), rectText);
		
		
		// The old chain is cancelled first, so only one chain advances the badges.
		if(h!=null) h.removeCallbacksAndMessages(null);
		// Handler() binds to the calling thread's looper, so every tick runs on the thread that
		// called surfaceChanged.
		h = new Handler(); 
	    //Richiamo il Runnable dopo la creazione del Layout perché posso già sapere la posizione
		h.post(new TickHandler());
    
	}
	
	
	// Dissolvenza in entrata dei trofei, uno alla volta
    class TickHandler implements Runnable {
    	@Override
		public void run() {
			// Each run posts at most one follow-up runnable, so a single chain moves the fade
			// forward.
			int alpha=paintalpha.getAlpha();
			
			if(alpha==0){
				// inizio un nuovo trofeo
				// onPause empties the just-won list, so a chain that outlives it ends the screen.
				if(idxattiva>=GameManager.badgemanager.gettotjustwon()){
					((MostraNuoviBadge) mostraNuoviBadgeContext).finito();
					return;
				}
				EffettiSonori.playgoccia(getContext());
				// The image is centred on screen, with the title and description stacked directly
				// below it.
				Badge b=GameManager.badgemanager.getBadge(GameManager.badgemanager.getJustWonList().get(idxattiva));
				badgebmp=GameManager.getResizedBitmap(res,b.getResid());
				rectbadge.top=(GameManager.screenheight-badgebmp.getHeight())/2;
				rectbadge.bottom=rectbadge.top+badgebmp.getHeight();
				rectbadge.left=(GameManager.screenwidth-badgebmp.getWidth())/2;
				rectbadge.right=rectbadge.left+badgebmp.getWidth();
				// drawText returns a bitmap as wide as the screen, so recttitolo.left is
				// (screenwidth-screenwidth)/2 = 0 and only the height varies.
				titolobmp=drawText(res.getString(b.getTitleresid()),GameManager.screenwidth,50);
				recttitolo.top=rectbadge.bottom;
				recttitolo.bottom=recttitolo.top+titolobmp.getHeight();
				recttitolo.left=(GameManager.screenwidth-titolobmp.getWidth())/2;
				recttitolo.right=recttitolo.left+titolobmp.getWidth();
				descbmp=drawText(res.getString(b.getDescresid()),GameManager.screenwidth,50);
				rectdesc.top=recttitolo.bottom;
				rectdesc.bottom=rectdesc.top+descbmp.getHeight();
				rectdesc.left=(GameManager.screenwidth-descbmp.getWidth())/2;
				rectdesc.right=rectdesc.left+descbmp.getWidth();
			}
			
			
			
			// Alpha climbs by 3 every 20 ms and is clamped at 255: 85 ticks, about 1.7 s of fade
			// per badge.
			if(alpha<255){
				alpha+=3;
				if(alpha>255)
					alpha=255;
				
				paintalpha.setAlpha(alpha);
				h.postDelayed(new TickHandler(), 20);
			}else{
				// Fully opaque: after a 2500 ms hold, either the next badge fades in from alpha 0
				// or the screen is closed.
				idxattiva++;
				if(idxattiva<totdamostrare){
					// visualizza il prossimo trofeo
					paintalpha.setAlpha(0);
					h.postDelayed(new TickHandler(), 2500);
					
				}else{
					h.postDelayed(new Runnable(){
						@Override
						public void run() {
							((MostraNuoviBadge) mostraNuoviBadgeContext).finito();
						}}, 2500);
				}
			}
			invalidate();
		}
	}


	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The tick chain stops with the surface; the next surfaceChanged starts a new one.
        if(h!=null) h.removeCallbacksAndMessages(null);
        // rilascio lo sfondo
        if(sfondo!=null){
        	// Nulled after recycling so onDraw falls back to a plain colour and the next
        	// surfaceChanged reloads it.
        	sfondo.recycle();
	        sfondo=null;
        }
        System.gc();
    }
    
    
    @Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		synchronized (getHolder()) {
			try {
    			if(sfondo!=null){
    				canvas.drawBitmap(sfondo,null,GameManager.sfondoRect,null);
		    	}else{
		    		canvas.drawColor(GameManager.rgbbackground);
		    	}
				
    			
				canvas.save();
				// Centres by the measured text width: on a 720 px screen a 400 px heading starts
				// at x 160, 10 px from the top.
				canvas.translate((GameManager.screenwidth-rectText.width())/2, 10);
				layout0.draw(canvas);
				canvas.restore();
		    	
    			
				if(badgebmp!=null){
					// All three bitmaps use paintalpha, so they fade in together.
					canvas.drawBitmap(badgebmp, null, rectbadge, paintalpha);
				}
				
				
				if(titolobmp!=null){
					canvas.drawBitmap(titolobmp, null, recttitolo, paintalpha);
				}
				
				
				if(descbmp!=null){
					canvas.drawBitmap(descbmp, null, rectdesc, paintalpha);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Renders the text, centred and wrapped, into an opaque bitmap textWidth wide and as tall as
	 * the final layout, shrinking the font from 40 until the layout is no taller than textHeight.
	 */
	private Bitmap drawText(String text, int textWidth, int textHeight) {

		  // Get text dimensions
		  TextPaint textPaint = new TextPaint(
		    TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
		  textPaint.setColor(0xff4badb6);
		  textPaint.setTextSkewX(-0.25F);

		  // установка шрифта
		  textPaint.setTypeface(GameManager.tf);
		    
		  
		  int fontsize0=40;
		  boolean sizetrovata;
		  StaticLayout mTextLayout;
		  do{
			  sizetrovata=true;
			  textPaint.setTextSize(fontsize0);
			  // With 1.3 line spacing plus 1 px, a description that wraps to more lines needs a
			  // smaller size to stay within 50 px.
			  mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.3F, 1.0F, true);
			  int textheight0=mTextLayout.getHeight();
			  int textwidth0=mTextLayout.getWidth();
			  if((textwidth0>textWidth) || (textheight0>textHeight)){
				  sizetrovata=false;
				  fontsize0--;
			  }
		  }while(!sizetrovata);
		  
		  // Create bitmap and canvas to draw to
		  Bitmap b =
		    Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
		  // RGB_565 has no alpha channel, so the white fill makes the text box opaque and it fades
		  // in as a whole under paintalpha.
		  Canvas c = new Canvas(b);

		  // Draw background
		  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
		    | Paint.LINEAR_TEXT_FLAG);
		  paint.setStyle(Paint.Style.FILL);
		  paint.setColor(0xffffffff);
		  c.drawPaint(paint);

		  // Draw text
		  c.save();
		  c.translate(0, 0);
		  mTextLayout.draw(c);
		  c.restore();

		  return b;
	}


	/**
	 * Returns false for every touch, and voltapagina does the same for every fling, so this view
	 * consumes no input.
	 */
	public boolean gestiscitocco(MotionEvent event) {
		return false;
	}
	
    public boolean voltapagina(float velocityX){
    	return false;
    }


}
