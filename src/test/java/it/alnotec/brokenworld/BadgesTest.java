/*
 * Checks trophy progress in BadgeManager, the MostraNuoviBadge screen that shows the badges just
 * won, and the TrofeiConsole pages, under Robolectric. Each screen test first runs the game's
 * launch through Host, so that GameManager.badgemanager and BrokenWorld.user exist. It then sets
 * badge percents, builds the screen and gives its SurfaceView a surface of the laid-out size. Time
 * passes only through Host.idle. What is drawn is read back with Host.frame and matched against
 * the badge images' pixels.
 */
package it.alnotec.brokenworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.alnotec.brokenworld.tokens.Badge;

/** Badge progress, the screen of the ones just won, and the trophy console. */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void progressCapsJoinsTheJustWonOnceAndSurvivesAReload() throws Exception {
		BadgeManager m = new BadgeManager();
		m.setPercent(2, 150);
		m.setPercent(2, 100);
		m.addPercent(7, 60);
		m.addPercent(7, 30);
		m.addPercent(11, 70);
		m.addPercent(11, 70);
		assertEquals(100, m.getBadge(2).getPercent(), 0);
		assertEquals(90, m.getBadge(7).getPercent(), 0);
		assertEquals(100, m.getBadge(11).getPercent(), 0);
		assertEquals(Arrays.asList(2, 11), m.getJustWonList());
		m.save(app);

		BadgeManager n = new BadgeManager();
		n.load(app);
		assertEquals(Arrays.asList(2, 11), n.getJustWonList());
		assertEquals(90, n.getBadge(7).getPercent(), 0);
		List<Badge> sorted = n.sortBadges();
		assertEquals(BadgeManager.TOTBADGES, sorted.size());
		// Won badges lead, in the order they were won, then the unwon ones from index 0; badge 7
		// at 90 percent does not move ahead of 0 and 1.
		assertEquals(Arrays.asList(n.getBadge(2), n.getBadge(11), n.getBadge(0), n.getBadge(1)), sorted.subList(0, 4));
	}

	@Test
	public void bothBadgesJustWonAreShownBeforeTheListIsEmptied() throws Exception {
		ActivityController<MostraNuoviBadge> c = twoBadgesJustWon();
		SurfaceView v = (SurfaceView) Host.content(c.get());
		// The first badge fades in, then the second one shows in full, then the end.
		Host.idle(1000);
		// The frame's centre pixel is matched to whichever badge image's centre colour lies
		// nearer; badge0 being nearer means the first badge is on screen.
		int p = Host.frame(v, v.getWidth(), v.getHeight()).getPixel(v.getWidth() / 2, v.getHeight() / 2);
		assertTrue(Integer.toHexString(p), PlayLevelTest.distance(p, centre(v, R.drawable.badge0)) < PlayLevelTest.distance(p, centre(v, R.drawable.badge9)));
		Host.idle(5500);
		assertFalse("the second badge is still showing", c.get().isFinishing());
		assertTrue(KeyDeliveryTest.shows(v, R.drawable.badge9, true));
		Host.idle(3000);
		assertTrue(c.get().isFinishing());
		// The just-won count is read only after the pause, the step that empties the list.
		c.pause();
		assertEquals(0, GameManager.badgemanager.gettotjustwon());
	}

	/** Badges 0 and 9 just won, and their screen started on its surface. */
	private ActivityController<MostraNuoviBadge> twoBadgesJustWon() throws Exception {
		launch();
		// Both badges are marked won after the launch and before the screen is built, so the
		// screen starts with two to show.
		GameManager.badgemanager.setPercent(0, 100);
		GameManager.badgemanager.setPercent(9, 100);
		ActivityController<MostraNuoviBadge> c = Robolectric.buildActivity(MostraNuoviBadge.class,
				new Intent(app, MostraNuoviBadge.class)).setup();
		SurfaceView v = (SurfaceView) Host.content(c.get());
		Host.surface(v, v.getWidth(), v.getHeight());
		return c;
	}

	@Test
	public void aPauseWhileShowingEmptiesTheListAndTheScreenEndsOnResume() throws Exception {
		ActivityController<MostraNuoviBadge> c = twoBadgesJustWon();
		Host.idle(1000);
		// A pause one second into the show, then a resume, with a new surface made after a short
		// idle. The resumed screen ends within three seconds instead of showing both badges again.
		c.pause().resume();
		Host.idle(100);
		SurfaceView v = (SurfaceView) Host.content(c.get());
		Host.surface(v, v.getWidth(), v.getHeight());
		Host.idle(3000);
		assertTrue(c.get().isFinishing());
		assertEquals(0, GameManager.badgemanager.gettotjustwon());
	}

	@Test
	public void consoleArrowsPageThroughAllSixteenWonFirst() throws Exception {
		launch();
		GameManager.badgemanager.setPercent(3, 100);
		GameManager.badgemanager.setPercent(9, 100);
		SurfaceView v = console();
		int w = v.getWidth(), h = v.getHeight();
		// Badges 3 and 9, both won, take pages 0 and 1 in index order; page 2 is the first unwon
		// badge, drawn with the kit image.
		int[] shown = { R.drawable.badge3, R.drawable.badge9, R.drawable.tileskit };
		List<Bitmap> pages = new ArrayList<Bitmap>();
		// Page 0, then sixteen taps on the right arrow near the right edge at mid height, each
		// followed by two seconds for the page to settle.
		for (int i = 0; i <= 16; i++) {
			if (i > 0) Host.tap(v, w - 10, h / 2);
			Host.idle(2000);
			pages.add(Host.frame(v, w, h));
			// Won badges come first; one not won yet shows the kit in place of its own image.
			if (i < shown.length) assertTrue("page " + i, KeyDeliveryTest.shows(v, shown[i], true));
		}
		// The first sixteen frames differ pairwise, so each tap brings a page not seen before.
		for (int i = 0; i < 16; i++)
			for (int j = i + 1; j < 16; j++)
				assertFalse("pages " + i + " and " + j, pages.get(i).sameAs(pages.get(j)));
		assertTrue("the 17th page is the first again", pages.get(16).sameAs(pages.get(0)));
		Host.tap(v, 10, h / 2);
		Host.idle(2000);
		assertTrue("left from the first goes to the last", Host.frame(v, w, h).sameAs(pages.get(15)));
	}

	@Test
	public void crownOpensRankingOrTopUsersWhenRegistered() throws Exception {
		launch();
		assertEquals(Ranking.class.getName(), crown());
		// With the key and a nick both set, the crown leads to TopUsers instead of Ranking.
		BrokenWorld.user.setChiave(app, true);
		BrokenWorld.user.setNick(app, "ann");
		assertEquals(TopUsers.class.getName(), crown());
	}

	/** The game as its launcher starts it; the map that it opens is left unstarted. */
	private void launch() throws Exception {
		Host.launch();
		// Takes the map's intent off the queue, so a later nextIntent sees only what the test's
		// own screen starts.
		Host.nextIntent();
	}

	private SurfaceView console() throws Exception {
		TrofeiConsole a = Host.start(new Intent(app, TrofeiConsole.class));
		SurfaceView v = (SurfaceView) Host.content(a);
		// The map's view, from which the console opens, had set the screen size.
		GameManager.screenwidth = v.getWidth();
		GameManager.screenheight = v.getHeight();
		GameManager.sfondoRect = new Rect(0, 0, v.getWidth(), v.getHeight());
		Host.surface(v, v.getWidth(), v.getHeight());
		return v;
	}

	/** Taps the crown of a new console; the screen it opens, and the console gone. */
	private String crown() throws Exception {
		// The crown sits at the bottom centre, three pixels above the edge. Tapping it finishes
		// the console and starts one screen, whose class name is returned.
		SurfaceView v = console();
		Host.tap(v, v.getWidth() / 2, v.getHeight() - 3);
		assertTrue(((TrofeiConsole) v.getContext()).isFinishing());
		return Host.nextIntent().getComponent().getClassName();
	}

	private static int centre(View v, int resid) {
		// The drawable's middle pixel, decoded at the drawable's own size, serves as that badge's
		// colour sample.
		Bitmap b = BitmapFactory.decodeResource(v.getResources(), resid);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}
}
