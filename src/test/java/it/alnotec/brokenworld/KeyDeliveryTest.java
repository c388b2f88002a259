package it.alnotec.brokenworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ConsegnaChiave, started as MainGame.win starts it once the next level is unlocked. */
@RunWith(RobolectricTestRunner.class)
public class KeyDeliveryTest {

	@Test
	public void levelSixSwapsTheKeyAndAwardsADrop() throws Exception {
		ConsegnaChiave a = deliver(6);
		Host.idle(1000);
		assertTrue(shows(a.view, R.drawable.chiave5, true));
		Host.surface(a.view, a.view.getWidth(), a.view.getHeight()); // the surface is made again
		Host.idle(1350);
		assertTrue("the first fade was cancelled", shows(a.view, R.drawable.chiave5, true));
		Host.idle(3000);
		assertTrue(shows(a.view, R.drawable.chiave6, true));
		assertFalse(a.isFinishing());
		Host.idle(4000);
		assertTrue(a.isFinishing());
		assertEquals("a new player had no drop", 1, BrokenWorld.user.getTothelptokens());
	}

	@Test
	public void levelFourRevealsTheCompleteKeyWithoutADrop() throws Exception {
		ConsegnaChiave a = deliver(4);
		Host.idle(1000);
		assertTrue(shows(a.view, R.drawable.chiave3, true));
		Host.idle(5000);
		assertTrue(shows(a.view, R.drawable.chiave4c, true));
		assertFalse(a.isFinishing());
		Host.idle(1500);
		assertTrue(a.isFinishing());
		assertEquals(0, BrokenWorld.user.getTothelptokens());
	}

	/** Level 3 tells of the ampoule, level 5 of the bigger boards; both wait for a tap to close. */
	@Test
	public void levelsThreeAndFiveShowTheirMessageUntilATap() throws Exception {
		int[][] cases = { { 3, R.drawable.tiler1 }, { 5, R.drawable.tiler7 } };
		for (int[] c : cases) {
			ConsegnaChiave a = deliver(c[0]);
			SurfaceView v = a.view;
			Host.idle(1000);
			Host.tap(v, v.getWidth() / 2, v.getHeight() / 2);
			assertFalse("a tap during the animation is ignored", a.isFinishing());
			Host.idle(8000);
			assertTrue("level " + c[0], shows(v, c[1], false));
			assertFalse(a.isFinishing());
			Host.tap(v, v.getWidth() / 2, v.getHeight() / 2);
			assertTrue(a.isFinishing());
		}
	}

	/** The game started, level n unlocked as MainGame.win does, then ConsegnaChiave on a surface. */
	private static ConsegnaChiave deliver(int level) throws Exception {
		Host.launch();
		Host.nextIntent();
		BrokenWorld.user.setMaxunlockedMondoLevel(RuntimeEnvironment.getApplication(), level);
		ConsegnaChiave a = Host.start(new Intent(RuntimeEnvironment.getApplication(), ConsegnaChiave.class));
		SurfaceView v = (SurfaceView) Host.content(a);
		// The level's own view had set the screen size before the win.
		GameManager.screenwidth = v.getWidth();
		GameManager.screenheight = v.getHeight();
		Host.surface(v, v.getWidth(), v.getHeight());
		return a;
	}

	/** Whether a frame of v shows the drawable's opaque pixels, centred or standing on the bottom. */
	static boolean shows(SurfaceView v, int resid, boolean centred) {
		Bitmap f = Host.frame(v, v.getWidth(), v.getHeight());
		Bitmap d = BitmapFactory.decodeResource(v.getResources(), resid);
		int left = (f.getWidth() - d.getWidth()) / 2;
		int top = centred ? (f.getHeight() - d.getHeight()) / 2 : f.getHeight() - d.getHeight();
		for (int y = 0; y < d.getHeight(); y += 3)
			for (int x = 0; x < d.getWidth(); x += 3) {
				int p = d.getPixel(x, y), q = f.getPixel(left + x, top + y);
				if ((p >>> 24) == 255)
					for (int s = 0; s < 24; s += 8)
						if (Math.abs(((p >> s) & 255) - ((q >> s) & 255)) > 8)
							return false;
			}
		return true;
	}
}
