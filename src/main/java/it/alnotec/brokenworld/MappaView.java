/*
 * Renders the world-map screen on a SurfaceView and turns taps on it into map actions.
 * surfaceChanged loads the bitmaps and starts a TitoloHandler chain. That chain is a Runnable
 * reposted through Handler every 20 ms: it lowers one layer's alpha by 3 per tick, frees the layer
 * at zero and loads the next one. onDraw paints the layers plus any tutorial bubble, portal-key
 * prompt or level info bubble drawn through Tiler. Taps pass through a GestureDetector to
 * gestiscitocco, which advances a tutorial, dismisses a bubble, answers the prompt, or reads the
 * tapped colour from a downscaled mask to call into the Mappa activity. Progress lives in static
 * GameManager fields shared with the handler, and taps do nothing until surfaceChanged has built
 * the mask.
 */
package it.alnotec.brokenworld;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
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

import org.OpenUDID.OpenUDID_manager;

/**
 * The hosting Context is cast to Activity and to Mappa, so the view only works when a Mappa
 * activity creates it.
 */
public class MappaView extends SurfaceView implements SurfaceHolder.Callback {
	
	private Context mappacontext;
	/**
	 * Routes raw touches to GestureListener, so only confirmed single taps reach gestiscitocco.
	 */
	private GestureDetector mGestureDetector;
	SurfaceHolder surfaceholder;
    private Resources res;
    
    /**
     * Values of steptiler: TILER_BYE means no info bubble, and each TILER_INFO value picks which
     * soloinfo text the bubble shows after a level tap.
     */
    private static final int TILER_BYE=0;
    private static final int TILER_INFO=5;
    private static final int TILER_INFO2=6;
    private static final int TILER_INFO3=7;
    /**
     * Sentinel for buykeyrequestactive; any other value is the portal index (0, 1 or 2) whose
     * purchase prompt is shown and passed to disegnarichiestabuychiave.
     */
    private static final int BUYKEYREQUESTNONACTIVE=-1;

    /**
     * RGB keys of the tap mask: a mask pixel whose red, green and blue all equal one triple
     * selects that region, so the mask image must use exactly these values; any blended shade
     * matches nothing.
     */
    private static int r_stele=177, g_stele=178, b_stele=178;
    private static int r_porta1=225, g_porta1=125, b_porta1=8;
    private static int r_porta2=154, g_porta2=154, b_porta2=154;
    private static int r_porta3=226, g_porta3=193, b_porta3=49;
    private static int r_liv1=255, g_liv1=255, b_liv1=255;
    private static int r_liv2=128, g_liv2=255, b_liv2=255;
    private static int r_liv3=255, g_liv3=128, b_liv3=255;
    private static int r_liv4=255, g_liv4=255, b_liv4=128;
    private static int r_liv5=0, g_liv5=255, b_liv5=255;
    private static int r_liv6=255, g_liv6=0, b_liv6=255;
    private static int r_liv7=255, g_liv7=255, b_liv7=0;
    private static int r_liv8=0, g_liv8=0, b_liv8=255;
    private static int r_liv9=0, g_liv9=255, b_liv9=0;
    private static int r_liv10=255, g_liv10=0, b_liv10=0;
    private static int r_liv11=0, g_liv11=0, b_liv11=128;
    private static int r_liv12=0, g_liv12=128, b_liv12=0;
    private static int r_stella=85, g_stella=77, b_stella=75;
    
    /**
     * Preference key that reads true by default and is set false once the first-run analytics
     * event has been recorded.
     */
    private static final String NUOVOUTENTE="nuovoutente";
    
    /**
     * A null layer is skipped by onDraw and by the fade chain; each non-null bitmap is recycled by
     * whichever step replaces it or by surfaceDestroyed.
     */
    Bitmap mask=null;
    Bitmap titolo=null;
    Bitmap posttitolo=null;
    Bitmap sfondo2=null;
    Bitmap sfondo3=null;
    Bitmap sfondofinale=null;
    /**
     * Per-layer paints whose alpha the fade chain lowers; the final background is drawn without a
     * paint and never fades.
     */
    Paint paintalphatitolo=null;
    Paint paintalphaposttitolo=null;
    Paint paintalphasfondo2=null;
    Paint paintalphasfondo3=null;
    /**
     * Only TILER_BYE or one of the TILER_INFO values.
     */
    int steptiler=TILER_BYE;
    /**
     * Portal index of the open purchase prompt, or BUYKEYREQUESTNONACTIVE; reset on every
     * surfaceChanged so a prompt does not survive a surface rebuild.
     */
    private int buykeyrequestactive;
    /**
     * Time in ms of the last accepted tutorial tap, used to ignore tutorial taps less than 1000 ms
     * apart.
     */
    private long lasttouch;
    /**
     * Set by a tutorial tap and cleared by onDraw after it paints a bubble. TitoloHandler advances
     * a tutorial only while it is true, and gestiscitocco accepts no further tutorial tap until it
     * is cleared, so one tap moves one step.
     */
    private boolean nextsteptiler;

	public MappaView(Context context) {
		 super(context);
		 mappacontext=context;
		 res=mappacontext.getResources();
		 surfaceholder = getHolder();
         // Registers this view for surfaceCreated, surfaceChanged and surfaceDestroyed, which load
         // and free the bitmaps.
         surfaceholder.addCallback(this);
         steptiler=TILER_BYE;
         buykeyrequestactive=BUYKEYREQUESTNONACTIVE;
         lasttouch=0;
         nextsteptiler=false;
         mGestureDetector=new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Returns whatever the detector reports; because onDown returns true, the detector keeps
		// receiving the rest of the gesture.
		return mGestureDetector.onTouchEvent(e);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceView skips onDraw by default; clearing this flag lets invalidate() trigger onDraw
        // on this view.
        setWillNotDraw(false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {	
        try {
        	buykeyrequestactive=BUYKEYREQUESTNONACTIVE;
        	// Screen size and sfondoRect are published to GameManager for onDraw, the button
        	// layout and checkbuykeyresponse; every layer is stretched to fill sfondoRect.
        	GameManager.screenwidth=width;
            GameManager.screenheight=height;
            GameManager.sfondoRect=new Rect(0,0,width,height);
        	// Display metrics are filled only once and reused on later surface changes.
        	if(GameManager.metrics==null)	{
		     	   GameManager.metrics=new DisplayMetrics();
		     	   ((Activity)mappacontext).getWindowManager().getDefaultDisplay().getMetrics(GameManager.metrics);
        	}
        	
            // New paints start fully opaque, so a surface change restarts any fade from alpha 255.
            paintalphatitolo=new Paint();
            paintalphatitolo.setAlpha(255);
            paintalphaposttitolo=new Paint();
            paintalphaposttitolo.setAlpha(255);
            paintalphasfondo2=new Paint();
            paintalphasfondo2.setAlpha(255);
            paintalphasfondo3=new Paint();
            paintalphasfondo3.setAlpha(255);
            
            Bitmap maskintera=GameManager.getResizedBitmap(res,R.drawable.mask);
        	// The mask is kept at a tenth of the screen size to save memory, and taps are divided
        	// by 10 to index it. Filtering is off so the scaling never blends region colours into
        	// values that match no constant. The full-size mask is freed once it is scaled.
        	mask=Bitmap.createScaledBitmap(maskintera, width/10, height/10, false);
        	// createScaledBitmap may return its own source when the size already matches, so the
        	// source is recycled only when it is a distinct bitmap; otherwise the new mask itself
        	// would be freed.
        	if(maskintera!=mask) maskintera.recycle();

        	// Once the intro has been shown, the final background is loaded at once and the intro
        	// layers are freed, so no fade chain starts.
        	if(GameManager.siglamostrata)
        	{
        		caricasfondofinale();
        		if(titolo!=null)
        		{
        			titolo.recycle();
	            	titolo=null;
        		}
        		if(posttitolo!=null)
        		{
        			posttitolo.recycle();
	            	posttitolo=null;
        		}
        		if(sfondo2!=null)
        		{
        			sfondo2.recycle();
        			sfondo2=null;
        		}
        		if(sfondo3!=null)
        		{
	            	sfondo3.recycle();
	            	sfondo3=null;
        		}
        	}
        	else
        	{
        		// Intro not yet shown: the title layers load, the intermediate backgrounds are
        		// cleared, and after 2000 ms the first TitoloHandler step starts the chain.
        		// Example: alpha 255 falling by 3 per 20 ms tick takes 85 ticks per layer, about
        		// 1.7 s plus scheduling delay.
        		titolo=GameManager.getResizedBitmap(res,R.drawable.titolo);
    			posttitolo=GameManager.getResizedBitmap(res,R.drawable.posttitolo);
    			sfondo2=null;
    			sfondo3=null;
    			sfondofinale=null;
    			Handler h = new Handler();
        		h.postDelayed(new TitoloHandler(), 2000);
        	}
        	
        	// Requests onDraw with the newly loaded layers.
        	invalidate();
            EffettiSonori.playintroloop(mappacontext);
            
        }
        catch (Exception e) {		
                // Any failure while loading, including an Error such as OutOfMemoryError in the
                // branch below, is shown in a toast, counted as an analytics event and followed by
                // a gc hint. Fields assigned before the failure keep their values, so drawing
                // continues with whatever layers exist.
                e.printStackTrace();
	    	    Toast.makeText(mappacontext,mappacontext.getString(R.string.exception)+": "+e.getMessage(), Toast.LENGTH_LONG).show();
	            Map<String, String> segmentation = new HashMap<String, String>();
			    segmentation.put("MappaView", "initchallenge");
			    Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
                System.gc();
		} 
	    catch(Error er) {
           er.printStackTrace();
           Toast.makeText(mappacontext, mappacontext.getString(R.string.error)+": "+er.getMessage(), Toast.LENGTH_LONG).show();
           Map<String, String> segmentation = new HashMap<String, String>();
		   segmentation.put("MappaView", "initchallenge");
	       Countly.sharedInstance().recordEvent("Error", segmentation, 1);
		   System.gc();
        }
	}
	
	/**
	 * Picks the final background from the highest unlocked world: levels 0 to 11 map to liv1 to
	 * liv12. Levels 4 and 8 instead show a pre image until portal 0 or portal 1 is open, and any
	 * other value shows livonline or livpreonline depending on isIscritto. On OutOfMemoryError the
	 * assignment never happens, so sfondofinale keeps its previous bitmap.
	 */
	public void caricasfondofinale()
	{
		try
    	{
        	switch(BrokenWorld.user.getMaxunlockedMondoLevel())
        	{
        	case 0:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv1);
        		break;
        	case 1:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv2);
        		// Example: a first visit at level 1 with the counter at 0 sets it to 1, so onDraw
        		// shows the tiler5 bubble and gestiscitocco blocks map taps until the counter
        		// reaches 3.
        		if(GameManager.secondandthirdsteptutorialtiler==0)GameManager.secondandthirdsteptutorialtiler++;
        		break;
        	case 2:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv3);
        		// Only a counter of exactly 3 moves to 4, which starts the level-2 bubbles; other
        		// values are left unchanged.
        		if(GameManager.secondandthirdsteptutorialtiler==3)GameManager.secondandthirdsteptutorialtiler++;
        		break;
        	case 3:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv4);
        		break;
        	case 4:
        		if(BrokenWorld.user.isPortaleaperto(0))
            		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv5);
            	else
            		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.livpre5);
        		break;
        	case 5:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv6);
        		break;
        	case 6:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv7);
        		break;
        	case 7:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv8);
        		break;
        	case 8:
        		if(BrokenWorld.user.isPortaleaperto(1))
            		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv9);
            	else
            		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.livpre9);
        		break;
        	case 9:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv10);
        		break;
        	case 10:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv11);
        		break;
        	case 11:
        		sfondofinale=GameManager.getResizedBitmap(res,R.drawable.liv12);
        		break;
        	default:
        		if(BrokenWorld.user.isIscritto())
        		{
        			sfondofinale=GameManager.getResizedBitmap(res,R.drawable.livonline);
        		}
        		else
        			sfondofinale=GameManager.getResizedBitmap(res,R.drawable.livpreonline);
        		break;
        	}
    	}catch(OutOfMemoryError err) {
	        err.printStackTrace();
	        System.gc();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(titolo!=null)
		{
			titolo.recycle();
	    	titolo=null;
		}
		if(posttitolo!=null)
		{
			posttitolo.recycle();
	    	posttitolo=null;
		}
		if(sfondo2!=null)
		{
			sfondo2.recycle();
	    	sfondo2=null;
		}
		if(sfondo3!=null)
		{
			sfondo3.recycle();
	    	sfondo3=null;
		}
		if(sfondofinale!=null)
		{
    		sfondofinale.recycle();
    		sfondofinale=null;
    	}
		if(mask!=null)
		{
			mask.recycle();
			mask=null;
		}
		System.gc();
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		 // The holder is used as a monitor while drawing; the layers themselves go onto the Canvas
		 // that onDraw receives.
		 synchronized (getHolder())
	     { 
			 // A value of -1 means the first tutorial is over; any other value is the current
			 // first-tutorial step.
			 if(GameManager.steptutorialtiler==-1)
	         {
				 //schermata di gioco
				 if(sfondofinale!=null)
		         	canvas.drawBitmap(sfondofinale, null, GameManager.sfondoRect, null);
	             
	             // Layers are drawn bottom to top. As the fade chain lowers the alpha of the
	             // topmost remaining layer, the layer beneath it shows through.
	             if(sfondo3!=null)
	            	 canvas.drawBitmap(sfondo3, null, GameManager.sfondoRect, paintalphasfondo3);
	             if(sfondo2!=null)
	            	 canvas.drawBitmap(sfondo2, null, GameManager.sfondoRect, paintalphasfondo2);
	             if(posttitolo!=null)
	            	 canvas.drawBitmap(posttitolo, null, GameManager.sfondoRect, paintalphaposttitolo);
	             if(titolo!=null)
	            	 canvas.drawBitmap(titolo, null, GameManager.sfondoRect, paintalphatitolo);
	             
	             //tutorial mondo 2 e 3
	             if(BrokenWorld.user.getMaxunlockedMondoLevel()==1)
	             {
	            	 // Second-tutorial bubbles return early, so neither the purchase prompt nor an
	            	 // info bubble is drawn over them. Clearing nextsteptiler re-arms tutorial
	            	 // taps.
	            	 if(GameManager.secondandthirdsteptutorialtiler==1)
	            	 {
	            			Tiler t=new Tiler();
			     			t.disegnafumettoetesto(res, canvas, R.string.tiler5, R.drawable.tiler5);
			     			nextsteptiler=false;
			     			return;
	            	 }
	            	 else if(GameManager.secondandthirdsteptutorialtiler==2)
	            	 {
	            			Tiler t=new Tiler();
			     			t.disegnafumettoetesto(res, canvas, R.string.tiler6, R.drawable.tiler5);
			     			nextsteptiler=false;
			     			return;
	            	 }
	             }
	             else if(BrokenWorld.user.getMaxunlockedMondoLevel()==2)
	             {
	            	 // Same handling for world 2, with counter values 4 and 5.
	            	 if(GameManager.secondandthirdsteptutorialtiler==4)
	            	 {
	            			Tiler t=new Tiler();
			     			t.disegnafumettoetesto(res, canvas, R.string.tiler7, R.drawable.tiler6);
			     			nextsteptiler=false;
			     			return;
	            	 }
	            	 else if(GameManager.secondandthirdsteptutorialtiler==5)
	            	 {
	            			Tiler t=new Tiler();
			     			t.disegnafumettoetesto(res, canvas, R.string.tiler8, R.drawable.tiler7);
			     			nextsteptiler=false;
			     			return;
	            	 }
	             }
				 
				 // The purchase prompt takes the place of any info bubble. Its no and ok buttons
				 // sit 5 px from the bottom-left and bottom-right corners, the same boxes that
				 // checkbuykeyresponse tests.
				 if(buykeyrequestactive!=BUYKEYREQUESTNONACTIVE)
				 {
					//richiesta: vuoi acquistare il portale
						Tiler tiler=new Tiler();
						tiler.disegnarichiestabuychiave(res, canvas, R.drawable.tiler1, buykeyrequestactive);
						GameManager.loadokno(res);
						canvas.drawBitmap(GameManager.nobmp, 5, GameManager.screenheight-GameManager.oknoheight-5, null);
			            canvas.drawBitmap(GameManager.okbmp, GameManager.screenwidth-GameManager.oknowidth-5, GameManager.screenheight-GameManager.oknoheight-5, null);
				 }
				 else
				 {
					 // This info bubble was set by a level tap and stays until the next tap resets
					 // steptiler.
					 if(steptiler==TILER_INFO)
			     		{
			     			Tiler tiler=new Tiler();
			     			tiler.disegnafumettoetesto(res, canvas, R.string.soloinfo, R.drawable.tiler1);
			     		}
			     		else if(steptiler==TILER_INFO2)
			     		{
			     			Tiler tiler=new Tiler();
			     			tiler.disegnafumettoetesto(res, canvas, R.string.soloinfo2, R.drawable.tiler1);
			     		}
			     		else if(steptiler==TILER_INFO3)
			     		{
			     			Tiler tiler=new Tiler();
			     			tiler.disegnafumettoetesto(res, canvas, R.string.soloinfo3, R.drawable.tiler1);
			     		}
				 }
	         }
	         else
	         {
	        	//tiler normale
	        	 if(GameManager.steptutorialtiler==0&&titolo!=null)
	        	 {
	        		 canvas.drawBitmap(titolo, null, GameManager.sfondoRect, paintalphatitolo);
	        	 }
	        	 else
	        	 {
		    	 if(posttitolo!=null)
	            	 canvas.drawBitmap(posttitolo, null, GameManager.sfondoRect, paintalphaposttitolo);
		     	 
		     	 // Steps outside 1 to 8, including 0 once the title is gone, draw no bubble.
		     	 switch(GameManager.steptutorialtiler)
		     	 {
			     	 case 1:
			     		 Tiler t2=new Tiler();
			     		 t2.disegnafumettoetesto(res, canvas, R.string.tiler1, R.drawable.tiler1);
			     		 break;
			     	 case 2:
			     		 Tiler t3=new Tiler();
			     		 t3.disegnafumettoetesto(res, canvas, R.string.tiler2, R.drawable.tiler2);
			     		 break;
			     	 case 3:
					     Tiler t5=new Tiler();
					     t5.disegnafumettoetesto(res, canvas, R.string.tiler3, R.drawable.tiler3);
			     		 break;
			     	 case 4:
					     Tiler t6=new Tiler();
					     t6.disegnafumettoetesto(res, canvas, R.string.tiler4, R.drawable.tiler4);
			     		 break;
			     	 case 5:
					     Tiler t7=new Tiler();
					     t7.disegnafumettoetesto(res, canvas, R.string.tiler5, R.drawable.tiler5);
			     		 break;
			     	 case 6:
					     Tiler t8=new Tiler();
					     t8.disegnafumettoetesto(res, canvas, R.string.tiler6, R.drawable.tiler5);
			     		 break;
			     	 case 7:
					    Tiler t9=new Tiler();
					    t9.disegnafumettoetesto(res, canvas, R.string.tiler7, R.drawable.tiler6);
				     	break;
			     	 case 8:
					     Tiler t10=new Tiler();
					     t10.disegnafumettoetesto(res, canvas, R.string.tiler8, R.drawable.tiler7);
			     		 break;
		     	 }
		     	 
		     	// Clearing the flag after the bubble is drawn lets the next tutorial tap be
		     	// accepted.
		     	nextsteptiler=false;
	        	 }
	         }
	     }
	}
	
	/**
	 * Each run performs one animation or tutorial step. To continue, it posts a fresh instance
	 * through a new Handler, so the chain stops simply by not reposting. There are three paths:
	 * the title fade of tutorial step 0, tap-driven tutorial steps, and, after the tutorial,
	 * either second-tutorial steps or the layer-by-layer intro fade.
	 */
	class TitoloHandler implements Runnable{
	    @Override
	    public void run(){
	    	if(GameManager.steptutorialtiler!=-1)
	    	{
	    		//tutorial in corso
	    		if(GameManager.steptutorialtiler==0)
	    		{
		    		//tutorial animazione titolo
		    		int filter=paintalphatitolo.getAlpha();
			    	// Fade step: alpha drops by 3 every 20 ms and is clamped at 0. Starting from
			    	// 255 it reaches 0 after 85 ticks.
			    	if(filter>0)
			    	{
			    		filter-=3;
			    		if(filter<0)
			    		{
			    			filter=0;
			    		}
			    		paintalphatitolo.setAlpha(filter);
			    		Handler h = new Handler();
			    		h.postDelayed(new TitoloHandler(), 20);
				        invalidate();
			    	}
			    	else
			    	{
			    		// Once the title is transparent, the tutorial moves to step 1 and nothing
			    		// is reposted; later steps wait for taps.
			    		GameManager.steptutorialtiler++;
			    		invalidate();
			    	}
	    		}
	    		else
	    		{
	    			// Runs posted by taps act only when a tap has set nextsteptiler; otherwise
	    			// they only redraw.
	    			if(nextsteptiler)
		        	{
		    			// Step 4 is the last step this handler reaches, so it ends the tutorial
		    			// instead of incrementing.
		    			if(GameManager.steptutorialtiler==4)
		        		{
		        			//impostazione per non rivedere il tiler
		        			GameManager.byebyetutorialtiler(mappacontext);
		        			//statistiche nuovo utente
			        		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(mappacontext);
			        	    // The first-run event is sent only once. The flag turns false only
			        	    // after the event is recorded with a non-empty UDID, so if OpenUDID is
			        	    // not initialized or has no id, the flag stays true.
			        	    boolean nuovoutente=settings.getBoolean(NUOVOUTENTE, true);
			        	    if(nuovoutente)
			        	    {
				        	    if(OpenUDID_manager.isInitialized())
			        			{
			        		    	String udid=OpenUDID_manager.getOpenUDID();
			        	    		if(udid!=null&&udid.length()>0)
			        	    		{
			        	    			Map<String, String> segmentation = new HashMap<String, String>();
					    		        segmentation.put("MODEL", Build.MODEL);
			        	    			segmentation.put("UDID", udid);
								        Countly.sharedInstance().recordEvent("NuovoUtenteAndroid", segmentation, 1);
								        SharedPreferences.Editor editor=settings.edit();
				                        editor.putBoolean(NUOVOUTENTE, false);
				                        // commit writes synchronously, so the flag is stored
				                        // before this method continues.
				                        editor.commit();	
			        	    		}
			        			}	
			        	    }
			        	    
			        	    //fine tutorial, fade out titolo
			        	    paintalphatitolo.setAlpha(0);
			        	    // With the title alpha already at 0, the next run that reaches the
			        	    // title fade frees the title at once instead of fading it.
			        	    Handler h = new Handler();
			        		h.postDelayed(new TitoloHandler(), 20);
		        		}
		        		else
		        			GameManager.steptutorialtiler++;
		        	}
	    			invalidate();
	    		}
	    	}
	    	else
	        {
	    		//tutorial finito
	    		if(BrokenWorld.user.getMaxunlockedMondoLevel()==1&&nextsteptiler)
	        	{
	    			// World 1 bubbles: taps move the counter from 0 to 1 to 2, then from 2 to 3,
	    			// which ends them through byebyesecondtutorialtiler. 3 is the value at which
	    			// gestiscitocco stops blocking taps. Each case returns without reposting and
	    			// without touching the fade.
	    			if(GameManager.secondandthirdsteptutorialtiler<2)
	            	{
	            		//tiler animazione due steps
	    				GameManager.secondandthirdsteptutorialtiler++;
		        	    invalidate();
		        	    return;
	            	}
	            	else if(GameManager.secondandthirdsteptutorialtiler==2)
	            	{
	            		GameManager.secondandthirdsteptutorialtiler++;
            		    GameManager.byebyesecondtutorialtiler(mappacontext);
		        	    invalidate();
		        	    return;
	            	}
	        	}
	    		else if(BrokenWorld.user.getMaxunlockedMondoLevel()==2&&nextsteptiler)
	        	{
	    			// World 2 follows the same pattern, with 4, 5 and the unblocking value 6.
	    			if(GameManager.secondandthirdsteptutorialtiler<5)
	            	{
	            		//tiler animazione due steps
	    				GameManager.secondandthirdsteptutorialtiler++;
		        	    invalidate();
		        	    return;
	            	}
	            	else if(GameManager.secondandthirdsteptutorialtiler==5)
	            	{
	            		GameManager.secondandthirdsteptutorialtiler++;
            		    GameManager.byebyesecondtutorialtiler(mappacontext);
		        	    invalidate();
		        	    return;
	            	}
	        	}
	    		
	    		// The intro fades one layer at a time from the top: title, posttitolo, sfondo2,
	    		// sfondo3. Each layer is freed at alpha 0 while the next one to show beneath it is
	    		// loaded. Example at level 9: when the title goes, livpost4 loads as sfondo2; when
	    		// posttitolo goes, livpost8 loads as sfondo3; when sfondo2 goes, the final
	    		// background loads; when sfondo3 goes, siglamostrata is set.
	    		if(titolo!=null)
	        	{
	    			//fade out del titolo
		    		int filter=paintalphatitolo.getAlpha();
			    	if(filter>0)
			    	{
			    		filter-=3;
			    		if(filter<0)
			    		{
			    			filter=0;
			    		}
			    		paintalphatitolo.setAlpha(filter);
			    		Handler h = new Handler();
			    		h.postDelayed(new TitoloHandler(), 20);
			    	}
			    	else
			    	{
			    		//azzero il titolo e lo libero dalla memoria
			    		titolo.recycle();
			    		titolo=null;
			    		try
			        	{
			    			// Levels above 3 need the intermediate livpost4 layer; otherwise the
			    			// final background loads now to sit under posttitolo. Example at level
			    			// 2: liv3 loads here, nothing more loads after posttitolo fades, and
			    			// the chain ends by setting siglamostrata.
			    			if(BrokenWorld.user.getMaxunlockedMondoLevel()>3)
			    				sfondo2=GameManager.getResizedBitmap(res,R.drawable.livpost4);	
			    			else
			    				caricasfondofinale();
				    		// The repost sits inside the try, so an OutOfMemoryError while loading
				    		// stops the chain with the title already freed.
				    		Handler h = new Handler();
				    		h.postDelayed(new TitoloHandler(), 20);
			        	}catch(OutOfMemoryError err) {
			    	        err.printStackTrace();
			    	        System.gc();
			    		}
			    	}
	        	}
	        	else if(posttitolo!=null)
	        	{
	        		//fade out posttitolo
		    		int postfilter=paintalphaposttitolo.getAlpha();
			    	if(postfilter>0)
			    	{
			    		postfilter-=3;
			    		if(postfilter<0)
			    		{
			    			postfilter=0;
			    		}
			    		paintalphaposttitolo.setAlpha(postfilter);
			    		Handler h = new Handler();
			    		h.postDelayed(new TitoloHandler(), 20);
			    	}
			    	else
			    	{
			    		//azzero il posttitolo e lo libero dalla memoria
			    		posttitolo.recycle();
			    		posttitolo=null;
			    		try
			        	{
			    			// Levels 4 to 7 get the final background now. Above 7, livpost8 is
			    			// placed under sfondo2 first, and the final background follows once
			    			// sfondo2 is gone.
			    			if(BrokenWorld.user.getMaxunlockedMondoLevel()>7)
			    				sfondo3=GameManager.getResizedBitmap(res,R.drawable.livpost8);
			    			else if(BrokenWorld.user.getMaxunlockedMondoLevel()>3)
			    				caricasfondofinale();
				    		Handler h = new Handler();
				    		h.postDelayed(new TitoloHandler(), 20);
			        	}catch(OutOfMemoryError err) {
			    	        err.printStackTrace();
			    	        System.gc();
			    		}
			    	}
	        	}
	        	else if(sfondo2!=null)
	        	{
	        		//fade out sfondo2
		    		int filtersfondo2=paintalphasfondo2.getAlpha();
			    	if(filtersfondo2>0)
			    	{
			    		filtersfondo2-=3;
			    		if(filtersfondo2<0)
			    		{
			    			filtersfondo2=0;
			    		}
			    		paintalphasfondo2.setAlpha(filtersfondo2);
			    		Handler h = new Handler();
			    		h.postDelayed(new TitoloHandler(), 20);
			    	}
			    	else
			    	{
			    		//azzero il sfondo2 e lo libero dalla memoria
			    		sfondo2.recycle();
			    		sfondo2=null;
			    		try
			        	{
			    			// At this point only levels above 7 still lack the final background.
			    			if(BrokenWorld.user.getMaxunlockedMondoLevel()>7)
			    				caricasfondofinale();
				    		Handler h = new Handler();
				    		h.postDelayed(new TitoloHandler(), 20);
			        	}catch(OutOfMemoryError err) {
			    	        err.printStackTrace();
			    	        System.gc();
			    		}
			    	}
	        	}
	        	else if(sfondo3!=null)
	        	{
	        		//fade out sfondo3
		    		int filtersfondo3=paintalphasfondo3.getAlpha();
			    	if(filtersfondo3>0)
			    	{
			    		filtersfondo3-=3;
			    		if(filtersfondo3<0)
			    		{
			    			filtersfondo3=0;
			    		}
			    		paintalphasfondo3.setAlpha(filtersfondo3);
			    		Handler h = new Handler();
			    		h.postDelayed(new TitoloHandler(), 20);
			    	}
			    	else
			    	{
			    		//azzero il sfondo3 e lo libero dalla memoria
			    		sfondo3.recycle();
			    		sfondo3=null;
			    		// Marking the intro as shown makes later surfaceChanged calls load the
			    		// final background directly.
			    		GameManager.siglamostrata=true;
			    	}
	        	}
	        	else
	        	{
	        		// No intro layer is left, so the intro counts as shown; nothing is reposted
	        		// here, so the chain stops.
	        		GameManager.siglamostrata=true;
	        	}
		    	
		    	// Redraws after whichever step ran.
		    	invalidate();
	        }
	    }
	 }
	
	/**
	 * Handles one confirmed tap and always returns true, consuming it. The checks run in a fixed
	 * order so that a tap does only one thing: a tutorial advance while any tutorial blocks the
	 * map, then dismissing an info bubble, then answering the purchase prompt, and only after that
	 * the mask lookup. With no mask loaded, the tap is ignored.
	 */
	public boolean gestiscitocco(MotionEvent event)
	{  
		if(mask!=null)
		{
			//blocco tocco durante i tutorial
    		if(GameManager.steptutorialtiler!=-1||(BrokenWorld.user.getMaxunlockedMondoLevel()==1&&GameManager.secondandthirdsteptutorialtiler<3)||(BrokenWorld.user.getMaxunlockedMondoLevel()==2&&GameManager.secondandthirdsteptutorialtiler<6))
    		{
    			// A tutorial tap is accepted only once the previous step has been drawn and more
    			// than 1000 ms have passed. The step itself is done by a TitoloHandler posted 1 ms
    			// later.
    			if(!nextsteptiler&&((System.currentTimeMillis()-lasttouch)>1000))
    		    {
    		    	//richiesta prossimo step tutorial
    				nextsteptiler=true;
    				lasttouch=System.currentTimeMillis();
    				Handler h = new Handler();
    				h.postDelayed(new TitoloHandler(), 1);
    		    }
    			return true;
    		}
    		
    		// This tap only closes the bubble; it does not also act on the map.
    		if(steptiler==TILER_INFO||steptiler==TILER_INFO2||steptiler==TILER_INFO3)
    		{
    			//reset tiler
    			steptiler=TILER_BYE;
				invalidate();
    			return true;
    		}
			
			// Coordinates of the first pointer, in view pixels.
			float x1=event.getX(0);
			float y1=event.getY(0);
			
			// While the prompt is open, taps off its two buttons are consumed and the prompt
			// stays. A button tap closes it and reloads the final background, which can bring in
			// liv5 or liv9 once a portal counts as open.
			if(buykeyrequestactive!=BUYKEYREQUESTNONACTIVE)
			{
				//richiesta: vuoi acquistare il portale
				if(checkbuykeyresponse(x1, y1))
				{
					caricasfondofinale();
					invalidate();
				}
				return true;
			}
			
			
			// Example: a tap at (537.8, 213.2) reads mask pixel (53, 21), because the casts
			// truncate.
			int x=(int) (x1/((float)10));
			int y=(int) (y1/((float)10));	
			// The mask is width/10 by height/10, so the last few rows and columns of a screen
			// size that is not a multiple of 10 fall outside it and have no action.
			if(x<0 || y<0 || x>=mask.getWidth() || y>=mask.getHeight())
				return true;
			
	    	int pixel = mask.getPixel(x, y);
	    	int alpha=Color.alpha(pixel);
	    	int r = Color.red(pixel);
	        int g = Color.green(pixel);
	        int b = Color.blue(pixel);
	        
	    	// Transparent mask pixels mark areas with no action.
	    	if(alpha==0)
	    		return true;
	
	    	// Colours must match an RGB triple exactly. The first match in this chain wins, and a
	    	// colour that matches none does nothing.
	    	if(r==r_stele&&g==g_stele&&b==b_stele)
            {
                //stele
            	((Mappa)mappacontext).clickstele();
            }
            else
            {
            	if(r==r_porta1&&g==g_porta1&&b==b_porta1)
                {
                	//porta 1
            		if(!BrokenWorld.user.isPortaleaperto(0))
    				{
            			// This runs only while portal 0 is not open: setPortaleaperto is called
            			// for portal 0 and the prompt with index 0 is shown. Once portal 0 counts
            			// as open, taps here do nothing.
            			BrokenWorld.user.setPortaleaperto(mappacontext, 0);
            			buykeyrequestactive=0;
            			invalidate();
    				}
                }
            	else if(r==r_porta2&&g==g_porta2&&b==b_porta2)
                {
                	//porta 2
            		if(BrokenWorld.user.isPortaleaperto(0))
                	{
                		// Portal 1 reacts only after portal 0 is open and only while portal 1 is
                		// not.
                		if(!BrokenWorld.user.isPortaleaperto(1))
        				{
        					BrokenWorld.user.setPortaleaperto(mappacontext, 1);
        					buykeyrequestactive=1;
        					invalidate();
        				}
                	}
                }
            	else if(r==r_porta3&&g==g_porta3&&b==b_porta3)
                {
                	//porta 3
            		if(BrokenWorld.user.isIscritto())
            		{
            			((Mappa)mappacontext).clickentracittadella();
            		}
            		else
            		{
            			// Without isIscritto, the third portal shows prompt index 2 instead of
            			// entering.
            			buykeyrequestactive=2;
            			invalidate();
            		}
                }
            	else if(r==r_liv1&&g==g_liv1&&b==b_liv1)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(0))
                	{
	                	// clicklivello receives the level index 0 to 11. The three statuses
	                	// handled here choose the info bubble, and any other status leaves the
	                	// view unchanged.
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                	}
                }
            	else if(r==r_liv2&&g==g_liv2&&b==b_liv2)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(1))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv3&&g==g_liv3&&b==b_liv3)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(2))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv4&&g==g_liv4&&b==b_liv4)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(3))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv5&&g==g_liv5&&b==b_liv5)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(4))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv6&&g==g_liv6&&b==b_liv6)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(5))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv7&&g==g_liv7&&b==b_liv7)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(6))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv8&&g==g_liv8&&b==b_liv8)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(7))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv9&&g==g_liv9&&b==b_liv9)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(8))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv10&&g==g_liv10&&b==b_liv10)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(9))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv11&&g==g_liv11&&b==b_liv11)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(10))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_liv12&&g==g_liv12&&b==b_liv12)
                {
                	//livello gioco e tiler
            		switch(((Mappa)mappacontext).clicklivello(11))
                	{
	                	case Mappa.LIV_BLOCCATO:
	                		steptiler=TILER_INFO;
							invalidate();
	                		break;
	                	case Mappa.LIV_FATTO:
	                		steptiler=TILER_INFO2;
							invalidate();
	                		break;
	                	case Mappa.LIV_PORTADASBLOCCARE:
	                		steptiler=TILER_INFO3;
							invalidate();
	                		break;
	                	default: 
	                		break;
                  	}
                }
            	else if(r==r_stella&&g==g_stella&&b==b_stella)
                {
                	//enter stella
            		((Mappa)mappacontext).clickstella();
                }
            }
            
	    	
		}
		return true;
	}
	
	//check risposta buy key
	private boolean checkbuykeyresponse(float x1, float y1)
	{
		// The hit boxes match the buttons drawn in onDraw, including the 5 px margin. Example with
		// an 800x480 screen and 100x50 buttons: no is x < 105 and y > 425, ok is x > 695 and y >
		// 425. Returns true when either button was hit; both close the prompt, and only ok calls
		// clickportale.
		if(x1<GameManager.oknowidth+5&&y1>GameManager.screenheight-GameManager.oknoheight-5)
	     {
			//no
			buykeyrequestactive=BUYKEYREQUESTNONACTIVE;
			return true;
		 }
		 else if(x1>GameManager.screenwidth-GameManager.oknowidth-5&&y1>GameManager.screenheight-GameManager.oknoheight-5)
		 {
			 //ok
			 ((Mappa)mappacontext).clickportale();
			 buykeyrequestactive=BUYKEYREQUESTNONACTIVE;
			 return true;
		 }
		
		return false;
	}
	
	//listener gesture
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true from onDown lets the detector follow the gesture, which it needs in
			// order to report a tap.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// A confirmed tap arrives only after the double-tap timeout has ruled out a second
			// tap, so a double tap is not handled as two taps.
			return gestiscitocco(event);	
		}
	}
}
