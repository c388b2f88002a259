/*
 * Shows a leaderboard screen on a SurfaceView: the player's own weighted carat total and gem
 * counts, then the first three entries of a downloaded ranking sorted by total. surfaceCreated
 * starts a thread that fills classifica and sets steptiler to OK or ERROR. onDraw switches on
 * steptiler to draw a waiting or error bubble through Tiler, or the full panel. surfaceChanged
 * publishes the screen size into GameManager and loads the background bitmap that surfaceDestroyed
 * recycles. A confirmed tap closes the owning TopUsers activity, interrupting the download first
 * if it is still pending.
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import it.alnotec.brokenworld.tokens.Classifica;
import it.alnotec.brokenworld.tokens.Tiler;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class TopUsersView extends SurfaceView implements SurfaceHolder.Callback {

	private Context context;
	private Resources res;

	/**
	 * States of steptiler: WAIT until the download thread ends, then OK or ERROR; onDraw and
	 * gestiscitocco both switch on it.
	 */
	protected static final int TILER_OK = 1;
	protected static final int TILER_ERROR = -1;
	private static final int TILER_WAIT = 0;

	/**
	 * ARGB colour used only for the heading; the ranking rows switch paintText back to black.
	 */
	private static final int TEXTCOLORTOP = 0xfff1870a;

	SurfaceHolder surfaceholder;
	private GestureDetector mGestureDetector;

	Thread downloadThread = null;

	Classifica classifica = null;

	Bitmap sfondo = null;

	/**
	 * Candidate text size shared by every fitting loop in onDraw. After the reset to 100, each
	 * loop starts from the size the previous one ended at, so sizes only shrink within one draw.
	 */
	int fontsize0 = 500;

	private TextPaint paintTextnick;
	private TextPaint paintText;

	private Rect rectText;

	/**
	 * Layouts are rebuilt for each string drawn; the height of layoutnick (the player's total
	 * line) is the unit for the panel's vertical spacing.
	 */
	StaticLayout layoutnick = null;
	StaticLayout layout0 = null;

	int textheight0nick,textwidth0nick;
	int textheight0,textwidth0;

	boolean sizetrovata;
	
	Paint paintalphasfondo;

	/**
	 * Written by the download thread and read on the UI thread by onDraw and gestiscitocco.
	 */
	int steptiler;

	public TopUsersView (Context c) {
		super (c);
		context = c;

		res = context.getResources();

		surfaceholder = getHolder();
		surfaceholder.addCallback(this);
		mGestureDetector = new GestureDetector(c, new GestureListener());

		paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paintText.setDither(true);
		paintText.setFilterBitmap(true);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setTextAlign(Paint.Align.LEFT);
		paintText.setTypeface(GameManager.tf);

		paintTextnick = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paintTextnick.setDither(true);
		paintTextnick.setFilterBitmap(true);
		paintTextnick.setStyle(Paint.Style.FILL);
		paintTextnick.setTextAlign(Paint.Align.LEFT);
		paintTextnick.setTypeface(GameManager.tf);

		rectText = new Rect();

		// Half-opacity paint (alpha 128 of 255) used to lay the background under the panel.
		paintalphasfondo = new Paint();
		paintalphasfondo.setAlpha(128);
		
	}

	/**
	 * Every touch goes through the gesture detector; only a confirmed single tap has an effect.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {

			// The result of gestiscitocco tells the detector whether the tap was handled.
			return gestiscitocco(event);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A SurfaceView skips onDraw by default; clearing the flag lets invalidate() reach onDraw.
		setWillNotDraw(false);

		// Reset before the thread starts, so the first draws show the waiting bubble.
		steptiler = TILER_WAIT;

		// Downloads the ranking in the background, then redraws on the UI thread
		downloadThread =  new Thread()
		{
			public void run()
			{
				try {
					classifica = new Classifica();
					// The download result picks OK or ERROR. invalidate must run on the UI thread,
					// hence runOnUiThread; the catch branches use postInvalidate, which may be
					// called from any thread.
					if (classifica.download(context)) {
						steptiler = TILER_OK;
					} else {
						steptiler = TILER_ERROR;
					}
					((Activity) context).runOnUiThread(new Runnable() { public void run() { invalidate();
					} });
				} catch ( Exception e) {
					steptiler = TILER_ERROR;
					postInvalidate();
				} catch ( Error er) {
					// Catching Error as well means a failure such as running out of memory still
					// ends in the error bubble rather than the waiting one.
					steptiler = TILER_ERROR;
					postInvalidate();
				}
			}
		};
		downloadThread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// Screen size and the full-screen rect live in GameManager statics, which onDraw uses
			// for every layout width and bitmap size.
			GameManager.screenwidth = width;
			GameManager.screenheight = height;

			GameManager.sfondoRect = new Rect(0,0,width,height);

			// Loaded once per surface; surfaceDestroyed clears it, so a recreated surface reloads
			// it here.
			if (sfondo == null) {
				try {
					sfondo = GameManager.getResizedBitmap(context.getResources(),R.drawable.interfaccia);
				} catch (Exception e) {
					// A failed background load is reported with a toast and an analytics event;
					// drawing then falls back to a white fill.
					e.printStackTrace();
					Toast.makeText(context, context.getString(R.string.exception)+": "+e.getMessage(), Toast.LENGTH_LONG).show();

					//Analytics
					Map<String, String> segmentation = new HashMap<String, String>();
					segmentation.put("TopUsersView", "surfaceChanged");
					Countly.sharedInstance().recordEvent("Exception", segmentation, 1);

					System.gc();
				} catch (Error er) {
					er.printStackTrace();
					Toast.makeText(context, context.getString(R.string.error)+": "+er.getMessage(), Toast.LENGTH_LONG).show();

					//Analytics
					Map<String, String> segmentation = new HashMap<String, String>();
					segmentation.put("TopUsersView", "surfaceChanged");
					Countly.sharedInstance().recordEvent("Error", segmentation, 1);

					System.gc();
				}
			}

			invalidate();
		} catch (Exception e) {
			// Same reporting for failures outside the bitmap load.
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.exception)+": "+e.getMessage(), Toast.LENGTH_LONG).show();

			//Analytics
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("TopUsersView", "surfaceChanged");
			Countly.sharedInstance().recordEvent("Exception", segmentation, 1);

			System.gc();
		} catch (Error er) {
			er.printStackTrace();
			Toast.makeText(context, context.getString(R.string.error)+": "+er.getMessage(), Toast.LENGTH_LONG).show();

			//Analytics
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("TopUsersView", "surfaceChanged");
			Countly.sharedInstance().recordEvent("Error", segmentation, 1);

			System.gc();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nulling after recycle keeps onDraw from drawing a recycled bitmap.
		if (sfondo!=null) {
			sfondo.recycle();
			sfondo = null;
		}

		System.gc();
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		synchronized(getHolder()) {
			// Background stretched to sfondoRect; without it the screen is plain white.
			if (sfondo!=null) canvas.drawBitmap(sfondo, null, GameManager.sfondoRect, null);
			else canvas.drawColor(Color.WHITE);

			switch (steptiler) {

			case TILER_ERROR:

				Tiler tiler1 = new Tiler();
				tiler1.disegnafumettoetesto(res,canvas,R.string.sfidaerroreconnessione,R.drawable.tiler2);

				break;

			case TILER_WAIT:

				Tiler tiler2 = new Tiler();
				tiler2.disegnafumettoetesto(res,canvas,R.string.waitbaasdata,R.drawable.tiler1);
				break;

			case TILER_OK:

				try {
					// Sorts by total carats, largest first (p2 minus p1), so the loop below takes
					// the top three.
					Comparator<User> c = new Comparator<User>() {
						public int compare(User p1, User p2) {
							return (int) (p2.getTotcarati()-p1.getTotcarati());
						}
					};
					Collections.sort(classifica.utenti, c);

					// Weighted total: weights 1, 3, 6, 10 and 15 for getTopazio1 through
					// getDiamante5. E.g. 2 of the first, 1 of the third and 1 of the fifth give
					// 2+6+15 = 23.
					long totcarati = 0;

					long topazivinti = BrokenWorld.user.getTopazio1();
					totcarati +=1*topazivinti;

					long zaffirivinti = BrokenWorld.user.getZaffiro2();
					totcarati +=3*zaffirivinti;

					long rubinivinti = BrokenWorld.user.getRubino3();
					totcarati +=6*rubinivinti;

					long smeraldivinti = BrokenWorld.user.getSmeraldo4();
					totcarati +=10*smeraldivinti;

					long diamantivinti = BrokenWorld.user.getDiamante5();
					totcarati +=15*diamantivinti;

					String myrecord = context.getString(R.string.carativinti)+totcarati+" "+context.getString(R.string.kt);

					// The panel is composed off-screen in a screen-sized RGB_565 bitmap, then
					// copied to the canvas in one drawBitmap at the end.
					Bitmap bmppanel = Bitmap.createBitmap(GameManager.screenwidth, GameManager.screenheight, Bitmap.Config.RGB_565);
					Canvas canvaspanel = new Canvas(bmppanel);
					canvaspanel.drawColor(Color.WHITE);

					if (sfondo!=null) canvaspanel.drawBitmap(sfondo, null, GameManager.sfondoRect, paintalphasfondo);

					fontsize0 = 100;

					// Shrink the font until the text fits on a single line
					do {
						sizetrovata = true;

						paintTextnick.setTextSize(fontsize0);

						// Width is screen minus 20; with the 10 px left offset used when drawing,
						// this leaves 10 px on each side.
						layoutnick = new StaticLayout(myrecord, paintTextnick,GameManager.screenwidth-20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

						textheight0nick = layoutnick.getHeight();
						textwidth0nick = layoutnick.getWidth();

						if (layoutnick.getLineCount()>1 || textwidth0nick>GameManager.screenwidth-20) {
							sizetrovata = false;
							fontsize0--;
						}

					} while (!sizetrovata);

					paintTextnick.getTextBounds(myrecord, 0, myrecord.length(), rectText);

					canvaspanel.save();
					// Drawn one text height down; textheight0nick (h) then places the stones at
					// 2h+10, the counts at 4h and the heading at 6h.
					canvaspanel.translate(10,textheight0nick);
					layoutnick.draw(canvaspanel);
					canvaspanel.restore();

					Bitmap trofeime = null;
					if (BrokenWorld.user.isIscritto()) {
						trofeime = GameManager.getResizedBitmap(context.getResources(),R.drawable.pietre);
						// Stones image scaled to full width and 3h tall; isIscritto picks the
						// drawable.
						trofeime = Bitmap.createScaledBitmap(trofeime, GameManager.screenwidth, textheight0nick*3, true);
					} else {
						trofeime = GameManager.getResizedBitmap(context.getResources(),R.drawable.pietreonline);
						trofeime = Bitmap.createScaledBitmap(trofeime, GameManager.screenwidth, textheight0nick*3, true);
					}
					canvaspanel.drawBitmap(trofeime, 0,textheight0nick*2+10, null);

					float y = textheight0nick*4;

					// Caps the row height at one ninth of the space left, less 155 px. With height
					// 800 and y 120: (800-120-155)/9 ≈ 58. On a screen too short for that the
					// fitting stops at size 1.
					float maxy = (GameManager.screenheight-y-155)/9;

					// Only the first count is fitted; the other four reuse the resulting size in
					// the same one-fifth-wide columns.
					String topazi = String.valueOf(topazivinti);
					do {
						sizetrovata = true;

						paintText.setTextSize(fontsize0);

						layout0 = new StaticLayout(topazi, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

						textheight0 = layout0.getHeight();
						textwidth0 = layout0.getWidth();

						// The fontsize0>1 guard ends the loop at size 1 even if the text still
						// doesn't fit, so the loop always terminates.
						if ((layout0.getLineCount()>1 || textwidth0>GameManager.screenwidth/5 || textheight0>maxy) && fontsize0>1) {
							sizetrovata = false;
							fontsize0--;
						}

					} while (!sizetrovata);

					paintText.getTextBounds(topazi, 0, topazi.length(), rectText);

					textwidth0 = (int) paintText.measureText(topazi); 
					// Each column is a fifth of the screen; the first count starts half a column
					// in, and each later one a full column further. With width 500: x = 50, 150,
					// 250, 350, 450.
					float x = (GameManager.screenwidth/5.0f)/2.0f;

					// Counts are drawn only when isIscritto; otherwise the strip shows just the
					// image.
					if (BrokenWorld.user.isIscritto()) {
						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();
					}

					String zaffiri = String.valueOf(zaffirivinti);

					layout0 = new StaticLayout(zaffiri, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					x+=GameManager.screenwidth/5.0f;

					if (BrokenWorld.user.isIscritto()) {
						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();
					}

					String rubini = String.valueOf(rubinivinti);

					layout0 = new StaticLayout(rubini, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					x+=GameManager.screenwidth/5.0f;

					if (BrokenWorld.user.isIscritto()) {
						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();
					}

					String smeraldi = String.valueOf(smeraldivinti);

					layout0 = new StaticLayout(smeraldi, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					x+=GameManager.screenwidth/5.0f;

					if (BrokenWorld.user.isIscritto()) {
						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();
					}

					String diamanti = String.valueOf(diamantivinti);

					layout0 = new StaticLayout(diamanti, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					x+=GameManager.screenwidth/5.0f;

					if (BrokenWorld.user.isIscritto()) {
						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();
					}

					y = textheight0nick*6;
					paintText.setColor(TEXTCOLORTOP);

					String top = context.getString(R.string.topusers);

					do {
						sizetrovata = true;

						paintText.setTextSize(fontsize0);

						layout0 = new StaticLayout(top, paintText,GameManager.screenwidth-20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

						textheight0 = layout0.getHeight();
						textwidth0 = layout0.getWidth();

						if (layout0.getLineCount()>1 || textwidth0>GameManager.screenwidth-20) {
							sizetrovata = false;
							fontsize0--;
						}

					} while (!sizetrovata);

					paintText.getTextBounds(top, 0, top.length(), rectText);

					canvaspanel.save();
					// Centred using the measured text bounds: (screen width - text width) / 2.
					canvaspanel.translate((GameManager.screenwidth-rectText.width())/2,y);
					layout0.draw(canvaspanel);
					canvaspanel.restore();

					// Skips two heading heights plus one pixel before the first entry.
					y+=textheight0*2+1;

					// Each entry starts fitting from the size the previous entry ended at, so
					// entries never grow going down.
					int maxfont = fontsize0;

					int utenti = classifica.utenti.size();
					// At most three entries; fewer if the ranking is shorter, none if it is empty.
					if (utenti>3) utenti = 3;

					Bitmap trofei = null;

					for (int i=0;i<utenti;i++) {
						User u = classifica.utenti.get(i);

						String nick = u.getNick();
						// An empty nick becomes "User " plus the 1-based rank, e.g. "User 2" for
						// the second entry.
						if (nick.length()==0)  nick = "User "+(i+1);

						nick+=" ";
						nick+=context.getString(R.string.kt);
						nick+=": "+String.valueOf(u.getTotcarati());

						paintText.setColor(Color.BLACK);

						fontsize0 = maxfont;

						do {
							sizetrovata = true;

							paintText.setTextSize(fontsize0);

							// Width is screen minus 2, matching the 1 px left offset.
							layout0 = new StaticLayout(nick, paintText,GameManager.screenwidth-2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

							textheight0 = layout0.getHeight();
							textwidth0 = layout0.getWidth();

							if ((layout0.getLineCount()>1 || textwidth0>GameManager.screenwidth-2 || textheight0>maxy) && fontsize0>1) {
								sizetrovata = false;
								fontsize0--;
							}

						} while (!sizetrovata);

						paintText.getTextBounds(nick, 0, nick.length(), rectText);

						textwidth0 = (int) paintText.measureText(nick); 

						canvaspanel.save();
						canvaspanel.translate(1,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();

						y+=textheight0+1;

						// The stones strip is loaded and scaled once, from the first entry's text
						// height, then reused for later entries.
						if (trofei==null) {
							trofei = GameManager.getResizedBitmap(context.getResources(),R.drawable.pietre);
							trofei = Bitmap.createScaledBitmap(trofei, GameManager.screenwidth, textheight0*2, true);
						}
						// The strip is two text heights tall; the counts are drawn one height into
						// it.
						canvaspanel.drawBitmap(trofei, 0,y, null);
						y+=textheight0;

						// Continues from the nick's fitted size, so the counts are never larger
						// than the name line.
						topazi = String.valueOf(u.getTopazio1());
						do {
							sizetrovata = true;

							paintText.setTextSize(fontsize0);

							layout0 = new StaticLayout(topazi, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

							textheight0 = layout0.getHeight();
							textwidth0 = layout0.getWidth();

							if ((layout0.getLineCount()>1 || textwidth0>GameManager.screenwidth/5 || textheight0>maxy) && fontsize0>1) {
								sizetrovata = false;
								fontsize0--;
							}

						} while (!sizetrovata);

						paintText.getTextBounds(topazi, 0, topazi.length(), rectText);

						textwidth0 = (int) paintText.measureText(topazi); 
						x = (GameManager.screenwidth/5.0f)/2.0f;

						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();

						zaffiri = String.valueOf(u.getZaffiro2());
						layout0 = new StaticLayout(zaffiri, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
						x+=GameManager.screenwidth/5.0f;

						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();

						rubini = String.valueOf(u.getRubino3());
						layout0 = new StaticLayout(rubini, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
						x+=GameManager.screenwidth/5.0f;

						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();


						smeraldi = String.valueOf(u.getSmeraldo4());
						layout0 = new StaticLayout(smeraldi, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
						x+=GameManager.screenwidth/5.0f;

						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();

						diamanti = String.valueOf(u.getDiamante5());

						layout0 = new StaticLayout(diamanti, paintText,GameManager.screenwidth/5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
						x+=GameManager.screenwidth/5.0f;

						canvaspanel.save();
						canvaspanel.translate(x,y);
						layout0.draw(canvaspanel);
						canvaspanel.restore();

						// One text height plus a 50 px gap before the next entry.
						y+=textheight0+50;

						maxfont = fontsize0;
					}

					// The finished panel covers the whole canvas, hiding the background drawn at
					// the top of onDraw.
					canvas.drawBitmap(bmppanel, null, new Rect(0,0,GameManager.screenwidth,GameManager.screenheight), null);

				} catch (Exception e) {
					// Any failure while composing switches to the error state; the redraw then
					// shows the error bubble.
					steptiler = TILER_ERROR;
					invalidate();
				}

				break;
			}
		}
	}

	/**
	 * Each known state closes the TopUsers activity and reports the tap as handled; while waiting,
	 * the download thread is interrupted first. The context must be a TopUsers, or the cast
	 * throws.
	 */
	public boolean gestiscitocco(MotionEvent event) {
		boolean ret = false;

		switch (steptiler) {
		case TILER_OK:
			((TopUsers)context).fine();
			ret = true;
			break;
		case TILER_ERROR:
			((TopUsers)context).fine();
			ret = true;
			break;
		case TILER_WAIT:
			downloadThread.interrupt();
			((TopUsers)context).fine();
			ret = true;

			break;
		}

		return ret;
	}
}
