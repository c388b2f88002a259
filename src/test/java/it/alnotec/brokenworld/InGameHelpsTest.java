package it.alnotec.brokenworld;

import static it.alnotec.brokenworld.PlayLevelTest.H;
import static it.alnotec.brokenworld.PlayLevelTest.W;
import static it.alnotec.brokenworld.PlayLevelTest.at;
import static it.alnotec.brokenworld.PlayLevelTest.doubleTap;
import static it.alnotec.brokenworld.PlayLevelTest.frames;
import static it.alnotec.brokenworld.PlayLevelTest.pixel;
import static it.alnotec.brokenworld.PlayLevelTest.play;
import static it.alnotec.brokenworld.Host.prefs;
import static it.alnotec.brokenworld.PlayLevelTest.slot;
import static it.alnotec.brokenworld.PlayLevelTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import it.alnotec.brokenworld.tokens.Tile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The helps and icons of a level from level 3 on (level 3: a 2x2 board). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.alnotec.brokenworld")
public class InGameHelpsTest {
	// The top strip's icons, 100 px each, and the dialogs' no and ok buttons at the bottom corners.
	private static final float[] AMPOULE = { 55, 55 }, UNDO = { 160, 55 }, KIT = { W - 157, 55 }, SOUND = { W - 52, 55 },
			NO = { 80, H - 100 }, OK = { W - 80, H - 100 };

	@After
	public void end() {
		PlayLevelTest.stopDrawing();
	}

	private static void drops(long n) {
		prefs().edit().putLong("HELPTOKENS", n).commit();
	}

	@Test
	public void ampouleOffersHelpsThreeTwoAndOneEachSpendingItsDrops() throws Exception {
		drops(6);
		MainGame g = play(3).get();
		float[] wrong = null;
		for (int i = 0; i < GameManager.NUMTILES; i++)
			if (GameManager.tiles[i].getPosition() != i) wrong = slot(GameManager.tiles[i].getPosition());
		int before = pixel(g, wrong);
		touch(g, AMPOULE);
		touch(g, OK); // help 3: every tile shows whether it lies right
		for (Tile t : GameManager.tiles)
			assertTrue(t.isHelpenabled_corrette());
		assertEquals("a misplaced tile gets no mark", before, pixel(g, wrong));
		assertEquals(3, BrokenWorld.user.getTothelptokens());
		touch(g, AMPOULE);
		touch(g, NO); // help 3 declined: help 2 offered for the first tile
		touch(g, OK);
		assertTrue(GameManager.tiles[0].isHelpenabled_posizione());
		assertFalse(GameManager.tiles[1].isHelpenabled_posizione());
		assertEquals(1, BrokenWorld.user.getTothelptokens());
		touch(g, AMPOULE); // too few drops for help 3: the buy offer
		touch(g, NO); // declined, and too few for help 2: help 1 offered
		touch(g, OK);
		for (Tile t : GameManager.tiles)
			assertTrue(t.isHelpenabled_angoli());
		assertEquals(0, BrokenWorld.user.getTothelptokens());
		assertEquals(0, prefs().getLong("HELPTOKENS", -1));
	}

	@Test
	public void undoShowsOnlyAfterAMoveAndGoesBackToTheLastHelp() throws Exception {
		drops(3);
		MainGame g = play(3).get();
		touch(g, AMPOULE);
		touch(g, OK); // help 3 keeps this board as the undo point
		int undo = GameManager.undobmp.getPixel(50, 50);
		assertNotEquals(undo, pixel(g, UNDO)); // no move since the help: no undo icon
		touch(g, UNDO); // so a tap there asks nothing
		Tile t = at(0);
		int r = t.getRotation();
		doubleTap(g, 0); // a counter-clockwise turn is a move
		frames(g, 7);
		assertEquals((r + 270) % 360, t.getRotation());
		assertEquals(undo, pixel(g, UNDO));
		touch(g, UNDO);
		touch(g, OK);
		assertEquals(r, t.getRotation());
		assertTrue(t.isHelpenabled_corrette());
		assertNotEquals(undo, pixel(g, UNDO));
	}

	@Test
	public void kitPreviewHoldsTheTapsUntilClosedAndSoundToggles() throws Exception {
		MainGame g = play(3).get();
		touch(g, KIT);
		assertEquals(GameManager.tileskitsbmp.getPixel(10, 10), pixel(g, new float[] { GameManager.TOPX + 10, GameManager.TOPY + 10 }));
		Tile t = at(0);
		int r = t.getRotation();
		touch(g, slot(0));
		frames(g, 7);
		assertEquals(r, t.getRotation());
		touch(g, OK);
		touch(g, slot(0));
		frames(g, 7);
		assertEquals((r + 90) % 360, t.getRotation());
		touch(g, SOUND);
		assertEquals(EffettiSonori.SOUND_OFF, EffettiSonori.soundenabled);
		assertEquals(GameManager.soundoffbmp.getPixel(50, 50), pixel(g, SOUND));
		touch(g, SOUND);
		assertEquals(EffettiSonori.SOUND_ON, EffettiSonori.soundenabled);
	}

	/** A tap on the tile in slot 0: whether it turned. */
	private static boolean turns(MainGame g) {
		Tile t = at(0);
		int r = t.getRotation();
		touch(g, slot(0));
		frames(g, 7);
		return t.getRotation() != r;
	}

	@Test
	public void progressMessageComesAfterTenMovesAndThreeMinutes() throws Exception {
		MainGame g = play(3).get();
		Host.idle(180000);
		for (int i = 0; i < 10; i++)
			assertTrue(turns(g)); // no message before the tenth move
		assertFalse(turns(g)); // the message takes the tap
		touch(g, NO);
		for (int i = 0; i < 11; i++)
			assertTrue(turns(g)); // ten moves more, but not three minutes since the message
	}
}
