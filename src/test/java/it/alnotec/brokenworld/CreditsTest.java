/*
 * Taps the Credits screen by mask pixel through StartMapTest.tapMask: four rows that open web
 * links, a mail region and a rating region. After each resume, shown lets the screen lay out and
 * gives its view a new surface. The test then checks the intent started, the toasts shown, or the
 * rating dialog and its saved answer.
 */
package it.alnotec.brokenworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The credits screen's regions. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

	/** The credits' view of this resume, its surface made. */
	private static SurfaceView shown(Credits c) {
		Host.idle(100); // laid out
		SurfaceView v = (SurfaceView) Host.content(c);
		Host.surface(v, v.getWidth(), v.getHeight());
		return v;
	}

	@Test
	public void regionsOpenTheLinksAndTheMailComposer() throws Exception {
		StartMapTest.launch();
		ActivityController<Credits> c = Robolectric.buildActivity(Credits.class).setup();
		String[] urls = { "http://author.example", "http://artist.example/portfolio", "http://studio.example",
				"http://studio.example/app-disclaimer/" };
		// Mask rows of the four links, top to bottom, in the order of urls.
		int[] rows = { 34, 66, 98, 130 };
		for (int i = 0; i < urls.length; i++) {
			SurfaceView v = shown(c.get());
			StartMapTest.tapMask(v, 53, rows[i]);
			Intent link = Host.nextIntent();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(urls[i], link.getDataString());
			// A second region tapped before the screen resumes starts nothing.
			StartMapTest.tapMask(v, 53, rows[(i + 1) % 4]);
			assertNull(Host.nextIntent()); // one region acts until the screen resumes
			c.pause().resume(); // back from the browser
		}
		// The mail region lies on the same mask row as the rating region at 76.
		StartMapTest.tapMask(shown(c.get()), 30, 165);
		Intent mail = Host.nextIntent();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertArrayEquals(new String[] { c.get().getString(R.string.mailindirizzo) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void aLinkNoAppOpensWarnsOnceAndTheOtherLinksStillWork() throws Exception {
		StartMapTest.launch();
		// Robolectric now fails any started activity that nothing resolves, so no app can open a
		// link.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing opens a link
		SurfaceView v = shown(Host.start(new Intent(RuntimeEnvironment.getApplication(), Credits.class)));
		// The centre of mask pixel 53, 34, the first link, computed as tapMask computes it.
		float x = 53.5f / 108 * v.getWidth(), y = 34.5f / 192 * v.getHeight();
		long t = SystemClock.uptimeMillis();
		// A press with a one-pixel move before release still counts as one tap and must warn once.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + 1, y, 0));
		assertEquals("one tap, one warning", 1, ShadowToast.shownToastCount());
		// The second link warns too, so one failure leaves the other links working.
		StartMapTest.tapMask(v, 53, 66);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void voteOpensTheStoreAndTheMapAsksNoMore() throws Exception {
		StartMapTest.launch();
		Credits c = Host.start(new Intent(RuntimeEnvironment.getApplication(), Credits.class));
		SurfaceView v = shown(c);
		StartMapTest.tapMask(v, 76, 165);
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		asked.cancel(); // back, or a touch outside
		Host.idle(100);
		StartMapTest.tapMask(v, 76, 165); // asked again
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The cancelled question comes back as a new dialog.
		assertNotSame(asked, d);
		assertEquals(c.getString(R.string.votatitle), shadowOf(d).getTitle().toString());
		// The positive answer saves votato and opens this app's store page.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		assertTrue(Host.prefs().getBoolean("votato", false));
		assertEquals("market://details?id=it.alnotec.brokenworld", Host.nextIntent().getDataString());

		// The first start is set 49 hours back. After the relaunch, the latest dialog is still the
		// one already answered, so votato keeps the map from asking again.
		Host.prefs().edit().putLong("firststartmillis", System.currentTimeMillis() - 49 * 3600L * 1000L).commit();
		StartMapTest.launch();
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog()); // no new rating question
	}
}
