/*
 * Checks that a tap on the start map goes through a help activity before the level starts. A level
 * whose tiles cannot move opens Help1. A level without blocks opens Help2, and ticking its
 * checkbox stores SHOWHELP as false so that later taps start MainGame directly. Each test opens
 * the map through StartMapTest, takes the intent the app started from Host, starts that intent,
 * and clicks the screen's button. The resulting game intent carries the level one below the map's
 * number: map level 1 gives level 0, and map level 3 gives level 2.
 */
package it.alnotec.brokenworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The help screens between a map tap and the level. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

	/** The screen's start button (the one that is not the checkbox). */
	private static Button startButton(Activity a) {
		// Only direct children are scanned. CheckBox is itself a Button subclass, which is why it
		// is excluded.
		ViewGroup root = (ViewGroup) Host.content(a);
		for (int i = 0; i < root.getChildCount(); i++) {
			View c = root.getChildAt(i);
			if (c instanceof Button && !(c instanceof CheckBox)) return (Button) c;
		}
		throw new AssertionError("no start button");
	}

	/**
	 * The default of -1 makes a missing level extra fail, and the default of false makes a missing
	 * singleplayer flag fail.
	 */
	private static void assertGame(Intent i, int level) {
		assertEquals(MainGame.class.getName(), i.getComponent().getClassName());
		assertEquals(level, i.getIntExtra("level", -1));
		assertTrue(i.getBooleanExtra("singleplayer", false));
	}

	@Test
	public void blockedLevelGoesThroughHelp1() throws Exception {
		MappaView v = StartMapTest.openMap();
		StartMapTest.tapMask(v, 13, 159); // level 1: its tiles cannot move
		Intent help = Host.nextIntent();
		assertEquals(Help1.class.getName(), help.getComponent().getClassName());
		Help1 h = Host.start(help);
		startButton(h).performClick();
		assertGame(Host.nextIntent(), 0);
		assertTrue(h.isFinishing());
	}

	@Test
	public void help2CheckboxSendsLaterTapsStraightToTheGame() throws Exception {
		// Written before openMap, so the map reads it when it is built.
		Host.prefs().edit().putInt("MAXUNLOCKEDLEVEL", 4).commit();
		MappaView v = StartMapTest.openMap();
		StartMapTest.tapMask(v, 67, 159); // level 3: no blocks
		Intent help = Host.nextIntent();
		assertEquals(Help2.class.getName(), help.getComponent().getClassName());
		Help2 h = Host.start(help);
		((CheckBox) h.findViewById(R.id.checkBox1)).setChecked(true);
		startButton(h).performClick();
		// The default is true, so the test passes only if the click actually wrote false.
		assertFalse(Host.prefs().getBoolean("SHOWHELP", true));
		assertGame(Host.nextIntent(), 2);
		assertTrue(h.isFinishing());

		// The same view is tapped at the same spot, but the next intent is now the game itself,
		// with no Help2 in between.
		StartMapTest.tapMask(v, 67, 159);
		assertGame(Host.nextIntent(), 2);
	}
}
