/*
 * Plays level 2, changes its board, leaves the level, and checks that a new game restores the
 * board from preferences. It also checks badge percentages. board() flattens the tiles into
 * position and rotation pairs so two boards can be compared as arrays. The second test pauses in
 * the middle of a turn: the tile rotation key stays unwritten while badge 11 is still updated.
 */
package it.alnotec.brokenworld;

import static it.alnotec.brokenworld.PlayLevelTest.at;
import static it.alnotec.brokenworld.PlayLevelTest.drag;
import static it.alnotec.brokenworld.PlayLevelTest.frames;
import static it.alnotec.brokenworld.PlayLevelTest.play;
import static it.alnotec.brokenworld.Host.prefs;
import static it.alnotec.brokenworld.PlayLevelTest.slot;
import static it.alnotec.brokenworld.PlayLevelTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.alnotec.brokenworld.tokens.Tile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A level's progress survives leaving it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.alnotec.brokenworld")
public class ProgressTest {

	/**
	 * Destroys the surfaces of every view that play registered, so no drawing thread outlives the
	 * test.
	 */
	@After
	public void end() {
		PlayLevelTest.stopDrawing();
	}

	/**
	 * Tile i's position goes at index 2i and its rotation at 2i+1, so four tiles give eight
	 * entries. The comparison relies on GameManager.tiles keeping the same order after a reload.
	 */
	private static int[] board() {
		int[] b = new int[GameManager.NUMTILES * 2];
		for (int i = 0; i < GameManager.NUMTILES; i++) {
			b[2 * i] = GameManager.tiles[i].getPosition();
			b[2 * i + 1] = GameManager.tiles[i].getRotation();
		}
		return b;
	}

	@Test
	public void backLeavesTheLevelAndANewGameResumesItsBoard() throws Exception {
		ActivityController<MainGame> c = play(2);
		MainGame g = c.get();
		drag(g, 0, 3);
		touch(g, slot(1));
		// touch drew only one frame, so the quarter turn begun on slot 1 is still under way here.
		g.onBackPressed(); // ignored while a tile turns
		assertFalse(g.isFinishing());
		// Seven frames complete the turn, after which a second back press is accepted.
		frames(g, 7);
		int[] played = board();
		g.onBackPressed();
		assertTrue(g.isFinishing());
		// Driving the lifecycle through pause is what saves the board, as the mid-turn test shows
		// by the missing key.
		c.pause().stop().destroy();
		assertEquals(2, GameManager.badgemanager.getBadge(11).getPercent(), 0);
		assertEquals(1, GameManager.badgemanager.getBadge(12).getPercent(), 0);
		// Badge 13 holds a fraction, so it is compared with a small tolerance rather than exactly.
		assertEquals(0.2, GameManager.badgemanager.getBadge(13).getPercent(), 1e-6);
		// A fresh launch and level start must rebuild exactly the snapshot taken before leaving.
		play(2);
		assertArrayEquals(played, board());
	}

	@Test
	public void pauseDuringATurnSkipsOnlyTheSave() throws Exception {
		ActivityController<MainGame> c = play(2);
		Tile t = at(0);
		touch(c.get(), slot(0));
		// After a single frame the tile is still in its rotation state, so the pause below falls
		// during the turn.
		assertTrue(t.getRotating() != Tile.NOROT);
		c.pause(); // Android throws SuperNotCalledException unless onPause reaches super.onPause
		// The key follows the form TILESINGLE_<level>_<tile>rotation, the same form PlayLevelTest
		// writes for level 0.
		assertFalse(prefs().contains("TILESINGLE_2_0rotation"));
		assertEquals(2, GameManager.badgemanager.getBadge(11).getPercent(), 0);
	}
}
