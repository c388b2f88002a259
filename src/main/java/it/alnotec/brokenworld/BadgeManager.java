/*
 * Keeps each badge's progress in memory, reads it from and writes it to the default
 * SharedPreferences, and records which badges have just reached 100. Call load before reading
 * progress, since the constructor starts every badge from whatever Badge's constructor sets, and
 * call save to keep changes. addPercent and setPercent are the only paths that fill the just-won
 * list, and the screen showing it empties it afterwards.
 */
package it.alnotec.brokenworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.alnotec.brokenworld.tokens.Badge;

import java.util.ArrayList;

/**
 * The 16 trophies and their progress in percent, kept in the default SharedPreferences. 0-3: the
 * levels completed on the map (3, 6, 7 and 8), 4-6: each kind of help (1 corners, 2 one tile's
 * place, 3 all tiles), 7: drops bought, 8: undo, 9: turns, 10: moves, 11-13: games paused, 14:
 * one hour played, 15: five hours played. A badge that reaches 100 joins the just-won list, which
 * MostraNuoviBadge shows and empties.
 */
public class BadgeManager
{
	public static final int TOTBADGES = 16;
	/**
	 * Each badge's progress is stored under BADGETAG + id + "percent", e.g. "BADGE_5percent".
	 */
	private static final String BADGETAG = "BADGE_";
	private static final String JUSTWONTAG = "BADGEJUSTWON";

	/**
	 * These three tables are indexed by badge id and must each hold TOTBADGES entries, because the
	 * constructor reads index i of all three.
	 */
	private static final int[] RESIDS = { R.drawable.badge0, R.drawable.badge1, R.drawable.badge2, R.drawable.badge3,
		R.drawable.badge4, R.drawable.badge5, R.drawable.badge6, R.drawable.badge7,
		R.drawable.badge8, R.drawable.badge9, R.drawable.badge10, R.drawable.badge11,
		R.drawable.badge12, R.drawable.badge13, R.drawable.badge14, R.drawable.badge15 };
	private static final int[] TITLERESIDS = { R.string.badgetitle0, R.string.badgetitle1, R.string.badgetitle2, R.string.badgetitle3,
		R.string.badgetitle4, R.string.badgetitle5, R.string.badgetitle6, R.string.badgetitle7,
		R.string.badgetitle8, R.string.badgetitle9, R.string.badgetitle10, R.string.badgetitle11,
		R.string.badgetitle12, R.string.badgetitle13, R.string.badgetitle14, R.string.badgetitle15 };
	private static final int[] DESCRESIDS = { R.string.badgedesc0, R.string.badgedesc1, R.string.badgedesc2, R.string.badgedesc3,
		R.string.badgedesc4, R.string.badgedesc5, R.string.badgedesc6, R.string.badgedesc7,
		R.string.badgedesc8, R.string.badgedesc9, R.string.badgedesc10, R.string.badgedesc11,
		R.string.badgedesc12, R.string.badgedesc13, R.string.badgedesc14, R.string.badgedesc15 };

	private Badge[] badges;
	private ArrayList<Integer> justwon;

	public BadgeManager()
	{
		badges = new Badge[TOTBADGES];
		for (int i = 0; i < TOTBADGES; i++)
			badges[i] = new Badge(RESIDS[i], TITLERESIDS[i], DESCRESIDS[i]);
		justwon = new ArrayList<Integer>();
	}

	public void load(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (int i = 0; i < TOTBADGES; i++)
			badges[i].setPercent(prefs.getFloat(BADGETAG + i + "percent", 0));
		justwon.clear();
		// The just-won list is stored as comma-joined ids, e.g. "3,7".
		String list = prefs.getString(JUSTWONTAG, "");
		// An empty string is skipped, because splitting it would give one empty part that
		// Integer.valueOf would reject.
		if (list.length() > 0)
			for (String id : list.split(","))
				justwon.add(Integer.valueOf(id));
	}

	public void save(Context context)
	{
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (int i = 0; i < TOTBADGES; i++)
			e.putFloat(BADGETAG + i + "percent", badges[i].getPercent());
		String list = "";
		for (int i = 0; i < justwon.size(); i++)
			list += (i > 0 ? "," : "") + justwon.get(i);
		e.putString(JUSTWONTAG, list);
		e.commit();
	}

	public void addPercent(int id, float percent)
	{
		// For example, 90 + 15 gives 105, which setPercent clamps to 100, and the badge becomes
		// just won.
		setPercent(id, badges[id].getPercent() + percent);
	}

	public void setPercent(int id, float percent)
	{
		// Testing before the update means a badge joins justwon only on the call that lifts it
		// from below 100 to 100.
		boolean won = badges[id].getPercent() >= 100;
		badges[id].setPercent(Math.min(percent, 100));
		if (!won && badges[id].getPercent() >= 100)
			justwon.add(id);
	}

	public int gettotjustwon()
	{
		return justwon.size();
	}

	public ArrayList<Integer> getJustWonList()
	{
		// This returns the list itself, so any change the caller makes shows up here.
		return justwon;
	}

	public void emptyJustWonList()
	{
		justwon.clear();
	}

	public Badge getBadge(int id)
	{
		return badges[id];
	}

	/**
	 * All 16 badges, the won ones first, each group in id order.
	 */
	public ArrayList<Badge> sortBadges()
	{
		// The two passes keep id order within the won group and within the unwon group.
		ArrayList<Badge> sorted = new ArrayList<Badge>();
		for (int i = 0; i < TOTBADGES; i++)
			if (badges[i].getPercent() >= 100)
				sorted.add(badges[i]);
		for (int i = 0; i < TOTBADGES; i++)
			if (badges[i].getPercent() < 100)
				sorted.add(badges[i]);
		return sorted;
	}
}
