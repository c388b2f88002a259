/*
 * Runs one puzzle level on a SurfaceView: gestures become drags and rotations of the shared
 * GameManager tiles, onDraw paints the board or a modal prompt, and a timed win sequence ends the
 * level. init must run first, because it builds the paints and the gesture detector and registers
 * this view as the holder callback. surfaceCreated starts a MainGameThread, surfaceChanged loads
 * the level and resets counters, and surfaceDestroyed joins the thread. Tap handlers set flags or
 * an index for the help, undo, tiles-kit and progress prompts; onDraw reads those flags to choose
 * what to paint, and each prompt's response handler clears its flag and the cached tiler.
 * winningroutine moves from WR_NO to WR_STARTED, WR_COMPLETED and WR_END, and every gesture
 * handler does nothing once timewinningroutine is set.
 */
package it.alnotec.brokenworld;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import it.alnotec.brokenworld.tokens.Tile;
import it.alnotec.brokenworld.tokens.Tiler;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class MainGameView extends SurfaceView
		implements SurfaceHolder.Callback {

	/**
	 * Index into GameManager.levels. In single-player, levels below 3 have no help, undo or
	 * progress checks.
	 */
	private int level;
	/**
	 * Chooses which level loader, undo loader and analytics event names are used. It also decides
	 * whether a level's blockrotation and blockmovement flags apply.
	 */
	private boolean singleplayer = true;
	protected Context maingamecontext;
	protected Resources res;

	/**
	 * Values of checknumofmovesmsg. CHECK_NO means no progress prompt; checknumofmoves sets the
	 * others by comparing counts of correctly placed tiles.
	 */
	private static final int CHECK_NO = 0;
	private static final int CHECK_MIGLIORATO = 1;
	private static final int CHECK_NONMIGLIORATO = -1;
	private static final int CHECK_PEGGIORATO = -2;

	/**
	 * The progress check runs only when this many moves have been made and TIMESTAMPCHECK has also
	 * elapsed.
	 */
	private static final int NUMOFMOVESCHEK = 10;

	private long numofmoves;
	long timestamp;
	private long lasttimestamp;
	private int lastnumofokpositions;
	private int newtotokpositions;
	private int checknumofmovesmsg;
	private static final long TIMESTAMPCHECK = 60 * 3 * 1000; //1000*60*3 = 3 minuti

	protected static final int TILEALPHA = 128;
	protected boolean rotating;
	protected boolean dragging;
	protected int idxTileDragging;
	protected SurfaceHolder surfaceholder;
	protected MainGameThread maingamethread;
	/**
	 * Start time of the intro; set to -1 once TIMESIGLA has passed. While the intro runs, onDraw
	 * paints only the background.
	 */
	private long timestampsigla;
	private static final long TIMESIGLA = 2000;
	private Paint paint;
	private Paint paintbackground;
	protected GestureDetector gesturedetector;
	/**
	 * newposition is the slot the dragged tile last reported. leavingposition is the free slot
	 * that displaced tiles may move into.
	 */
	private int newposition;
	private int leavingposition;
	private int width;
	private int height;

	/**
	 * Opacity of the "action blocked" hint. A blocked gesture sets it to 255, and each frame
	 * lowers it by 3, so it fades out after 85 frames.
	 */
	private int alphatext;
	/**
	 * Fade-in opacity for the tiles. It rises by one for each non-dragged tile drawn, so with N
	 * tiles it climbs by up to N per frame until it reaches 255.
	 */
	private int alphatiles;
	/**
	 * Time at which every tile reported isExit. After 3000 ms more, onDraw calls win().
	 */
	private long timestampwrcompleted;
	private boolean undo_requestactive ;
	private boolean buyhelp_requestactive;
	private int help_posizione_requestactive;
	/**
	 * Sentinel for help_posizione_requestactive. Any value of 0 or more is the index of the tile
	 * the position help will target.
	 */
	private static final int HELP_POSIZIONE_REQUESTNONACTIVE = -1;
	private boolean help_corrette_requestactive;
	private boolean help_angoli_requestactive;
	private boolean tileskitactive;
	/**
	 * Set by every move and cleared by each help use or undo. Together with user.undosaved it
	 * controls both drawing the undo icon and its tap area.
	 */
	private boolean movesafterlasthelpsaved;

	/**
	 * Time at which checkWin first passed; 0 means it has not passed yet. A non-zero value blocks
	 * all gestures, and 3000 ms later onDraw moves to WR_STARTED.
	 */
	public long timewinningroutine;
	public static final int WR_NO = 0;
	public static final int WR_STARTED = 1;
	public static final int WR_COMPLETED = 2;
	public static final int WR_END = 3;
	int winningroutine;

	/**
	 * Cached Tiler for the current prompt or the congratulations. It is built on the first frame
	 * and only redrawn after that. Handlers set it to null when a prompt closes, so the next
	 * prompt builds its own.
	 */
	Tiler tiler;

	/**
	 * None of the constructors does more than keep the context and its Resources; init is still
	 * required.
	 */
	public MainGameView(Context context) {
		super(context);
		maingamecontext = context;
		res = maingamecontext.getResources();
	}

	public MainGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maingamecontext = context;
		res = maingamecontext.getResources();
	}

	public MainGameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maingamecontext = context;
		res = maingamecontext.getResources();
	}

	public void init(int level, boolean singleplayer) {
		this.level = level;
		this.singleplayer = singleplayer;
		movesafterlasthelpsaved = false;
		alphatiles = 0;
		alphatext = 0;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(GameManager.tf);
		paint.setTextAlign(Paint.Align.CENTER);
		// Converts 30 dp to pixels; for example, a density of 2.0 gives a 60 px text size.
		float toptextsize = 30 * maingamecontext.getResources().getDisplayMetrics().density;
		paint.setTextSize(toptextsize);

		paintbackground = new Paint();
		paintbackground.setAlpha(255);

		gesturedetector = new GestureDetector(maingamecontext, new GestureListener(
				maingamecontext));
		gesturedetector.setIsLongpressEnabled(false);

		gesturedetector
				.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Rotates at most one tile, the first whose checkDoubleTapRotation hits
						// (break). In a single-player level with blockrotation set, it shows the
						// hint instead.
						if (winningroutine == WR_NO
								&& timewinningroutine == 0) {
							float x1 = e.getX(0);
							float y1 = e.getY(0);
							if (!dragging) {
								if (singleplayer
										&& GameManager.levels.get((level))
										.blockrotation)
									alphatext = 255;
								else
									for (int i = 0; i < GameManager.NUMTILES; i++)
										if (GameManager.tiles[i]
												.checkDoubleTapRotation(x1,
														y1)) {
											rotating = true;
											EffettiSonori
													.playrotazione(maingamecontext);
											GameManager.badgemanager
													.addPercent(9, 0.2f);
											movesafterlasthelpsaved = true;
											checknumofmoves();
											break;
										}
							}
						}
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if (winningroutine == WR_NO
								&& timewinningroutine == 0) {
							float x1 = e.getX(0);
							float y1 = e.getY(0);
							if (!dragging) {
								if (buyhelp_requestactive)
									check_buyhelp_response(x1, y1);
								else if (help_corrette_requestactive)
									check_help_corrette_response(x1, y1);
								else if (help_posizione_requestactive >= 0)
									check_help_posizione_response(x1, y1);
								else if (help_angoli_requestactive)
									check_help_angoli_response(x1, y1);
								else {
									if (tileskitactive)
										checktileskitclose(x1, y1);
									else {
										if (checknumofmovesmsg != CHECK_NO)
											check_miglioratoopeggiorato_response(
													x1, y1);
										else {
											if (undo_requestactive)
												check_undo_response(x1, y1);
											else if (check_clickampolla_request(x1, y1)
													|| check_clickundo_request(x1, y1)
													|| checktileskit(x1, y1)
													|| checktogglesound(x1, y1))
												;
											else if (singleplayer && GameManager.levels.get((level)).blockrotation)
												alphatext = 255;
											else
												for (int i = 0; i < GameManager.NUMTILES; i++)
													if (GameManager.tiles[i]
															.checkSingleTapRotation(
																	x1, y1)) {
														rotating = true;
														EffettiSonori
																.playrotazione(maingamecontext);
														GameManager.badgemanager.addPercent(9, 0.2f);
														movesafterlasthelpsaved = true;
														checknumofmoves();
														break;
													}
										}
									}
								}
							}
						}
						return true;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return true;
					}
				});

		// Registering here is what routes surfaceCreated, surfaceChanged and surfaceDestroyed to
		// this view.
		surfaceholder = getHolder();
		surfaceholder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Closes every prompt and the congratulations state, and restarts the intro timer,
		// whenever a new surface appears.
		winningroutine = WR_NO;
		tiler = null;
		this.timestampsigla = System.currentTimeMillis();
		buyhelp_requestactive = false;
		this.help_posizione_requestactive = HELP_POSIZIONE_REQUESTNONACTIVE;
		this.help_corrette_requestactive = false;
		this.help_angoli_requestactive = false;
		undo_requestactive = false;
		movesafterlasthelpsaved = false;
		tileskitactive = false;
		// Builds a thread if none exists. If the existing thread has finished but still reports
		// running, it is joined and replaced before the start call.
		if(maingamethread == null)
		    createthread();
		else if (!maingamethread.isAlive() && maingamethread.isRunning()) {
			stopthread();
			createthread();
		}
		maingamethread.setRunning(true);
		maingamethread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Reloads the level for the new size and resets all drag, win and prompt state. A failure
		// shows a toast and records a Countly event instead of propagating; the background loop
		// starts either way.
		try {
			this.dragging = false;
			this.idxTileDragging = -1;
			this.rotating = false;
			this.winningroutine = WR_NO;
			this.timewinningroutine = 0;
			this.width = width;
			this.height = height;

			if (singleplayer)
				BrokenWorld.user.initSinglePlayerLevel(maingamecontext, width, height, level);
			else
				BrokenWorld.user.initCurrentChallenge(maingamecontext, width, height, level);
			this.timestampsigla = System.currentTimeMillis();
			alphatiles = 0;
			buyhelp_requestactive = false;
			help_posizione_requestactive = HELP_POSIZIONE_REQUESTNONACTIVE;
			help_corrette_requestactive = false;
			help_angoli_requestactive = false;
			tileskitactive = false;
			numofmoves = 0;
			// Recomputes GameManager.numofokpositions so the progress check has a fresh baseline.
			GameManager.computeDistanceToWin();
			lastnumofokpositions = GameManager.numofokpositions;
			checknumofmovesmsg = CHECK_NO;
			lasttimestamp = System.currentTimeMillis();
			movesafterlasthelpsaved = false;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(maingamecontext, maingamecontext.getString(R.string.exception) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("MainGameView", "surfaceChanged");
			Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
			System.gc();
		}
		catch(Error er) {
			er.printStackTrace();
			Toast.makeText(maingamecontext, maingamecontext.getString(R.string.error) + ": " + er.getMessage(), Toast.LENGTH_LONG).show();
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("MainGameView", "surfaceChanged");
			Countly.sharedInstance().recordEvent("Error", segmentation, 1);
			System.gc();
		}
		EffettiSonori.playbackgroundloop(maingamecontext);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Blocks until the game thread has ended, so no drawing continues on a destroyed surface.
		stopthread();
		System.gc();
	}

	public void createthread() {
		maingamethread = new MainGameThread(this);
	}

	/**
	 * Clears the running flag, then joins. It retries after each InterruptedException, so it
	 * returns only once the thread has ended. Requires maingamethread to be non-null.
	 */
	public void stopthread() {
		maingamethread.setRunning(false);
		boolean retry = true;
		while (retry) {
			try {
				maingamethread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		maingamethread = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing happens under the holder lock. Nothing is painted until GameManager.initialized
		// is true.
		synchronized (getHolder()) {
			try {
				if (GameManager.initialized) {
					canvas.drawColor(GameManager.rgbbackground);
					if (GameManager.backgroundbmp != null) {
						// Intro example: timestampsigla 10000 and now 11500 gives 1500 < 2000, so
						// only the background is drawn and the method returns. At 12100 it sets -1
						// and the frame continues normally.
						if (timestampsigla > 0) {
							// durante la sigla si disegna solo lo sfondo
							if (System.currentTimeMillis() - timestampsigla < TIMESIGLA) {
								canvas.drawBitmap(GameManager.backgroundbmp, GameManager.TOPX,
										GameManager.TOPY, null);
								return;
							} else {
								timestampsigla = -1;
								canvas.drawBitmap(GameManager.backgroundbmp,
										GameManager.TOPX, GameManager.TOPY, paintbackground);
							}
						} else if(winningroutine != WR_NO)
							canvas.drawBitmap(GameManager.backgroundbmp,
									GameManager.TOPX, GameManager.TOPY, null);
						else
							canvas.drawBitmap(GameManager.backgroundbmp,
								GameManager.TOPX, GameManager.TOPY, paintbackground);
					}
					// After WR_END only the background is painted.
					if (winningroutine != WR_END) { // se la vittoria non e'
						// ancora stata notificata
						if (winningroutine == WR_NO
								&& timewinningroutine > 0
								&& System.currentTimeMillis() - timewinningroutine > 3000)
							winningroutine = WR_STARTED;
						// Stays true only if every non-dragged tile drawn in the board branch
						// reports isExit.
						boolean alltileexit = true;

						// During WR_COMPLETED the congratulations stay up; 3000 ms after the last
						// tile exits, win() runs once and the state becomes WR_END.
						if (winningroutine == WR_COMPLETED) { // quando tutti i
							// tasselli
							// sono nella
							// posizione
							// finale
							paint.setAlpha(255);
							disegnacongratulazionitiler(canvas);
							if (System.currentTimeMillis() - timestampwrcompleted > 3000) {
								((MainGame) maingamecontext).win();
								winningroutine = WR_END;
							}
							for (int i = 0; i < GameManager.totapi; i++)
								GameManager.api.get(i).draw(canvas, winningroutine);
						} else {
							if (winningroutine != WR_NO) { // vittoria
								// iniziata ma
								// non ancora
								// completata
								paint.setAlpha(255);
								disegnacongratulazionitiler(canvas);
							}
							// Prompts are checked in the same order as the tap handler, so the
							// prompt drawn is always the one that receives the next tap.
							if (buyhelp_requestactive) {
								if (tiler == null) {
									tiler = new Tiler();
									tiler.disegnarichiestabuyhelp(res, canvas, R.drawable.tiler1);
								} else
									tiler.ridisegna(canvas);
								// loadokno prepares nobmp and okbmp. They sit 5 px inside the
								// bottom-left and bottom-right corners, matching the hit tests x <
								// oknowidth + 5 and x > screenwidth - oknowidth - 5, with y >
								// screenheight - oknoheight - 5.
								GameManager.loadokno(res);
								canvas.drawBitmap(
										GameManager.nobmp,
										5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
								canvas.drawBitmap(GameManager.okbmp,
										GameManager.screenwidth - GameManager.oknowidth - 5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
							} else if (help_corrette_requestactive) {
								if (tiler == null) {
									tiler = new Tiler();
									tiler.disegnarichiestahelp_corrette(res, canvas,
											R.drawable.tiler4);
								} else
									tiler.ridisegna(canvas);
								GameManager.loadokno(res);
								canvas.drawBitmap(
										GameManager.nobmp,
										5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
								canvas.drawBitmap(GameManager.okbmp,
										GameManager.screenwidth - GameManager.oknowidth - 5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
							} else if (help_posizione_requestactive >= 0) {
								if (tiler == null) {
									tiler = new Tiler();
									tiler.disegnarichiestahelp_posizione(res, canvas,
											R.drawable.tiler7);
								} else
									tiler.ridisegna(canvas);
								GameManager.loadokno(res);
								canvas.drawBitmap(
										GameManager.nobmp,
										5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
								canvas.drawBitmap(GameManager.okbmp,
										GameManager.screenwidth - GameManager.oknowidth - 5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
							} else if (help_angoli_requestactive) {
								if (tiler == null) {
									tiler = new Tiler();
									tiler.disegnarichiestahelp_angoli(res, canvas,
											R.drawable.tiler3);
								} else
									tiler.ridisegna(canvas);
								GameManager.loadokno(res);
								canvas.drawBitmap(
										GameManager.nobmp,
										5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
								canvas.drawBitmap(GameManager.okbmp,
										GameManager.screenwidth - GameManager.oknowidth - 5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
							} else if (tileskitactive) {
								// Centres the kit image over an area of 2×2 tiles. Only the
								// right-hand button is drawn, because checktileskitclose tests
								// only that corner.
								canvas.drawBitmap(GameManager.tileskitsbmp,
										(GameManager.screenwidth - GameManager.WIDTHTILE * 2)
												/ 2,
										(GameManager.screenheight - GameManager.HEIGHTTILE * 2)
												/ 2, null);
								GameManager.loadokno(res);
								canvas.drawBitmap(GameManager.okbmp,
										GameManager.screenwidth - GameManager.oknowidth - 5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
							} else if (checknumofmovesmsg != CHECK_NO) {
								// Which progress message appears is fixed when the tiler is built;
								// later frames just redraw it.
								if (tiler == null) {
									tiler = new Tiler();
									if (checknumofmovesmsg == CHECK_PEGGIORATO)
										tiler.disegnacheckpeggioratomsg(res, canvas);
									else if (checknumofmovesmsg == CHECK_NONMIGLIORATO)
										tiler.disegnachecknonmiglioratomsg(res, canvas);
									else
										tiler.disegnacheckmiglioratomsg(res, canvas);
								} else
									tiler.ridisegna(canvas);
								GameManager.loadokno(res);
								canvas.drawBitmap(
										GameManager.nobmp,
										5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
								canvas.drawBitmap(GameManager.okbmp,
										GameManager.screenwidth - GameManager.oknowidth - 5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
							} else if (undo_requestactive) {
								if (tiler == null) {
									tiler = new Tiler();
									tiler.disegnarichiestaundo(res, canvas,
											R.drawable.tiler1);
								} else
									tiler.ridisegna(canvas);
								GameManager.loadokno(res);
								canvas.drawBitmap(
										GameManager.nobmp,
										5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
								canvas.drawBitmap(GameManager.okbmp,
										GameManager.screenwidth - GameManager.oknowidth - 5,
										GameManager.screenheight - GameManager.oknoheight
												- 5, null);
							} else {
								boolean rotationinprogress = false;
								for (int i = 0; i < GameManager.NUMTILES; i++) {
									// The dragged tile is skipped here and drawn last at full
									// opacity, so it stays on top.
									if (idxTileDragging != i) {
										if (alphatiles < 255)
											alphatiles++;
										GameManager.tiles[i].draw(canvas,
												alphatiles, winningroutine);
										if (GameManager.tiles[i].getRotating() != Tile.NOROT)
											rotationinprogress = true;

										if (!GameManager.tiles[i].isExit())
											alltileexit = false;
									}
								}
								if (!rotationinprogress)
									rotating = false;
								// While a tile is being dragged, the win state is left unchanged.
								// Otherwise a started win completes once all tiles have exited, or
								// a first passing checkWin with no rotation running starts the
								// 3000 ms timer.
								if (idxTileDragging != -1)
									GameManager.tiles[idxTileDragging]
											.draw(canvas, 255, winningroutine);
								else if (winningroutine != WR_NO && alltileexit) {
									winningroutine = WR_COMPLETED;
									timestampwrcompleted = System.currentTimeMillis();
								} else if (!rotationinprogress
										&& winningroutine == WR_NO
										&& GameManager.checkWin()
										&& timewinningroutine == 0) {
									timewinningroutine = System.currentTimeMillis();
								}

								// The hint is drawn with the fading paint alpha: bmpdrag when
								// rotation is blocked, bmpcw when movement is blocked.
								if (singleplayer && alphatext > 0) {
									alphatext -= 3;
									paint.setAlpha(alphatext);
									if (GameManager.levels.get((level))
											.blockrotation)
										canvas.drawBitmap(GameManager.bmpdrag, (width - GameManager.bmpdrag.getWidth()) / 2,
												(height - GameManager.bmpdrag.getHeight()) / 2, paint);
									else if (GameManager.levels.get((level))
											.blockmovement)
										canvas.drawBitmap(GameManager.bmpcw, (width - GameManager.bmpdrag.getWidth()) / 2,
												(height - GameManager.bmpdrag.getHeight()) / 2, paint);
								}
								// Kit icon at screenwidth - 210 and sound icon at screenwidth -
								// 105. Their tap areas are checked in checktileskit and
								// checktogglesound, with y ≤ 105.
								canvas.drawBitmap(
										GameManager.tileskiticonbmp,
										GameManager.screenwidth - 210, 5, null);
								canvas.drawBitmap(
										EffettiSonori.soundenabled == EffettiSonori.SOUND_ON ? GameManager.soundonbmp
												: GameManager.soundoffbmp,
										GameManager.screenwidth - 105, 5, null);
								for (int i = 0; i < GameManager.totapi; i++)
									GameManager.api.get(i).draw(canvas, winningroutine);
								// Help icon at (5,5) and undo icon at (110,5), tapped within x ≤
								// 105 and x from 110 to 210, with y ≤ 105. Both appear only in
								// challenges or in single-player levels from 3 up.
								if (!singleplayer || level > 2) {
									canvas.drawBitmap(GameManager.ampollabmp, 5, 5, null);
									if (movesafterlasthelpsaved && BrokenWorld.user.undosaved)
										canvas.drawBitmap(GameManager.undobmp, 110, 5, null);
								}
							}
						}
					}
				}
			}
			catch(Exception e) {
				// An exception abandons the rest of this frame; the next frame starts again from
				// the top.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the win message once and plays the win sound only then; later frames just redraw it.
	 * Single-player: tiler10 if the level was completed before, otherwise tiler11b for levels
	 * below 5 or level 8, and tiler11d for the rest (for example, level 6). Challenges: levels 0
	 * to 2 have their own text, and all others use tiler16.
	 */
	private void disegnacongratulazionitiler(Canvas canvas) {
		if (tiler != null)
			tiler.ridisegna(canvas);
		else {
			tiler = new Tiler();
			if (singleplayer)
				if (BrokenWorld.user.isoncecompletedMondolevel(maingamecontext, level))
					tiler.disegnafumettoetesto(res, canvas, R.string.tiler10, R.drawable.tiler1);
				else
					if(level < 5 || level == 8)
						tiler.disegnafumettoetesto(res, canvas, R.string.tiler11b,
							R.drawable.tiler1);
					else
						tiler.disegnafumettoetesto(res, canvas,
							R.string.tiler11d, R.drawable.tiler1);
			else
				switch (level) {
					case 0:
						tiler.disegnafumettoetesto(res, canvas, R.string.tiler13,
								R.drawable.tiler1);
						break;
					case 1:
						tiler.disegnafumettoetesto(res, canvas, R.string.tiler14,
								R.drawable.tiler1);
						break;
					case 2:
						tiler.disegnafumettoetesto(res, canvas, R.string.tiler15,
								R.drawable.tiler1);
						break;
					default:
						tiler.disegnafumettoetesto(res, canvas, R.string.tiler16,
								R.drawable.tiler1);
						break;
				}
			EffettiSonori.playwinlivello(maingamecontext);
		}
	}

	/**
	 * Ends a drag on ACTION_UP, then forwards every event to the gesture detector. Returning true
	 * keeps the rest of the touch stream coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (winningroutine == WR_NO &&
				timewinningroutine == 0) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (dragging) {
					// enddrag gives the final slot. Each other tile is offered
					// changepos(newposition, leavingposition), and after a tile accepts,
					// leavingposition becomes newposition for the tiles checked after it.
					newposition = GameManager.tiles[idxTileDragging].enddrag(event.getX(0),
							event.getY(0));
					for (int i = 0; i < GameManager.NUMTILES; i++)
						if (i != idxTileDragging)
							if (GameManager.tiles[i].changepos(newposition,
									leavingposition)) {
								leavingposition = newposition;
							}
					dragging = false;
					GameManager.tiles[idxTileDragging].stopDragging();
					idxTileDragging = -1;
					movesafterlasthelpsaved = true;
					GameManager.badgemanager.addPercent(10, 0.2f);
					checknumofmoves();
				}
			}
			gesturedetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * Left button cancels. Right button restores the state saved at the last help, adds 10 to
	 * badge 8 and hides the undo icon. Returns false for other taps and for single-player levels
	 * below 3.
	 */
	private boolean check_undo_response(float x1, float y1) {
		boolean ok = false;
		if(singleplayer && level < 3)
			return ok;
		if (x1 < GameManager.oknowidth + 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			undo_requestactive = false;
			tiler = null;
			ok = true;
		} else if(x1 > GameManager.screenwidth - GameManager.oknowidth - 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			undo_requestactive = false;
			tiler = null;
			if(singleplayer)
				BrokenWorld.user.loadSinglePlayerLastHelp(maingamecontext);
			else
				BrokenWorld.user.loadChallengeLastHelp(maingamecontext, level);
			GameManager.badgemanager.addPercent(8, 10);
			movesafterlasthelpsaved = false;
			ok = true;
		}
		return ok;
	}

	/**
	 * Opens the undo prompt only for a tap in the undo icon's area while the icon is visible,
	 * using the same condition the draw code uses.
	 */
	private boolean check_clickundo_request(float x1, float y1) {
		boolean ok = true;
		if(!(movesafterlasthelpsaved && BrokenWorld.user.undosaved) ||
			(singleplayer && level < 3) ||
				x1 < 110 || x1 > 210 || y1 > 105)
			ok = false;
		else
			undo_requestactive = true;
		return ok;
	}

	/**
	 * A tap in the top-left 105×105 corner opens the corrette prompt if help type 3 is in stock,
	 * otherwise the buy-help prompt. Returns false outside that corner or in single-player levels
	 * below 3.
	 */
	private boolean check_clickampolla_request(float x1, float y1) {
		boolean ok = true;
		if((singleplayer && level < 3)|| x1 > 105 || y1 > 105)
			ok = false;
		else if(BrokenWorld.user.getTothelp(3) > 0)
			help_corrette_requestactive = true;
		else
			buyhelp_requestactive = true;
		return ok;
	}

	/**
	 * Left button closes the prompt and falls back: if help 2 is in stock, it offers position help
	 * on the first tile that accepts it; if help 2 is out but help 1 is in stock, it offers the
	 * angoli prompt. Right button asks MainGame to show the purchase request.
	 */
	private boolean check_buyhelp_response(float x1, float y1) {
		boolean ok;
		if(singleplayer && level < 3)
			ok = false;
		else if (x1 < GameManager.oknowidth + 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			buyhelp_requestactive = false;
			tiler = null;
			if (BrokenWorld.user.getTothelp(2) > 0) {
				for (int i = 0; i < GameManager.NUMTILES; i++)
					if (GameManager.tiles[i].checkActivateHelp_posizione()) {
						help_posizione_requestactive = i;
						return true;
					}
			} else if (BrokenWorld.user.getTothelp(1) > 0) {
				help_angoli_requestactive = true;
				return true;
			}
			ok = true;
		} else if (x1 > GameManager.screenwidth - GameManager.oknowidth - 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			((MainGame) maingamecontext).showpurchasehelprequest();
			buyhelp_requestactive = false;
			tiler = null;
			ok = true;
		} else
			ok = false;
		return ok;
	}

	/**
	 * Left button declines and offers position help on the first tile that accepts it, continuing
	 * the chain to posizione and then angoli. Right button enables corrette on every tile and
	 * consumes help type 3.
	 */
	private boolean check_help_corrette_response(float x1, float y1) {
		boolean ok = false;
		if(singleplayer && level < 3)
			return ok;
		if (x1 < GameManager.oknowidth + 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			help_corrette_requestactive = false;
			tiler = null;
			for (int i = 0; i < GameManager.NUMTILES; i++)
				if (GameManager.tiles[i].checkActivateHelp_posizione()) {
					help_posizione_requestactive = i;
					return true;
				}
			return true;
		} else if (x1 > GameManager.screenwidth - GameManager.oknowidth - 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			for (int i = 0; i < GameManager.NUMTILES; i++)
				GameManager.tiles[i].setHelpenabled_corrette(true);
			BrokenWorld.user.useanhelp(maingamecontext, 3, singleplayer, level);
			movesafterlasthelpsaved = false;
			EffettiSonori.playusohelp(maingamecontext);
			GameManager.badgemanager.setPercent(6, 100);
			// Clearing the move count and baseline time means the next progress check counts from
			// the moment the help was used.
			numofmoves = 0;
			lasttimestamp = System.currentTimeMillis();
			// Analytics failures are swallowed so a help that was already used is not undone.
			try {
				Map<String, String> segmentation = new HashMap<String, String>();
				if(singleplayer) {
					segmentation.put("Livello", "" + level);
					Countly.sharedInstance().recordEvent("UsoHelpCorretteSingle", segmentation, 1);
				}
				else {
					segmentation.put("Chall_Liv", "" + BrokenWorld.challenge.getCurrentChallengeId() + "_" + level);
					Countly.sharedInstance().recordEvent("UsoHelpCorretteChallenge", segmentation, 1);
				}
			}
			catch(Exception se) {}
			help_corrette_requestactive = false;
			tiler = null;
			ok = true;
		}
		return ok;
	}

	/**
	 * Left button declines and moves on to the angoli prompt. Right button enables help on the
	 * tile whose index was stored when the prompt opened, and consumes help type 2.
	 */
	private boolean check_help_posizione_response(float x1, float y1) {
		boolean ok = false;
		if(singleplayer && level < 3)
			return ok;
		if (x1 < GameManager.oknowidth + 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			help_posizione_requestactive = HELP_POSIZIONE_REQUESTNONACTIVE;
			tiler = null;
			help_angoli_requestactive = true;
			ok = true;
		} else if (x1 > GameManager.screenwidth - GameManager.oknowidth - 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			GameManager.tiles[help_posizione_requestactive]
					.setHelpenabled_posizione(true);
			BrokenWorld.user.useanhelp(maingamecontext, 2, singleplayer, level);
			movesafterlasthelpsaved = false;
			EffettiSonori.playusohelp(maingamecontext);
			GameManager.badgemanager.setPercent(5, 100);
			numofmoves = 0;
			lasttimestamp = System.currentTimeMillis();
			try {
				Map<String, String> segmentation = new HashMap<String, String>();
				if(singleplayer) {
					segmentation.put("Livello", "" + level);
					Countly.sharedInstance().recordEvent("UsoHelpPosizioneSingle", segmentation, 1);
				}
				else {
					segmentation.put("Chall_Liv", "" + BrokenWorld.challenge.getCurrentChallengeId() + "_" + level);
					Countly.sharedInstance().recordEvent("UsoHelpPosizioneChallenge", segmentation, 1);
				}

			}
			catch(Exception e) {}
			help_posizione_requestactive = HELP_POSIZIONE_REQUESTNONACTIVE;
			tiler = null;
			ok = true;
		}
		return ok;
	}

	/**
	 * Left button just closes. Right button enables angoli help on every tile and consumes help
	 * type 1.
	 */
	private boolean check_help_angoli_response(float x1, float y1) {
		boolean ok = false;
		if(singleplayer && level < 3)
			return ok;
		if (x1 < GameManager.oknowidth + 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			help_angoli_requestactive = false;
			tiler = null;
			ok = true;
		} else if (x1 > GameManager.screenwidth - GameManager.oknowidth - 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			for (int i = 0; i < GameManager.NUMTILES; i++)
				GameManager.tiles[i].setHelpenabled_angoli(true);
			BrokenWorld.user.useanhelp(maingamecontext, 1, singleplayer, level);
			movesafterlasthelpsaved = false;
			EffettiSonori.playusohelp(maingamecontext);
			GameManager.badgemanager.setPercent(4, 100);
			numofmoves = 0;
			lasttimestamp = System.currentTimeMillis();
			try {
				Map<String, String> segmentation = new HashMap<String, String>();
				if(singleplayer) {
					segmentation.put("Livello", "" + level);
					Countly.sharedInstance().recordEvent("UsoHelpAngoliSingle", segmentation, 1);
				}
				else {
					segmentation.put("Chall_Liv", "" + BrokenWorld.challenge.getCurrentChallengeId() + "_" + level);
					Countly.sharedInstance().recordEvent("UsoHelpAngoliChallenge", segmentation, 1);
				}
			}
			catch(Exception se) {}
			help_angoli_requestactive = false;
			tiler = null;
			ok = true;
		}
		return ok;
	}

	/**
	 * Hit area: x from screenwidth - 210 to screenwidth - 105, and y ≤ 105. Because this is
	 * checked before the sound toggle, x exactly at screenwidth - 105 opens the kit.
	 */
	private boolean checktileskit(float x1, float y1) {
		boolean ok=true;
		if(x1 < GameManager.screenwidth-210 ||
			x1 > GameManager.screenwidth-105 || y1 > 105)
			ok = false;
		else
			tileskitactive = true;
		return ok;
	}

	private boolean checktogglesound(float x1, float y1) {
		boolean ok = true;
		if(x1 < GameManager.screenwidth-105 || y1 > 105)
			ok = false;
		else
			EffettiSonori.togglesound(maingamecontext);
		return ok;
	}

	/**
	 * Only the right-hand button closes the kit; every other tap is ignored while it is shown.
	 */
	private void checktileskitclose(float x1, float y1) {
		if (x1 > GameManager.screenwidth - GameManager.oknowidth - 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			tileskitactive = false;
		}
	}

	/**
	 * Both buttons dismiss. The right one also calls check_clickampolla_request(0, 0), a point
	 * inside the help icon's area, to open the help flow. Returns false for taps elsewhere.
	 */
	private boolean check_miglioratoopeggiorato_response(float x1,
                                                         float y1) {
		boolean ok = true;

		if (x1 < GameManager.oknowidth + 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			checknumofmovesmsg = CHECK_NO;
			tiler = null;
		} else if (x1 > GameManager.screenwidth - GameManager.oknowidth - 5
				&& y1 > GameManager.screenheight - GameManager.oknoheight - 5) {
			checknumofmovesmsg = CHECK_NO;
			tiler = null;
			check_clickampolla_request(0, 0);
		} else
			ok = false;
		return ok;
	}

	/**
	 * Counts one move. Once at least 10 moves and 3 minutes have passed since the baseline, it
	 * compares the new number of correctly placed tiles with the baseline. Example with a baseline
	 * of 5: 7 gives MIGLIORATO, 5 gives NONMIGLIORATO, 4 gives PEGGIORATO, and the baseline
	 * becomes the new count. If 10 moves come in under 3 minutes, the check waits for the first
	 * move after the time has passed.
	 */
	private void checknumofmoves() {
		if(singleplayer && level < 3)
			return;
		numofmoves++;
		if (numofmoves >= NUMOFMOVESCHEK &&
				System.currentTimeMillis() - lasttimestamp >= TIMESTAMPCHECK) {
			GameManager.computeDistanceToWin();
			newtotokpositions = GameManager.numofokpositions;
			if (newtotokpositions < lastnumofokpositions) {
				checknumofmovesmsg = CHECK_PEGGIORATO;
				numofmoves = 0;
				lastnumofokpositions = GameManager.numofokpositions;
				lasttimestamp = System.currentTimeMillis();
			} else if (newtotokpositions == lastnumofokpositions) {
				checknumofmovesmsg = CHECK_NONMIGLIORATO;
				numofmoves = 0;
				lastnumofokpositions = GameManager.numofokpositions;
				lasttimestamp = System.currentTimeMillis();
			} else if (newtotokpositions > lastnumofokpositions) {
				checknumofmovesmsg = CHECK_MIGLIORATO;
				numofmoves = 0;
				lastnumofokpositions = GameManager.numofokpositions;
				lasttimestamp = System.currentTimeMillis();
			}
		}
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		public GestureListener(Context context) {
		}

		/**
		 * Only records the time of the touch. The detector is still fed every event from
		 * onTouchEvent.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			timestamp = System.currentTimeMillis();
			return false;
		}

		/**
		 * The starting point e1 picks the tile: the first one whose checkStartDragging hits
		 * becomes the dragged tile, and its slot is remembered. Every later scroll event passes
		 * both the start and the current point to drag. In a single-player level with
		 * blockmovement set, it shows the hint instead.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			int newval;
			if (winningroutine == WR_NO &&
									timewinningroutine == 0) {
				float x1 = e1.getX(0);
				float y1 = e1.getY(0);
				float x2 = e2.getX(0);
				float y2 = e2.getY(0);

				if (!dragging) {
					if(singleplayer && GameManager.levels.get((level)).blockmovement)
						alphatext = 255;
					else
						for (int i = 0; i < GameManager.NUMTILES; i++)
							if (GameManager.tiles[i].checkStartDragging(x1, y1)) {
								dragging = true;
								idxTileDragging = i;
								leavingposition = GameManager.tiles[i]
										.getPosition();
								break;
							}
				}
				if (dragging) {
					newval = GameManager.tiles[idxTileDragging].drag(x1, y1, x2, y2);
					// Plays the move sound only when the reported slot changes, not on every
					// scroll event.
					if(newval != newposition)
						EffettiSonori.playmovimento(maingamecontext);
					newposition = newval;
				}
			}
			return true;
		}

	}
}
