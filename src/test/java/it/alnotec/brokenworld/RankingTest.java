/*
 * Covers the player's own Ranking screen and the row adapter used for ranking lists. The first two
 * tests set or omit preference keys for the nickname and gem counts, start Ranking after the
 * launcher has loaded the player, and read back its text views, row visibility and carat total.
 * The last child of the nickname's column acts as the crown that finishes Ranking and opens
 * TopUsers. The adapter test builds two RowRanking rows and checks that getView binds each count
 * to its labelled field.
 */
package it.alnotec.brokenworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's own gems and carats (Ranking), and the rows of a ranking list (RowRankingAdapter). */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {

	/**
	 * Serves both for the default preferences and as the context of the Ranking intent.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void rankingShowsOwnGemsAndCaratsAndItsCrownOpensTopUsers() throws Exception {
		// No RUBINO3 key is written, so the ruby row below is expected to be hidden while the four
		// stored gems show.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NICK", "ann")
				.putLong("TOPAZIO1", 1).putLong("ZAFFIRO2", 2).putLong("SMERALDO4", 1).putLong("DIAMANTE5", 1).commit();
		Activity a = ranking();
		assertEquals("ann", text(a, R.id.nick));
		// Each label is the string resource followed directly by the count, with no separator, for
		// example the topaz label followed by 1.
		assertEquals(a.getString(R.string.topazio1medals) + 1, text(a, R.id.topazio1medals));
		assertEquals(a.getString(R.string.zaffiro2medals) + 2, text(a, R.id.zaffiro2medals));
		assertEquals(a.getString(R.string.smeraldo4medals) + 1, text(a, R.id.smeraldo4medals));
		assertEquals(a.getString(R.string.diamante5medals) + 1, text(a, R.id.diamante5medals));
		assertEquals(View.GONE, a.findViewById(R.id.llrubino3).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.lldiamante5).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.nessuntrofeo).getVisibility());
		// 1*1 topaz + 3*2 sapphires + 10*1 emerald + 15*1 diamond
		assertEquals(32, BrokenWorld.user.getTotcarati());
		// The carat text is the label, then the total, then a space, then the kt unit string.
		assertEquals(a.getString(R.string.carativinti) + 32 + " " + a.getString(R.string.kt), text(a, R.id.carati));

		// The crown is found by position as the nickname column's last child, so reordering that
		// layout breaks this lookup.
		ViewGroup column = (ViewGroup) a.findViewById(R.id.nick).getParent();
		column.getChildAt(column.getChildCount() - 1).performClick();
		assertTrue(a.isFinishing());
		assertEquals(TopUsers.class.getName(), Host.nextIntent().getComponent().getClassName());
	}

	@Test
	public void rankingWithoutGemsSaysSo() throws Exception {
		Activity a = ranking();
		// With no NICK stored, the screen falls back to this placeholder text.
		assertEquals("Me...", text(a, R.id.nick));
		assertEquals(a.getString(R.string.nessuntrofeo), text(a, R.id.nessuntrofeo));
		assertEquals(View.VISIBLE, a.findViewById(R.id.nessuntrofeo).getVisibility());
		// With no gems at all, the carat line is hidden along with all five gem rows.
		assertEquals(View.GONE, a.findViewById(R.id.carati).getVisibility());
		for (int id : new int[] { R.id.lldiamante5, R.id.llsmeraldo4, R.id.llrubino3, R.id.llzaffiro2, R.id.lltopazio1 })
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
	}

	@Test
	public void rowRankingAdapterBindsEachRowToItsLayout() throws Exception {
		Activity a = ranking();
		// The arguments run emeralds, rubies, sapphires, topazes, so bob's row holds 5, 6, 7 and 8
		// in that order.
		RowRanking first = row("ann", 1, 2, 3, 4), second = row("bob", 5, 6, 7, 8);
		ListView list = new ListView(a);
		RowRankingAdapter adapter = new RowRankingAdapter(a, Arrays.asList(first, second));
		list.setAdapter(adapter);
		// Passing a null convertView makes the adapter build a fresh row for the second item.
		View v = adapter.getView(1, null, list);
		assertEquals("bob", text(v, R.id.nick));
		assertEquals(a.getString(R.string.smeraldo4medals) + 5, text(v, R.id.smeraldo4medals));
		assertEquals(a.getString(R.string.rubino3medals) + 6, text(v, R.id.rubino3medals));
		assertEquals(a.getString(R.string.zaffiro2medals) + 7, text(v, R.id.zaffiro2medals));
		assertEquals(a.getString(R.string.topazio1medals) + 8, text(v, R.id.topazio1medals));
		// Position 0 must bind the first list element, which confirms the index mapping in both
		// directions.
		assertEquals("ann", text(adapter.getView(0, null, list), R.id.nick));
	}

	/** The game started by its launcher (which loads the player), then the Ranking screen. */
	private Activity ranking() throws Exception {
		// The map intent the launcher started is consumed here, so a later nextIntent sees only
		// what Ranking itself starts.
		Host.launch();
		Host.nextIntent();
		return Host.start(new Intent(app, Ranking.class));
	}

	/**
	 * Sets four gem counts and leaves the diamond count unset.
	 */
	private static RowRanking row(String nick, long smeraldi, long rubini, long zaffiri, long topazi) {
		RowRanking r = new RowRanking();
		r.setNick(nick);
		r.setSmeraldo4medals(smeraldi);
		r.setRubino3medals(rubini);
		r.setZaffiro2medals(zaffiri);
		r.setTopazio1medals(topazi);
		return r;
	}

	/**
	 * Reads a TextView of the activity's layout; the overload below reads one inside an adapter
	 * row.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
