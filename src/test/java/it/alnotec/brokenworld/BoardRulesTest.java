/*
 * Checks the rules that played levels rest on: the levels file as GameManager.levels holds it, the
 * win test in GameManager.checkWin, and the help drops and undo point kept by BrokenWorld.user.
 * Each test starts from a fresh Host.launch. layout builds a level at 480 by 800 and runs one
 * frame. turn taps the centre of a tile's slot and runs the frames of its quarter turn.
 */
package it.alnotec.brokenworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import it.alnotec.brokenworld.tokens.Level;
import it.alnotec.brokenworld.tokens.Tile;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the played levels rest on: the levels file, each board's win, help costs and undo. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = Host.prefs();
		Host.launch();
	}

	/** Builds the level as MainGameView.surfaceChanged does, then updates the tiles as a frame does. */
	private void layout(int level) {
		BrokenWorld.user.initSinglePlayerLevel(app, 480, 800, level);
		update();
	}

	private static void update() {
		for (Tile t : GameManager.tiles)
			t.update(0);
	}

	/** A tap on the tile's slot, then the frames of its quarter turn. */
	private static void turn(Tile t) {
		int s = t.getPosition();
		// The slot centre is column s % NUMCOLS and row s / NUMCOLS, plus half a tile. On three
		// columns, slot 4 is column 1, row 1, so x = TOPX + 1.5 * WIDTHTILE.
		assertTrue(t.checkSingleTapRotation(GameManager.TOPX + (s % GameManager.NUMCOLS + 0.5f) * GameManager.WIDTHTILE,
				GameManager.TOPY + (s / GameManager.NUMCOLS + 0.5f) * GameManager.HEIGHTTILE));
		for (int i = 0; i < 6; i++)
			update();
	}

	@Test
	public void levelsFileHoldsTwelveScrambledLevelsInThreeWorlds() {
		assertEquals(12, GameManager.TOTLEVELS);
		// Tiles per board index: 0 has 4, 1 has 6, 2 has 9 and 3 has 12.
		int[] tiles = { 4, 6, 9, 12 };
		for (int l = 0; l < 12; l++) {
			Level v = GameManager.levels.get(l);
			// By l / 4, levels 0 to 3 use set 0, levels 4 to 7 set 1, and levels 8 to 11 set 2.
			assertEquals(l / 4, v.set);
			if (v.set == 0)
				assertEquals(GameManager.BOARD2X2, v.board);
			int n = tiles[v.board];
			assertEquals(n, v.rotations.size());
			assertEquals(n, new HashSet<Integer>(v.positions).size());
			boolean solved = true;
			for (int i = 0; i < n; i++) {
				assertTrue(v.positions.get(i) < n && v.rotations.get(i) % 90 == 0 && v.rotations.get(i) < 360);
				// A level counts as solved only if every tile lies at its own index with rotation
				// 0; no level may start that way.
				solved &= v.positions.get(i) == i && v.rotations.get(i) == 0;
			}
			assertFalse("level " + l + " starts solved", solved);
		}
		// Level 0 blocks movement, so its tiles start in place; level 1 blocks rotation, so all
		// its tiles start unturned.
		assertTrue(GameManager.levels.get(0).blockmovement);
		assertEquals(Arrays.asList(0, 1, 2, 3), GameManager.levels.get(0).positions);
		assertTrue(GameManager.levels.get(1).blockrotation);
		assertEquals(Arrays.asList(0, 0, 0, 0), GameManager.levels.get(1).rotations);
	}

	@Test
	public void eachBoardIsWonOnlyWhenEveryTileLiesInPlaceUnturned() {
		for (int level : new int[] { 0, 5, 6, 7 }) { // boards 2x2, 3x2, 3x3, 4x3
			layout(level); // as the level starts
			assertFalse(GameManager.checkWin());
			SharedPreferences.Editor e = prefs.edit();
			// These saved-game keys put every tile in its own slot, unturned.
			for (int i = 0; i < GameManager.NUMTILES; i++)
				e.putInt("TILESINGLE_" + level + "_" + i + "position", i).putInt("TILESINGLE_" + level + "_" + i + "rotation", 0);
			e.commit();
			layout(level); // solved, as a saved game loads it
			assertTrue(GameManager.checkWin());
			for (Tile t : GameManager.tiles)
				for (int q = 1; q <= 4; q++) {
					// Each tile in turn gets four quarter turns. The win holds only after the
					// fourth, back at 0, and is lost at 90, 180 and 270.
					turn(t);
					assertEquals("level " + level + " tile " + t.getId() + " turned " + q, q == 4, GameManager.checkWin());
				}
		}
	}

	@Test
	public void helpCostsItsDropsAndItsUndoPointOutlivesARestartUntilTheWin() {
		User u = BrokenWorld.user;
		for (int i = 0; i < 5; i++)
			u.windrop(app);
		// With five drops, getTothelp gives 1 for 3 and 2 for 2, the whole quotients of 5 / 3 and
		// 5 / 2.
		assertEquals(1, u.getTothelp(3));
		assertEquals(2, u.getTothelp(2));
		layout(3);
		assertFalse(u.undosaved);
		int r = GameManager.tiles[0].getRotation();
		u.useanhelp(app, 2, true, 3);
		// The help takes 2 of the 5 drops, and the remainder is already in the preferences.
		assertEquals(3, u.getTothelptokens());
		assertEquals(3, prefs.getLong("HELPTOKENS", -1));
		turn(GameManager.tiles[0]);
		u.saveSinglePlayerStatus(app, false);
		layout(3); // the level opened again later
		assertTrue(u.undosaved);
		// The reopened level keeps the turn made after the help, while the undo point stored
		// before the help brings back the earlier rotation.
		assertEquals((r + 90) % 360, GameManager.tiles[0].getRotation());
		u.loadSinglePlayerLastHelp(app);
		assertEquals(r, GameManager.tiles[0].getRotation());
		u.saveSinglePlayerStatus(app, true); // a win drops the undo point
		layout(3);
		assertFalse(u.undosaved);
	}
}
