/*
 * Shows a trophy screen on a SurfaceView, one badge at a time. surfaceChanged sizes the heading to
 * fit, lays out the background, arrows and crown, and calls caricabadge to load the current badge.
 * caricabadge builds the badge, title and description bitmaps and starts a Handler-driven fade
 * that raises the badge's alpha until onDraw paints it fully opaque. Taps to the left or right of
 * the badge step the shared index idxattiva and reload the badge. A tap on the crown calls showtop
 * on the hosting TrofeiConsole, so the view must be created with that activity as its Context.
 */
package it.alnotec.brokenworld;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import it.alnotec.brokenworld.tokens.Badge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * Setup depends on surfaceChanged having run, because onDraw and the touch handling read
 * rectangles and paints that are only built there.
 */
public class TrofeiConsoleView extends SurfaceView implements SurfaceHolder.Callback {
//**************************************************************************************************************************************************

	private GestureDetector mGestureDetector;
	private Context context = null;
	SurfaceHolder surfaceholder;

	private static final int TEXTCOLORTOP = 0xFFF1870A;
	private StaticLayout layout0;
	private TextPaint paintText ;
	private Rect rectText;
	private int textwidth0;
	private Resources res;

	Bitmap sfondo = null;
	Bitmap frecciasn = null;
	Bitmap frecciadx = null;
	Bitmap corona;
	Bitmap badgebmp;
	Bitmap titolobmp;
	Bitmap descbmp;

	Rect rectfrecciasn;
	Rect rectfrecciadx;
	Rect rectcorona;
	Rect rectbadge;
	Rect recttitolo;
	Rect rectdesc;
	
	/**
	 * Only the badge bitmap is drawn with this paint, so its alpha fades the badge without
	 * touching the other images.
	 */
	Paint paintalpha;

	/**
	 * Index into sortedBadges of the badge on screen; the tap handling wraps it between 0 and 15.
	 */
	int idxattiva;
	Handler handler;
	
	ArrayList<Badge> sortedBadges;
//**************************************************************************************************************************************************
	public TrofeiConsoleView (Context c) {
		super(c);
		context = c;
		res = context.getResources();
		surfaceholder = getHolder();
		surfaceholder.addCallback(this);
		mGestureDetector = new GestureDetector(c, new GestureListener());
	}
//**************************************************************************************************************************************************
	// richiamato quando viene toccato lo schermo
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
//**************************************************************************************************************************************************
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
    	// SurfaceView skips onDraw by default; clearing this flag lets the invalidate() calls
    	// below reach onDraw.
    	setWillNotDraw(false);
	}
//**************************************************************************************************************************************************
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			try {
				// Order matters: rectbadge, recttitolo, rectdesc and paintalpha must exist before
				// caricabadge fills them, and the arrows are placed afterwards because their
				// positions read rectbadge and badgebmp.
				idxattiva = 0;
				rectbadge = new Rect();
				recttitolo = new Rect();
				rectdesc = new Rect();
				paintalpha = new Paint();
				paintalpha.setAlpha(0);
				
				// Every surface change re-sorts the badges and starts again from the first one.
				sortedBadges = GameManager.badgemanager.sortBadges();
				caricabadge();
				
				if (sfondo == null)
					sfondo = GameManager.getResizedBitmap(context.getResources(), R.drawable.interfaccia);

				if (frecciasn == null)
					frecciasn= GameManager.getResizedBitmap(res, R.drawable.frecciasn);

				rectfrecciasn = new Rect();
				// The left arrow's top edge sits at the badge's vertical midpoint.
				rectfrecciasn.top = rectbadge.top + badgebmp.getHeight() / 2;
				rectfrecciasn.bottom = rectfrecciasn.top + frecciasn.getHeight();
				// The left arrow starts halfway between the screen edge and the badge: with a
				// 1080-wide screen and a 400-wide badge, rectbadge.left is 340, so the arrow
				// starts at 170.
				rectfrecciasn.left = rectbadge.left / 2;
				rectfrecciasn.right = rectfrecciasn.left + frecciasn.getWidth();
				
				if (frecciadx == null)
					frecciadx = GameManager.getResizedBitmap(res, R.drawable.frecciadx);
				rectfrecciadx = new Rect();
				rectfrecciadx.top = rectfrecciasn.top;
				rectfrecciadx.bottom = rectfrecciadx.top + frecciadx.getHeight();
				// Mirrors the left arrow: in the same example rectbadge.right is 740, so the right
				// arrow starts at 740 + (1080 - 740) / 2 = 910.
				rectfrecciadx.left = rectbadge.right + (GameManager.screenwidth - rectbadge.right) / 2;
				rectfrecciadx.right = rectfrecciadx.left + frecciadx.getWidth();
				
				if (corona == null)
					corona = GameManager.getResizedBitmap(res, R.drawable.corona);
				rectcorona = new Rect();
				rectcorona.bottom = GameManager.screenheight - 1;
				rectcorona.top = rectcorona.bottom - corona.getHeight();
				// The crown is centred horizontally and rests on the bottom row of the screen.
				rectcorona.left = (int) ((GameManager.screenwidth - corona.getWidth()) / 2.0f);
				rectcorona.right = rectcorona.left + corona.getWidth();
				
	   		 	// testo
				paintText = new TextPaint( Paint.ANTI_ALIAS_FLAG  );
				paintText.setDither(true);
				paintText.setFilterBitmap(true);
				paintText.setStyle(Paint.Style.FILL);
				paintText.setTextAlign(Paint.Align.LEFT);
				paintText.setTypeface(GameManager.tf);
				paintText.setColor(TEXTCOLORTOP);
				String top = context.getString(R.string.trofei);
				int fontsize0 = 500;
				// Shrinks the heading one step at a time from 500 until it fits on one line within
				// screenwidth - 20; a 1080 screen allows 1060 pixels.
				while (true) {
					boolean sizetrovata = true;
					paintText.setTextSize(fontsize0);
					layout0 = new StaticLayout(top, paintText, GameManager.screenwidth - 20,
												Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0f, false);
					textwidth0 = layout0.getWidth();
					if (layout0.getLineCount() > 1 || textwidth0 > (GameManager.screenwidth - 20)) { sizetrovata = false; fontsize0--; }
					if (sizetrovata) break;
				}
				rectText = new Rect();
				// The measured heading bounds are used by onDraw to centre the heading
				// horizontally.
				paintText.getTextBounds(top, 0, top.length(), rectText);
			}
			catch (Exception e) {
				// The inner handlers report the failure with a toast and a Countly event and then
				// fall through, so invalidate() still runs with whatever was built.
				e.printStackTrace();
				Toast.makeText(context, context.getString(R.string.exception)+": "+e.getMessage(), Toast.LENGTH_LONG).show();
				// Send Crash event to Countly:
				Map<String, String> segmentation = new HashMap<String, String>();
				segmentation.put("TrofeiConsoleView", "surfaceChanged");
				Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
				System.gc();
			}
			catch (Error e) {
				e.printStackTrace();
				Toast.makeText(context, context.getString(R.string.error)+": "+e.getMessage(), Toast.LENGTH_LONG).show();
				// Send Crash event to Countly:
				Map<String, String> segmentation = new HashMap<String, String>();
				segmentation.put("TrofeiConsoleView", "surfaceChanged");
				Countly.sharedInstance().recordEvent("Error", segmentation, 1);
				System.gc();
			}

			invalidate();
		}
		catch (Exception e) {
			// The outer handlers catch failures from invalidate() or from the inner handlers
			// themselves, with the same reporting.
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.exception)+": "+e.getMessage(), Toast.LENGTH_LONG).show();
			// Send Crash event to Countly:
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("TrofeiConsoleView", "surfaceChanged");
			Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
			System.gc();
		}
		catch (Error e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.error)+": "+e.getMessage(), Toast.LENGTH_LONG).show();
			// Send Crash event to Countly:
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("TrofeiConsoleView", "surfaceChanged");
			Countly.sharedInstance().recordEvent("Error", segmentation, 1);
			System.gc();
		}
	}
//**************************************************************************************************************************************************
	private void caricabadge() {
		// Needs sortedBadges loaded and idxattiva within its bounds.
		Badge badge = sortedBadges.get(idxattiva);

		// Only a badge at 100 percent or more shows its own image; every other badge shows the
		// shared tileskit image.
		if(badge.getPercent()>=100) {
			badgebmp = GameManager.getResizedBitmap(res,badge.getResid());
		}else {
			badgebmp = GameManager.getResizedBitmap(res,R.drawable.tileskit);
		}
		// The badge is centred on screen. The title bitmap is stacked directly under it, and the
		// description under the title.
		rectbadge.top = (GameManager.screenheight - badgebmp.getHeight()) / 2;
		rectbadge.bottom = rectbadge.top + badgebmp.getHeight();
		rectbadge.left = (GameManager.screenwidth - badgebmp.getWidth()) / 2;
		rectbadge.right = rectbadge.left + badgebmp.getWidth();
		
		// drawText caps each text bitmap at 50 pixels of height.
		titolobmp = drawText(res.getString(badge.getTitleresid()), GameManager.screenwidth, 50);
		recttitolo.top = rectbadge.bottom;
		recttitolo.bottom = recttitolo.top + titolobmp.getHeight();
		recttitolo.left = (GameManager.screenwidth - titolobmp.getWidth()) / 2;
		recttitolo.right = recttitolo.left + titolobmp.getWidth();

		if(badge.getPercent()>=100) {
			descbmp = drawText(res.getString(badge.getDescresid()), GameManager.screenwidth, 50);
		}else {
			// An unfinished badge shows its progress instead of its description; the int cast
			// truncates, so 42.7 becomes "42%".
			descbmp = drawText((int)badge.getPercent()+"%", GameManager.screenwidth, 50);
		}
		rectdesc.top = recttitolo.bottom;
		rectdesc.bottom = rectdesc.top + descbmp.getHeight();
		rectdesc.left = (GameManager.screenwidth - descbmp.getWidth()) / 2;
		rectdesc.right = rectdesc.left + descbmp.getWidth();
		
		// Each badge load restarts the fade from transparent on a new Handler, with the first step
		// after 20 ms.
		paintalpha.setAlpha(0);
		handler = new Handler();
		handler.postDelayed(new BadgeHandler(), 20);
	}
//**************************************************************************************************************************************************
	private Bitmap drawText(String t, int textWidth, int textHeight) {
		StaticLayout mTextLayout;
 		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(0xFF4BADB6);
        textPaint.setTextSkewX(-0.25f);
        textPaint.setTypeface(GameManager.tf);
		// Font size drops from 40 until the wrapped text fits both the given width and height.
		int fontsize0 = 40;
        while (true) {
            boolean sizetrovata = true;
            textPaint.setTextSize(fontsize0);
            mTextLayout = new StaticLayout(t, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.3f, 1.0f, true);
            int textheight0 = mTextLayout.getHeight();
            int textwidth0 = mTextLayout.getWidth();
            if (textwidth0 > textWidth || textheight0 > textHeight) {
                sizetrovata = false;
                fontsize0--;
            }
            if (sizetrovata) break;
        }
        
        // The bitmap spans the full given width, is as tall as the final layout, and is filled
        // white before the centred text is drawn.
        Bitmap bm = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);        
        Paint paintbg = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paintbg.setStyle(Paint.Style.FILL);
        paintbg.setColor(0xFFFFFFFF);
        canvas.drawPaint(paintbg);

        canvas.save();
        canvas.translate(0, 0);
        mTextLayout.draw(canvas);
        canvas.restore();
        return bm;
	}
//**************************************************************************************************************************************************
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the background is recycled; the next surfaceChanged reloads it because the field is
		// null again.
		if (sfondo != null) { sfondo.recycle(); sfondo = null; }
		System.gc();
	}
//**************************************************************************************************************************************************
	@SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
		synchronized (getHolder()) {
			try {
				if (sfondo != null)
					canvas.drawBitmap(sfondo, null, GameManager.sfondoRect, null);
				else
					canvas.drawColor(Color.WHITE);
				
				// stampo il layout del testo (titolo)
				canvas.save();
				// The heading is centred using its measured bounds and drawn 10 pixels below the
				// top edge.
				canvas.translate((GameManager.screenwidth - (rectText.width())) / 2, 10);
				layout0.draw(canvas);
				canvas.restore();
				
				if(frecciasn!=null) {
					canvas.drawBitmap(frecciasn, null, rectfrecciasn,null);
				}
				if(badgebmp!=null) {
					canvas.drawBitmap(badgebmp, null, rectbadge,paintalpha);
				}
				if(titolobmp!=null) {
					canvas.drawBitmap(titolobmp, null, recttitolo,null);
				}
				if(descbmp!=null) {
					canvas.drawBitmap(descbmp, null, rectdesc,null);
				}
				if(frecciadx!=null) {
					canvas.drawBitmap(frecciadx, null, rectfrecciadx,null);
				}
				if(corona!=null) {
					canvas.drawBitmap(corona, null, rectcorona,null);
				}						
			}
			catch (Exception e) {
				// Any drawing failure, such as a field not yet built, just schedules another draw.
				invalidate();
			}
		}
	}
//**************************************************************************************************************************************************
	class BadgeHandler implements Runnable {
    	public void run() {
    		// Clearing pending callbacks first keeps a single fade chain running.
    		handler.removeCallbacksAndMessages(null);
    		int alpha = paintalpha.getAlpha();
			if(alpha<255) {
				// Alpha rises by 3 every 20 ms, so 0 reaches 255 after 85 steps, about 1.7
				// seconds; the chain stops once alpha is 255.
				alpha+=3;
				if(alpha>255) {
					alpha=255;
				}
				paintalpha.setAlpha(alpha);
				handler.postDelayed(new BadgeHandler(), 20);
				invalidate();
			}
		}
    }
//**************************************************************************************************************************************************
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Returning true from onDown is needed so the detector keeps tracking the gesture and can
		 * report single taps.
		 */
		@Override public boolean onDown(MotionEvent e) { return true; } 
		@Override public boolean onSingleTapConfirmed(MotionEvent e) {
			return gestiscitocco(e);
		}
	} 
//**************************************************************************************************************************************************
	public boolean gestiscitocco(MotionEvent event) {
		boolean torna = false;
		// A tap during a fade stops it. A tap that hits no zone therefore leaves the badge at its
		// current partial alpha.
		if(paintalpha.getAlpha()<255) {
			handler.removeCallbacksAndMessages(null);
		}
		float x = event.getX(0); 	
		float y = event.getY(0);
		// The zones are tested in order: left of the badge, right of the badge, then the crown.
		// The badge zones span only the badge's height, which includes the arrows placed at its
		// midpoint.
		if ( (x <= rectbadge.left) && (y >= rectbadge.top) && (y <= rectbadge.bottom) ) {
			idxattiva--;
			if(idxattiva<0) {
				// Stepping back from the first badge wraps to index 15, and stepping forward past
				// 15 wraps to 0.
				idxattiva=15;
			}
			caricabadge();
			invalidate();
			torna = true;
		}else if ( (x >= rectbadge.right) && (y >= rectbadge.top) && (y <= rectbadge.bottom) ) {
			idxattiva++;
			if(idxattiva>15) {
				idxattiva=0;
			}
			caricabadge();
			invalidate();
			torna = true;
		}else if ( (x >= rectcorona.left) && (x <= rectcorona.right) && (y >= rectcorona.top) ) {
			((TrofeiConsole)context).showtop();
			torna = true;
		}
		// True only when a zone was hit.
		return(torna);
	}
//**************************************************************************************************************************************************
}	// CLASSE
