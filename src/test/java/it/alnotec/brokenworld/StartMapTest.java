package it.alnotec.brokenworld;

import static it.alnotec.brokenworld.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher prepares the game and opens the world map; the map's intro, tutorial, rating and taps. */
@RunWith(RobolectricTestRunner.class)
public class StartMapTest {

	private static final long HOUR = 3600L * 1000L;

	/** Starts the launcher through its MAIN/LAUNCHER intent and returns the activity it hands on to. */
	static Activity launch() throws Exception {
		Activity launcher = Host.launch();
		assertTrue(launcher instanceof BrokenWorld);
		assertTrue(launcher.isFinishing());
		return Host.next();
	}

	/** The map with the first tutorial already seen, its surface made at the view's size. */
	static MappaView openMap() throws Exception {
		prefs().edit().putInt(GameManager.steptutorialtilertag, -1).commit();
		MappaView v = (MappaView) Host.content(launch());
		Host.surface(v, v.getWidth(), v.getHeight());
		return v;
	}

	/** A tap on the centre of a cell of the 108x192 mask, scaled to the view. */
	static void tapMask(View v, float mx, float my) {
		Host.tap(v, (mx + 0.5f) / 108f * v.getWidth(), (my + 0.5f) / 192f * v.getHeight());
	}

	@Test
	public void launcherPreparesGameAndOpensMap() throws Exception {
		prefs().edit().putInt("MAXUNLOCKEDLEVEL", 2).putLong("CHALLENGE_ID", 5).commit();
		Activity map = launch();
		assertTrue(map instanceof Mappa);
		assertEquals(12, GameManager.levels.size());
		assertEquals(2, BrokenWorld.user.getMaxunlockedMondoLevel());
		assertEquals(5, BrokenWorld.challenge.getCurrentChallengeId());
		assertTrue(Host.content(map) instanceof MappaView);
	}

	@Test
	public void titleFadesIntoTheWorldOfTheReachedLevel() throws Exception {
		MappaView v = openMap();
		int w = v.getWidth(), h = v.getHeight();
		int title = BitmapFactory.decodeResource(v.getResources(), R.drawable.titolo).getPixel(270, 480);
		int world = BitmapFactory.decodeResource(v.getResources(), R.drawable.liv1).getPixel(270, 480);
		assertEquals(title, Host.frame(v, w, h).getPixel(w / 2, h / 2));
		Host.idle(7000);
		assertEquals(world, Host.frame(v, w, h).getPixel(w / 2, h / 2));
		assertTrue(GameManager.siglamostrata);
	}

	@Test
	public void firstTutorialHoldsTapsUntilTappedThrough() throws Exception {
		MappaView v = (MappaView) Host.content(launch());
		Host.surface(v, v.getWidth(), v.getHeight());
		Host.idle(4000); // the title fades, then the tiler's first balloon shows
		assertEquals(1, GameManager.steptutorialtiler);
		for (int step = 2; step <= 5; step++) {
			tapMask(v, 90, 15); // on the stele: the tutorial takes the tap
			Host.frame(v, v.getWidth(), v.getHeight()); // the balloon is drawn
			Thread.sleep(1001); // taps closer than 1 s (wall clock) are not counted
			assertNull(Host.nextIntent());
			assertEquals(step <= 4 ? step : -1, GameManager.steptutorialtiler);
		}
		assertEquals(-1, prefs().getInt(GameManager.steptutorialtilertag, 0));
		tapMask(v, 90, 15);
		assertEquals(Credits.class.getName(), Host.nextIntent().getComponent().getClassName());
	}

	@Test
	public void ratingIsAskedOnce48HoursAfterFirstStart() throws Exception {
		prefs().edit().putLong("firststartmillis", System.currentTimeMillis() - 47 * HOUR).commit();
		Activity map = launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Host.content(map) instanceof MappaView);

		prefs().edit().putLong("firststartmillis", System.currentTimeMillis() - 49 * HOUR).commit();
		map = launch();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		assertEquals(map.getString(R.string.votatitle), shadowOf(d).getTitle().toString());
		assertFalse(Host.content(map) instanceof MappaView);
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // later
		Host.idle(100);
		assertTrue(Host.content(map) instanceof MappaView);
		assertTrue(System.currentTimeMillis() - prefs().getLong("firststartmillis", 0) < HOUR);
	}

	@Test
	public void mapTapsFollowLevelAndDoorState() throws Exception {
		prefs().edit().putInt("MAXUNLOCKEDLEVEL", 4).putBoolean("ONCECOMPLETED_1", true).commit();
		MappaView v = openMap();
		tapMask(v, 16, 15); // star
		assertEquals(TrofeiConsole.class.getName(), Host.nextIntent().getComponent().getClassName());

		tapMask(v, 13, 103); // level 5, behind the closed bronze door
		assertEquals(7, v.steptiler); // TILER_INFO3
		tapMask(v, 54, 100); // any tap closes the balloon
		assertEquals(0, v.steptiler);
		tapMask(v, 53, 131); // bronze door: it opens and the key offer shows
		assertTrue(BrokenWorld.user.isPortaleaperto(0));
		assertTrue(prefs().getBoolean("PORTALEAPERTO_0", false));
		Host.tap(v, 5, v.getHeight() - 5); // no
		tapMask(v, 40, 103); // level 6: past the reached level
		assertEquals(5, v.steptiler); // TILER_INFO
		tapMask(v, 54, 100);
		tapMask(v, 40, 159); // level 2: done
		assertEquals(6, v.steptiler); // TILER_INFO2
		assertNull(Host.nextIntent());
		tapMask(v, 54, 100);
		Host.surface(v, 480, 805); // a height that is no multiple of 10: the mask is 80 rows
		Host.tap(v, 240, 803); // below the mask's last row: no action
		assertEquals(0, v.steptiler);
	}
}
