/*
 * Exercises the online citadel against a BrokenWorldServer that is started on
 * BrokenWorldServer.PORTA before each test and stopped after it; the app reaches it through
 * Baas.scambio. Tests seed the preferences, launch through Host and tap the challenge views by
 * mask pixel. They then wait with await while the app's threads move each view's steptiler through
 * the values named below. The get and put helpers speak to the same server, to seed players or to
 * check what the app uploaded.
 */
package it.alnotec.brokenworld;

import static it.alnotec.brokenworld.Host.launch;
import static it.alnotec.brokenworld.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import it.alnotec.brokenworld.tokens.Tile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import server.BrokenWorldServer;

/**
 * The online citadel against the server stand-in: entry and registration (InsertUtente), the
 * challenge map, a challenge board's win and its trophy, the top users, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CitadelTest {

	// MappaChallengeView.steptiler
	private static final int MAP_ERROR = -1, MAP_EXPIRED = 1, MAP_EXPIRING = 2, MAP_UNSOLVED = 3, MAP_INFO = 5, MAP_BYE = 7;
	// ConsegnaTrofeoChallengeView.steptiler
	private static final int TROPHY_BOTH_KO = -3, TROPHY_UPLOADED = 2;

	/**
	 * Null once a test has stopped the server for good, which stopServer checks.
	 */
	private BrokenWorldServer server;

	@Before
	public void startServer() throws Exception {
		server = BrokenWorldServer.start(BrokenWorldServer.PORTA);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	@Test
	public void allLevelsDoneOpenTheCitadelAndANickRegisters() throws Exception {
		prefs().edit().putInt("MAXUNLOCKEDLEVEL", 12).putInt("PRESENTAZIONETILERMOSTRATA", -1).putBoolean("votato", true).commit();
		launch();
		Mappa mappa = Host.next();
		SurfaceView map = (SurfaceView) Host.content(mappa);
		Host.surface(map, map.getWidth(), map.getHeight());
		tapMask(map, 53, 15); // porta3: the key offer
		Host.tap(map, map.getWidth() - 3, map.getHeight() - 3); // its ok: clickportale
		InsertUtente insert = Host.next();
		// The offer ended on the registration screen: the map has finished, and the user counts as
		// enrolled without a nick.
		assertTrue(mappa.isFinishing() && BrokenWorld.user.isIscrittoSenzaNick());
		EditText nick = (EditText) insert.findViewById(R.id.editnick);
		Button ok = (Button) insert.findViewById(R.id.buttonok);

		// An empty nick only raises a toast and starts nothing.
		ok.performClick();
		assertEquals(insert.getString(R.string.insertutentenickvuoto), ShadowToast.getTextOfLatestToast());
		assertNull(Host.nextIntent());

		// With the server down, the attempt ends in the connection-error toast, with the button
		// enabled again and the screen kept.
		server.stop();
		nick.setText("anna");
		ok.performClick();
		await(() -> insert.getString(R.string.sfidaerroreconnessione).equals(ShadowToast.getTextOfLatestToast()) && ok.isEnabled());
		assertFalse(insert.isFinishing());

		// A server runs on the same port again. The retry registers, closes the screen and opens
		// the challenge map, and the server now lists one user with the typed nick.
		server = BrokenWorldServer.start(BrokenWorldServer.PORTA);
		ok.performClick();
		await(insert::isFinishing);
		assertEquals(MappaChallenge.class.getName(), Host.nextIntent().getComponent().getClassName());
		JSONArray users = get("users", JSONArray.class);
		assertEquals(1, users.length());
		assertEquals("anna", users.getJSONObject(0).getString("nick"));
	}

	@Test
	public void challengeMapShowsChallengeOneAndStartsOnlyTheCurrentBoard() throws Exception {
		MappaChallengeView map = challengeMap("anna");
		await(() -> map.steptiler == MAP_UNSOLVED);
		// The sun's bubble reads the challenge label with number 1, and that id is stored.
		assertEquals(map.getContext().getString(R.string.challenge) + " 1", map.msgsulsole1 + " " + map.msgsulsole2);
		assertEquals(1, prefs().getLong("CHALLENGE_ID", 0));

		tapMask(map, 53, 95); // any tap closes the bubble
		assertEquals(MAP_BYE, map.steptiler);
		tapMask(map, 85, 162); // 3x2: locked until the 2x2 is solved
		assertEquals(MAP_INFO, map.steptiler);
		assertNull(Host.nextIntent());
		tapMask(map, 53, 95);
		tapMask(map, 21, 162); // 2x2: the current board
		// The 2x2 board starts the game at level 0 in challenge mode, with singleplayer false.
		Intent game = Host.nextIntent();
		assertEquals(MainGame.class.getName(), game.getComponent().getClassName());
		assertEquals(0, game.getIntExtra("level", -1));
		assertFalse(game.getBooleanExtra("singleplayer", true));
	}

	@Test
	public void winning4x3MarksRisoltaAndGivesTheDiamondToTheFirstSolverOnly() throws Exception {
		MappaChallengeView map = challengeMap("anna");
		await(() -> map.steptiler == MAP_UNSOLVED);
		// Boards 0-2 solved; the 4x3 one clockwise turn of tile 11 (bottom right, clear of the icons) from solved.
		SharedPreferences.Editor e = prefs().edit();
		for (int b = 0; b < 3; b++) e.putBoolean("CHALLENGE_RISOLTO_" + b, true);
		// Tile 11 at 270 is one clockwise quarter turn from 0 (270 + 90 = 360), so a single tap
		// solves the board.
		for (int i = 0; i < 12; i++) e.putInt("TILECHALLENGE_3_" + i + "position", i).putInt("TILECHALLENGE_3_" + i + "rotation", i == 11 ? 270 : 0);
		e.commit();
		// The challenge re-reads the solved flags and tiles just written.
		BrokenWorld.challenge.loadsaved(map.getContext());
		tapMask(map, 53, 95);
		tapMask(map, 21, 52); // 4x3
		Intent intent = Host.nextIntent();
		assertEquals(3, intent.getIntExtra("level", -1));
		MainGame game = Host.start(intent);
		MainGameView board = game.maingameview;
		int w = board.getWidth(), h = board.getHeight();
		Host.surface(board, w, h);
		assertEquals(12, GameManager.NUMTILES);
		// Each round draws a frame and taps tile 11 only while it rests at 270 and is not turning,
		// so the board gets exactly one turn. The tap lands 2.5 tile widths and 3.5 tile heights
		// from the board's corner, the centre of column 2, row 3: slot 11 on three columns. The
		// loop ends when the won game finishes.
		await(() -> {
			Host.frame(board, w, h);
			if (GameManager.tiles[11].getRotation() == 270 && GameManager.tiles[11].getRotating() == Tile.NOROT)
				Host.tap(board, GameManager.TOPX + GameManager.WIDTHTILE * 5 / 2, GameManager.TOPY + GameManager.HEIGHTTILE * 7 / 2);
			return game.isFinishing();
		});
		// The drawing thread is stopped before the win's results are read.
		destroySurface(board);
		assertEquals(1, BrokenWorld.user.getSmeraldo4());

		// The trophy screen started by the won game shows the emerald trophy and gives one drop,
		// then uploads. As the first solver, the player gets the diamond, and the server marks the
		// challenge risolta.
		ConsegnaTrofeoChallengeView trophy = trophy(Host.nextIntent());
		assertTrue(trophy.trofeovinto.sameAs(GameManager.getResizedBitmap(trophy.getResources(), R.drawable.trofeosmeraldo4)));
		assertEquals(1, BrokenWorld.user.getTothelptokens());
		await(() -> trophy.steptiler == TROPHY_UPLOADED);
		assertTrue(trophy.diamantericevuto);
		assertEquals(1, BrokenWorld.user.getDiamante5());
		assertTrue(get("challenge", JSONObject.class).getLong("risolta") > 0);

		// A second player, on another device, solves the same 4x3 afterwards.
		prefs().edit().clear().commit();
		// With both preference files cleared, the next registration reaches the server as a second
		// user, as the final count of two shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().clear().commit();
		MappaChallengeView map2 = challengeMap("bruno");
		// Already solved by the first player, the challenge shows as expiring.
		await(() -> map2.steptiler == MAP_EXPIRING);
		// One emerald and every board solved, loaded into the user and the challenge, where the
		// trophy screen will read them.
		e = prefs().edit().putLong("SMERALDO4", 1);
		for (int b = 0; b < Challenge.NUMBOARDS; b++) e.putBoolean("CHALLENGE_RISOLTO_" + b, true);
		e.commit();
		BrokenWorld.user.load(map2.getContext());
		BrokenWorld.challenge.loadsaved(map2.getContext());
		ConsegnaTrofeoChallengeView trophy2 = trophy(new Intent(map2.getContext(), ConsegnaTrofeoChallenge.class));
		await(() -> trophy2.steptiler == TROPHY_UPLOADED);
		// The second solver uploads the emerald but gets no diamond.
		assertFalse(trophy2.diamantericevuto);
		assertEquals(0, BrokenWorld.user.getDiamante5());

		JSONArray users = get("users", JSONArray.class);
		assertEquals(2, users.length());
		for (int i = 0; i < 2; i++) {
			JSONObject u = users.getJSONObject(i);
			assertEquals(1, u.getInt("smeraldo4"));
			assertEquals(u.getString("nick").equals("anna") ? 1 : 0, u.getInt("diamante5"));
		}
	}

	@Test
	public void aSmallerBoardsTrophyGivesItsGemAndADropButLeavesTheChallengeOpen() throws Exception {
		// With boards 0 and 1 solved and one sapphire, the trophy screen shows the sapphire trophy
		// and gives a drop.
		prefs().edit().putBoolean("CHALLENGE_RISOLTO_0", true).putBoolean("CHALLENGE_RISOLTO_1", true).putLong("ZAFFIRO2", 1).commit();
		registered("anna");
		launch();
		ConsegnaTrofeoChallengeView trophy = trophy(new Intent(RuntimeEnvironment.getApplication(), ConsegnaTrofeoChallenge.class));
		assertTrue(trophy.trofeovinto.sameAs(GameManager.getResizedBitmap(trophy.getResources(), R.drawable.trofeozaffiro2)));
		assertEquals(1, BrokenWorld.user.getTothelptokens());
		Host.idle(1000);
		// Recreating the surface must neither hand out the drop again nor continue the fade begun
		// before; the fade's alpha is 0 after 1.2 s.
		destroySurface(trophy); // the player leaves and comes back before the fade
		Host.surface(trophy, trophy.getWidth(), trophy.getHeight());
		assertEquals("no second drop", 1, BrokenWorld.user.getTothelptokens());
		Host.idle(1200);
		assertEquals("the first fade was cancelled", 0, trophy.paintalphatrofeovinto.getAlpha());
		await(() -> trophy.steptiler == TROPHY_UPLOADED);
		assertFalse(trophy.diamantericevuto);
		// risolta stays 0, so a smaller board leaves the challenge open, while the server still
		// records the sapphire.
		assertEquals(0, get("challenge", JSONObject.class).getLong("risolta"));
		assertEquals(1, get("users", JSONArray.class).getJSONObject(0).getInt("zaffiro2"));
	}

	@Test
	public void withNoChallengeStoredInsideTheRefreshWindowTheMapStillOpens() throws Exception {
		MappaChallengeView map = challengeMap("anna");
		await(() -> map.steptiler == MAP_UNSOLVED); // fetched: the next ten minutes need no fetch
		// Without a stored id and inside the refresh window, the reopened map still reaches
		// MAP_BYE, its locked background dropping below full alpha.
		prefs().edit().remove("CHALLENGE_ID").commit();
		MappaChallengeView again = (MappaChallengeView) Host.content(Host.start(new Intent(map.getContext(), MappaChallenge.class)));
		Host.surface(again, again.getWidth(), again.getHeight());
		await(() -> again.steptiler == MAP_BYE && again.paintalphasfondobloccato.getAlpha() < 255);
	}

	@Test
	public void aChallengeSolvedADayAgoIsReplacedByTheNextShownExpired() throws Exception {
		MappaChallengeView map = challengeMap("anna");
		await(() -> map.steptiler == MAP_UNSOLVED);
		// The server's active challenge is marked solved one GIORNO back. The second sun tap asks
		// again, and the map shows challenge 2 expired, stores id 2 and returns to board 0.
		server.setRisoltaAttiva(System.currentTimeMillis() - BrokenWorldServer.GIORNO);
		tapMask(map, 53, 95);
		tapMask(map, 53, 95); // the sun asks the server again
		await(() -> map.steptiler == MAP_EXPIRED);
		assertEquals("2", map.msgsulsole2);
		assertEquals(2, prefs().getLong("CHALLENGE_ID", 0));
		assertEquals(0, BrokenWorld.challenge.getCurrentChallengeLevel());
	}

	@Test
	public void topUsersListsTheServersUsersHighestCaratsFirst() throws Exception {
		// In carats, from the order asserted below: one topaz is 1, two sapphires 6, two emeralds
		// 20 and one diamond 15.
		put("u1", "uno", 1, 0, 0, 0, 0);
		put("u2", "due", 0, 0, 0, 0, 1);
		put("u3", "tre", 0, 0, 0, 2, 0);
		put("u4", "quattro", 0, 2, 0, 0, 0);
		TopUsersView top = topUsers("anna");
		await(() -> top.steptiler != 0);
		Host.frame(top, top.getWidth(), top.getHeight());
		assertEquals(TopUsersView.TILER_OK, top.steptiler);
		StringBuilder order = new StringBuilder();
		for (User u : top.classifica.utenti) order.append(u.getNick()).append(u.getTotcarati()).append(' ');
		assertEquals("tre20 due15 quattro6 uno1 ", order.toString());

		// On 480 by 240, the drawing runs on a daemon thread joined for at most 20 s, so a font
		// fitting that never ended fails the test instead of hanging it.
		Host.surface(top, 480, 240); // a short landscape screen: no room left for the rows
		await(() -> top.steptiler == TopUsersView.TILER_OK);
		Thread draw = new Thread(() -> Host.frame(top, 480, 240));
		draw.setDaemon(true);
		draw.start();
		draw.join(20000);
		assertFalse("the font fitting ends", draw.isAlive());
	}

	@Test
	public void withTheServerDownMapTrophyAndTopUsersShowConnectionErrors() throws Exception {
		server.stop();
		// Set to null so that stopServer skips it.
		server = null;
		MappaChallengeView map = challengeMap("anna");
		await(() -> map.steptiler == MAP_ERROR);
		tapMask(map, 53, 95);
		// With no challenge stored, even the 2x2 board is locked and starts nothing.
		tapMask(map, 21, 162); // 2x2, with no challenge stored: locked
		assertEquals(MAP_INFO, map.steptiler);
		assertNull(Host.nextIntent());

		SharedPreferences.Editor e = prefs().edit();
		for (int b = 0; b < Challenge.NUMBOARDS; b++) e.putBoolean("CHALLENGE_RISOLTO_" + b, true);
		e.commit();
		BrokenWorld.challenge.loadsaved(map.getContext());
		// With every board solved and no server, the trophy screen ends at TROPHY_BOTH_KO and
		// grants no diamond.
		ConsegnaTrofeoChallengeView trophy = trophy(new Intent(map.getContext(), ConsegnaTrofeoChallenge.class));
		await(() -> trophy.steptiler == TROPHY_BOTH_KO);
		assertEquals(0, BrokenWorld.user.getDiamante5());

		TopUsersView top = topUsers("anna");
		await(() -> top.steptiler == TopUsersView.TILER_ERROR);
	}

	/** A player who has the citadel key and a nick, past the map's tutorial and rating question. */
	private static void registered(String nick) {
		prefs().edit().putInt("MAXUNLOCKEDLEVEL", 12).putBoolean("CHIAVE", true).putString("NICK", nick)
				.putInt("PRESENTAZIONETILERMOSTRATA", -1).putBoolean("votato", true).commit();
	}

	/** The registered player's start: BrokenWorld, Mappa, then the challenge map on its surface. */
	private static MappaChallengeView challengeMap(String nick) throws Exception {
		// The view's ten-minute refresh throttle is static: a new test starts as a new process would.
		Field f = MappaChallengeView.class.getDeclaredField("timestamplastupdatefrombaas");
		f.setAccessible(true);
		// The field is static, so it is set with a null receiver; resetting it to 0 makes the
		// first open fetch.
		f.setLong(null, 0);
		registered(nick);
		launch();
		// The first screen after the launch is Mappa, which then starts the challenge map.
		Host.next();
		MappaChallengeView map = (MappaChallengeView) Host.content(Host.next());
		Host.surface(map, map.getWidth(), map.getHeight());
		return map;
	}

	private static ConsegnaTrofeoChallengeView trophy(Intent intent) throws Exception {
		ConsegnaTrofeoChallengeView v = (ConsegnaTrofeoChallengeView) Host.content(Host.start(intent));
		Host.surface(v, v.getWidth(), v.getHeight());
		return v;
	}

	private static TopUsersView topUsers(String nick) throws Exception {
		registered(nick);
		launch();
		// Drops the screen the launch queued, so the next intent left is the one the test starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		TopUsersView v = (TopUsersView) Host.content(Host.start(new Intent(RuntimeEnvironment.getApplication(), TopUsers.class)));
		Host.surface(v, v.getWidth(), v.getHeight());
		return v;
	}

	/** A tap on the centre of a mask pixel (108x192 mask scaled to the view). */
	private static void tapMask(View v, float mx, float my) {
		// The +0.5 aims at the pixel's centre: mask pixel 53 on a 1080-wide view gives x = 53.5 /
		// 108 * 1080 = 535.
		Host.tap(v, (mx + 0.5f) / 108 * v.getWidth(), (my + 0.5f) / 192 * v.getHeight());
	}

	private static void destroySurface(SurfaceView v) {
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
		// Calls every surfaceDestroyed callback, which stops the view's drawing thread.
		for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceDestroyed(h);
	}

	/** Runs the main looper until the app's threads have brought the condition about (at most 30 s). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Host.idle runs the work posted to the main looper, and the short sleep leaves the app's
		// own threads time to run; the check fails after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Host.idle(50);
			Thread.sleep(10);
		}
	}

	private static <T> T get(String path, Class<T> type) throws Exception {
		// The reply string goes to the String constructor of JSONArray or JSONObject, whichever
		// type is asked for.
		return type.getConstructor(String.class).newInstance(Baas.scambio(RuntimeEnvironment.getApplication(), "GET", path, null));
	}

	private static void put(String udid, String nick, int topazio, int zaffiro, int rubino, int smeraldo, int diamante) throws Exception {
		// A player record keyed by the udid in its path, with the gem fields that Classifica
		// reads.
		JSONObject u = new JSONObject().put("nick", nick).put("topazio1", topazio).put("zaffiro2", zaffiro)
				.put("rubino3", rubino).put("smeraldo4", smeraldo).put("diamante5", diamante);
		Baas.scambio(RuntimeEnvironment.getApplication(), "PUT", "users/" + udid, u.toString());
	}
}
