package it.alnotec.brokenworld;

import static it.alnotec.brokenworld.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import it.alnotec.brokenworld.tokens.Tile;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A level played through MainGame and its MainGameView. The game times its intro, win
 * sequence and progress check with System.currentTimeMillis; instrumenting the app's package makes
 * that read Robolectric's clock, which Host.idle moves. The helpers serve ProgressTest and
 * InGameHelpsTest too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.alnotec.brokenworld")
public class PlayLevelTest {
	static final int W = 480, H = 800;
	private static final List<MainGameView> views = new ArrayList<MainGameView>();

	/**
	 * The game started through its launcher, then the level as Mappa and Help2 start it; the host
	 * gives its view a W x H surface, the intro passes and the tiles fade in.
	 */
	static ActivityController<MainGame> play(int level) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.launch();
		Host.nextIntent(); // the map
		ActivityController<MainGame> c = Robolectric.buildActivity(MainGame.class,
				new Intent(app, MainGame.class).putExtra("level", level).putExtra("singleplayer", true)).setup();
		Host.idle(100);
		views.add(c.get().maingameview);
		Host.surface(c.get().maingameview, W, H);
		Host.idle(2100);
		frames(c.get(), 70);
		return c;
	}

	@After
	public void end() {
		stopDrawing();
	}

	/** Ends the games' drawing threads, as the window does when the surface goes. */
	static void stopDrawing() {
		for (MainGameView v : views)
			v.surfaceDestroyed(v.getHolder());
		views.clear();
	}

	static Bitmap frames(MainGame g, int n) {
		Bitmap b = null;
		for (int i = 0; i < n; i++)
			b = Host.frame(g.maingameview, W, H);
		return b;
	}

	static int pixel(MainGame g, float[] p) {
		return frames(g, 1).getPixel((int) p[0], (int) p[1]);
	}

	/** The centre of a grid slot, slots numbered row by row as the Tile classes do. */
	static float[] slot(int s) {
		return new float[] { GameManager.TOPX + (s % GameManager.NUMCOLS + 0.5f) * GameManager.WIDTHTILE,
				GameManager.TOPY + (s / GameManager.NUMCOLS + 0.5f) * GameManager.HEIGHTTILE };
	}

	static Tile at(int s) {
		for (Tile t : GameManager.tiles)
			if (t.getPosition() == s) return t;
		return null;
	}

	/** A tap, then the next frame, as the drawing thread would draw it. */
	static void touch(MainGame g, float[] p) {
		Host.tap(g.maingameview, p[0], p[1]);
		frames(g, 1);
	}

	static void doubleTap(MainGame g, int s) {
		float[] p = slot(s);
		View v = g.maingameview;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, p[0], p[1], 0));
		Host.idle(400);
		frames(g, 1);
	}

	/** Down on one slot, moves to another with a frame drawn on the way, up there. */
	static void drag(MainGame g, int from, int to) {
		float[] a = slot(from), b = slot(to);
		View v = g.maingameview;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, b[0], b[1], 0));
		frames(g, 1);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, b[0], b[1], 0));
		Host.idle(400);
		frames(g, 1);
	}

	@Test
	public void dragSwapsTilesTapTurnsClockwiseDoubleTapCounterClockwise() throws Exception {
		MainGame g = play(2).get();
		Tile a = at(0), b = at(1);
		drag(g, 0, 1);
		assertEquals(1, a.getPosition());
		assertEquals(0, b.getPosition());
		int ra = a.getRotation(), rb = b.getRotation();
		touch(g, slot(0));
		frames(g, 7); // the quarter turn animates over the frames
		assertEquals((rb + 90) % 360, b.getRotation());
		doubleTap(g, 1);
		frames(g, 7);
		assertEquals((ra + 270) % 360, a.getRotation());
	}

	@Test
	public void blockedLevelsShowTheirHintInsteadOfTheMove() throws Exception {
		// Level 0 blocks movement: a drag moves nothing and the turn hint shows over the board.
		float[] hint = { W / 2 - 40, H / 2 - 40 };
		MainGame g = play(0).get();
		int before = pixel(g, hint);
		Tile t = at(0);
		drag(g, 0, 1);
		assertEquals(0, t.getPosition());
		assertTrue(towards(pixel(g, hint), before, GameManager.bmpcw));
		// Level 1 blocks rotation: neither a tap nor a double tap turns, and the drag hint shows.
		g = play(1).get();
		before = pixel(g, hint);
		t = at(0);
		int r = t.getRotation();
		touch(g, slot(0));
		doubleTap(g, 0);
		frames(g, 7);
		assertEquals(r, t.getRotation());
		assertTrue(towards(pixel(g, hint), before, GameManager.bmpdrag));
	}

	/** True when c lies nearer than the earlier pixel to the colour of the hint picture's centre. */
	private static boolean towards(int c, int before, Bitmap hint) {
		int h = hint.getPixel(hint.getWidth() / 2, hint.getHeight() / 2);
		return distance(c, h) < distance(before, h) / 2;
	}

	static int distance(int c, int d) {
		return Math.abs(Color.red(c) - Color.red(d)) + Math.abs(Color.green(c) - Color.green(d)) + Math.abs(Color.blue(c) - Color.blue(d));
	}

	@Test
	public void beesSettleOnJoinedEdgesAndTheLastTurnWinsTheLevel() throws Exception {
		// Level 0 saved one clockwise turn from solved: tile 3, bottom right, lies at 270.
		prefs().edit().putInt("TILESINGLE_0_0rotation", 0).putInt("TILESINGLE_0_1rotation", 0)
				.putInt("TILESINGLE_0_2rotation", 0).putInt("TILESINGLE_0_3rotation", 270).commit();
		MainGame g = play(0).get();
		int bee = GameManager.bmpdrawable_ape[0].getBitmap().getPixel(50, 50);
		// Edge middles of boundaries 0 (slots 0|1), 1 (0/2), 2 (1/3) and 3 (2|3).
		int[][] edges = { { 240, 280 }, { 120, 400 }, { 360, 400 }, { 240, 520 } };
		Bitmap f = frames(g, 1);
		assertEquals(bee, f.getPixel(edges[0][0], edges[0][1]));
		assertEquals(bee, f.getPixel(edges[1][0], edges[1][1]));
		assertNotEquals(bee, f.getPixel(edges[2][0], edges[2][1]));
		assertNotEquals(bee, f.getPixel(edges[3][0], edges[3][1]));
		touch(g, slot(3));
		f = frames(g, 30);
		assertEquals(bee, f.getPixel(edges[2][0], edges[2][1]));
		assertEquals(bee, f.getPixel(edges[3][0], edges[3][1]));
		// The win sequence: 3 s, the tiles fall, 3 s more, then MainGame.win.
		for (int i = 0; i < 200 && !g.isFinishing(); i++) {
			Host.idle(100);
			frames(g, 1);
		}
		assertTrue(g.isFinishing());
		assertEquals(1, BrokenWorld.user.getMaxunlockedMondoLevel());
		assertEquals(1, prefs().getInt("MAXUNLOCKEDLEVEL", 0));
		assertTrue(BrokenWorld.user.isoncecompletedMondolevel(g, 0));
		assertEquals(0, prefs().getInt("TILESINGLE_0_3rotation", -1));
		assertEquals(ConsegnaChiave.class.getName(), Host.nextIntent().getComponent().getClassName());
	}
}
