/*
 * Runs both purchase offers through to the app's purchase error: the citadel key on the map and
 * help drops inside level 3. It then checks that nothing was granted: no key, no drops, no next
 * screen, and badge 7 not won.
 */
package it.alnotec.brokenworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Both purchases go through the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {

	/** The app's own purchase error is on screen. */
	private static void assertBuyError() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		String msg = shadowOf(d).getMessage().toString();
		// The message starts with the general purchase error and also contains the purchase
		// failure text.
		assertTrue(msg, msg.startsWith(d.getContext().getString(R.string.buyerror)));
		assertTrue(msg, msg.contains(d.getContext().getString(R.string.buypurchaseerror)));
	}

	@Test
	public void citadelKeyOfferEndsInTheBillingError() throws Exception {
		MappaView v = StartMapTest.openMap();
		StartMapTest.tapMask(v, 53, 15); // the golden door: the key offer
		Host.tap(v, v.getWidth() - 5, v.getHeight() - 5); // yes
		assertBuyError();
		// The key stays unset after the failed purchase.
		assertFalse(Host.prefs().getBoolean("CHIAVE", false));
		assertNull(Host.nextIntent()); // no InsertUtente
	}

	@Test
	public void helpDropsOfferEndsInTheBillingError() throws Exception {
		Host.prefs().edit().putInt("MAXUNLOCKEDLEVEL", 4).commit();
		StartMapTest.launch();
		MainGame g = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainGame.class)
				.putExtra("level", 3).putExtra("singleplayer", true));
		MainGameView v = (MainGameView) g.findViewById(R.id.MainGameView);
		Host.surface(v, v.getWidth(), v.getHeight());
		// The teardown sits in finally, so the view's drawing thread is stopped even when an
		// assertion fails.
		try {
			Host.tap(v, 50, 50); // the ampoule, with no drops: the buy offer
			Host.tap(v, v.getWidth() - 5, v.getHeight() - 5); // yes
			assertBuyError();
			assertEquals(0, BrokenWorld.user.getTothelptokens());
			// Neither the user's count nor the stored HELPTOKENS has moved from 0.
			assertEquals(0, Host.prefs().getLong("HELPTOKENS", 0));
			// The failed purchase does not complete badge 7.
			assertTrue(GameManager.badgemanager.getBadge(7).getPercent() < 100);
		} finally {
			ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceDestroyed(h); // stops the drawing thread
		}
	}
}
