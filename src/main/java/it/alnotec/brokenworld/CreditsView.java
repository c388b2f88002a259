/*
 * Draws the credits background on a SurfaceView and turns taps into calls on the Credits activity
 * by looking up colours in a hidden mask image. surfaceChanged stores the screen size in
 * GameManager's static fields, loads the background and a mask shrunk to a tenth of the screen,
 * then asks for a redraw. surfaceDestroyed recycles both bitmaps, so the next surfaceChanged loads
 * them again. onTouchEvent divides the touch point by ten to find a mask pixel, and its colour
 * picks one of the six click methods.
 */
package it.alnotec.brokenworld;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class CreditsView extends SurfaceView implements SurfaceHolder.Callback
{
	SurfaceHolder surfaceholder;
	private Context creditscontext;
	
	// Colours of the touch areas in the mask image
	private static int r_webio=255, g_webio=255, b_webio=255;
	private static int r_webgrafico=128, g_webgrafico=0, b_webgrafico=0;
	private static int r_webmia=0, g_webmia=128, b_webmia=0;
	private static int r_webdisclaimer=0, g_webdisclaimer=0, b_webdisclaimer=128;
	private static int r_mail=128, g_mail=128, b_mail=128;
	/**
	 * Matched exactly with no tolerance; the mask is scaled with filtering off so its pixels keep
	 * these exact values instead of blended ones.
	 */
	private static int r_vota=128, g_vota=128, b_vota=0;
	
	Bitmap sfondo=null;
	Bitmap mask=null;
	
	public CreditsView(Context context)
	{
		super(context);
		// Kept for resources, toasts and the cast to Credits in onTouchEvent, so this view works
		// only inside that activity.
		creditscontext=context;
		surfaceholder=getHolder();
		surfaceholder.addCallback(this);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// A SurfaceView skips onDraw by default; clearing this flag lets invalidate() reach
		// onDraw.
		setWillNotDraw(false);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
	{		
		GameManager.screenwidth=width;
		GameManager.screenheight=height;
		// onDraw stretches the background into this full-screen rectangle.
		GameManager.sfondoRect=new Rect(0,0,width,height);
		// Loads only when no bitmap is held, which after surfaceDestroyed has nulled them means
		// once per surface.
		if (sfondo==null)
		{
			try
			{
				sfondo=GameManager.getResizedBitmap(creditscontext.getResources(),R.drawable.credits);
				mask=GameManager.getResizedBitmap(creditscontext.getResources(),R.drawable.maskcredits);
				// The mask is kept at a tenth of the screen size
				mask=Bitmap.createScaledBitmap(mask,GameManager.screenwidth/10,GameManager.screenheight/10,false);
			}
			catch (Exception e)
			{
				// After a failure sfondo or mask can stay null, so onDraw paints white and
				// onTouchEvent ignores touches.
				e.printStackTrace();
				Toast.makeText(creditscontext,creditscontext.getString(R.string.exception)+": "+e.getMessage(),Toast.LENGTH_LONG).show();
				Map<String,String> segmentation=new HashMap<String,String>();
				segmentation.put("CreditsView","surfaceChanged");
				Countly.sharedInstance().recordEvent("Exception",segmentation,1);
				System.gc();
			}
			catch (Error er)
			{
				er.printStackTrace();
				Toast.makeText(creditscontext,creditscontext.getString(R.string.error)+": "+er.getMessage(),Toast.LENGTH_LONG).show();
				Map<String,String> segmentation=new HashMap<String,String>();
				segmentation.put("CreditsView","surfaceChanged");
				Countly.sharedInstance().recordEvent("Error",segmentation,1);
				System.gc();
			}
		}
		invalidate();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Nulled after recycling because onDraw and onTouchEvent test for null, not for a recycled
		// bitmap.
		if (sfondo!=null) sfondo.recycle();
		sfondo=null;
		if (mask!=null) mask.recycle();
		mask=null;
		System.gc();
	}

	
	@Override
	protected void onDraw(Canvas canvas)
	{
		synchronized(getHolder())
		{
			if (sfondo!=null) canvas.drawBitmap(sfondo,null,GameManager.sfondoRect,null);
			else canvas.drawColor(Color.WHITE);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A tap acts on its down event alone; its moves and up would repeat the action.
		if (event.getAction()!=MotionEvent.ACTION_DOWN) return true;
		// Example: on a 1080×1920 screen the mask is 108×192, and a touch at (453.7, 1207.2) reads
		// pixel (45, 120).
		int x=(int)(event.getX()/10),y=(int)(event.getY()/10);
		// Integer division can leave the last screen pixels past the mask, e.g. width 1085 gives a
		// 108-wide mask but x 1084 maps to 108, so such points are dropped here.
		if (mask==null || x<0 || y<0 || x>=mask.getWidth() || y>=mask.getHeight()) return true;
		int pixel=mask.getPixel(x,y);
		int a=Color.alpha(pixel),r=Color.red(pixel),g=Color.green(pixel),b=Color.blue(pixel);
		// Fully transparent mask pixels are not a touch area; only opaque colours are compared.
		if (a!=0) 
		{
			// The first matching colour wins, and a colour not in the list does nothing.
			if ((r==r_webio)&&(g==g_webio)&&(b==b_webio)) ((Credits)creditscontext).clickwebio();
			
			else if ((r==r_webgrafico)&&(g==g_webgrafico)&&(b==b_webgrafico)) ((Credits)creditscontext).clickwebgrafico();
			
			else if ((r==r_webmia)&&(g==g_webmia)&&(b==b_webmia)) ((Credits)creditscontext).clickwebmia();
			
			else if ((r==r_webdisclaimer)&&(g==g_webdisclaimer)&&(b==b_webdisclaimer)) ((Credits)creditscontext).clickwebdisclaimer();
			
			else if ((r==r_mail)&&(g==g_mail)&&(b==b_mail)) ((Credits)creditscontext).clickmail();
			
			else if ((r==r_vota)&&(g==g_vota)&&(b==b_vota)) ((Credits)creditscontext).clickvota();
		}
		// Returns true in every case, so the view keeps receiving the gesture even when nothing
		// was hit.
		return true;
	}
}
