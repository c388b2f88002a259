package it.alnotec.brokenworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.alnotec.brokenworld.tokens.Level;

import java.net.URLEncoder;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONObject;

/**
 * The player, with the progress kept in the default SharedPreferences, and also one row of the
 * server's ranking (nick and gems only). A missing key reads as 0, false or "".
 */
public class User
{
	private static final String MAXUNLOCKEDLEVEL = "MAXUNLOCKEDLEVEL";
	private static final String CURRENTLEVEL = "CURRENTLEVEL";
	private static final String ONCECOMPLETED = "ONCECOMPLETED_";
	private static final String PORTALEAPERTO = "PORTALEAPERTO_";
	private static final String CHIAVE = "CHIAVE";
	private static final String NICK = "NICK";
	private static final String HELPTOKENS = "HELPTOKENS";
	private static final String TOPAZIO1 = "TOPAZIO1";
	private static final String ZAFFIRO2 = "ZAFFIRO2";
	private static final String RUBINO3 = "RUBINO3";
	private static final String SMERALDO4 = "SMERALDO4";
	private static final String DIAMANTE5 = "DIAMANTE5";

	/**
	 * Drops in one bought ampoule: enough to fill the ampoule icon, five helps of cost 3.
	 */
	public static final long GOCCEPERACQUISTO = 15;

	/**
	 * True while a last-help snapshot of the level in play is stored, so undo has something to
	 * restore.
	 */
	public boolean undosaved = false;

	private int maxunlockedmondolevel;
	private int mondocurrentlevel;
	private boolean[] portaleaperto = new boolean[2];
	private boolean chiave;
	private String nick = "";
	private long tothelptokens;
	private long topazio1, zaffiro2, rubino3, smeraldo4, diamante5;

	public User()
	{
	}

	/**
	 * A ranking row as the server sends it.
	 */
	public User(String nick, long topazio1, long zaffiro2, long rubino3, long smeraldo4, long diamante5)
	{
		this.nick = nick;
		this.topazio1 = topazio1;
		this.zaffiro2 = zaffiro2;
		this.rubino3 = rubino3;
		this.smeraldo4 = smeraldo4;
		this.diamante5 = diamante5;
	}

	public void load(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		maxunlockedmondolevel = prefs.getInt(MAXUNLOCKEDLEVEL, 0);
		mondocurrentlevel = prefs.getInt(CURRENTLEVEL, 0);
		portaleaperto[0] = prefs.getBoolean(PORTALEAPERTO + 0, false);
		portaleaperto[1] = prefs.getBoolean(PORTALEAPERTO + 1, false);
		chiave = prefs.getBoolean(CHIAVE, false);
		nick = prefs.getString(NICK, "");
		tothelptokens = prefs.getLong(HELPTOKENS, 0);
		topazio1 = prefs.getLong(TOPAZIO1, 0);
		zaffiro2 = prefs.getLong(ZAFFIRO2, 0);
		rubino3 = prefs.getLong(RUBINO3, 0);
		smeraldo4 = prefs.getLong(SMERALDO4, 0);
		diamante5 = prefs.getLong(DIAMANTE5, 0);
	}

	private static SharedPreferences.Editor editor(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	public int getMaxunlockedMondoLevel()
	{
		return maxunlockedmondolevel;
	}

	public void setMaxunlockedMondoLevel(Context context, int level)
	{
		maxunlockedmondolevel = level;
		editor(context).putInt(MAXUNLOCKEDLEVEL, level).commit();
	}

	public int getMondoCurrentlevel()
	{
		return mondocurrentlevel;
	}

	public boolean isoncecompletedMondolevel(Context context, int level)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ONCECOMPLETED + level, false);
	}

	public boolean isPortaleaperto(int portale)
	{
		return portaleaperto[portale];
	}

	public void setPortaleaperto(Context context, int portale)
	{
		portaleaperto[portale] = true;
		editor(context).putBoolean(PORTALEAPERTO + portale, true).commit();
	}

	public void setChiave(Context context, boolean chiave)
	{
		this.chiave = chiave;
		editor(context).putBoolean(CHIAVE, chiave).commit();
	}

	public String getNick()
	{
		return nick;
	}

	public void setNick(Context context, String nick)
	{
		this.nick = nick;
		editor(context).putString(NICK, nick).commit();
	}

	/**
	 * Registered: the citadel key and a nick.
	 */
	public boolean isIscritto()
	{
		return chiave && nick.length() > 0;
	}

	public boolean isIscrittoSenzaNick()
	{
		return chiave && nick.length() == 0;
	}

	public long getTothelptokens()
	{
		return tothelptokens;
	}

	/**
	 * Help n costs n drops, so this is how many helps of that kind the drops still pay for.
	 */
	public long getTothelp(int n)
	{
		return tothelptokens / n;
	}

	private void settothelptokens(Context context, long tokens)
	{
		tothelptokens = tokens;
		editor(context).putLong(HELPTOKENS, tokens).commit();
	}

	public void windrop(Context context)
	{
		settothelptokens(context, tothelptokens + 1);
	}

	public void boughthelptokens(Context context)
	{
		settothelptokens(context, tothelptokens + GOCCEPERACQUISTO);
	}

	/**
	 * Spends the n drops of help n and stores the tiles as they are now, help flags included, as
	 * the state that undo goes back to.
	 */
	public void useanhelp(Context context, int n, boolean singleplayer, int level)
	{
		tothelptokens -= n;
		SharedPreferences.Editor editor = editor(context);
		editor.putLong(HELPTOKENS, tothelptokens);
		for (int i = 0; i < GameManager.NUMTILES; i++)
		{
			if (singleplayer)
				GameManager.tiles[i].saveSinglePlayerLastHelp(editor);
			else
				GameManager.tiles[i].saveChallengeLastHelp(editor, level);
		}
		editor.commit();
		undosaved = true;
		GameManager.loadampolla(context.getResources());
	}

	public void loadSinglePlayerLastHelp(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (int i = 0; i < GameManager.NUMTILES; i++)
			GameManager.tiles[i].loadSinglePlayerLastHelp(prefs);
	}

	public void loadChallengeLastHelp(Context context, int level)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (int i = 0; i < GameManager.NUMTILES; i++)
			GameManager.tiles[i].loadChallengeLastHelp(prefs, level);
	}

	/**
	 * Builds the level, lays its tiles out as the level file says, then puts the saved game of
	 * that level over them.
	 */
	public void initSinglePlayerLevel(Context context, int width, int height, int level)
	{
		GameManager.initialized = false;
		mondocurrentlevel = level;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt(CURRENTLEVEL, level).commit();

		GameManager.initSinglePlayerLevelResources(context.getResources(), width, height, level);
		Level l = GameManager.levels.get(level);
		for (int i = 0; i < GameManager.NUMTILES; i++)
		{
			GameManager.tiles[i].setPosition(l.positions.get(i));
			GameManager.tiles[i].setRotation(l.rotations.get(i));
			GameManager.tiles[i].loadSinglePlayerStatus(prefs);
		}
		undosaved = prefs.contains("HELPSINGLE_" + level + "_0position");
		GameManager.initialized = true;
	}

	/**
	 * Board level (0 2x2, 1 3x2, 2 3x3, 3 4x3) of the current challenge, laid out from the
	 * challenge's data, then the saved game of that board over it.
	 */
	public void initCurrentChallenge(Context context, int width, int height, int level)
	{
		GameManager.initialized = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Challenge challenge = BrokenWorld.challenge;

		GameManager.initChallengeResources(context.getResources(), width, height, level, challenge.getRisorse());
		for (int i = 0; i < GameManager.NUMTILES; i++)
		{
			GameManager.tiles[i].setPosition(challenge.getPosizioni(level)[i]);
			GameManager.tiles[i].setRotation(challenge.getRotazioni(level)[i]);
			GameManager.tiles[i].loadChallengeStatus(prefs, level);
		}
		undosaved = prefs.contains("HELPCHALLENGE_" + level + "_0position");
		GameManager.initialized = true;
	}

	/**
	 * won also marks the level as once completed.
	 */
	public void saveSinglePlayerStatus(Context context, boolean won)
	{
		if (!GameManager.initialized)
			return;
		SharedPreferences.Editor editor = editor(context);
		for (int i = 0; i < GameManager.NUMTILES; i++)
			GameManager.tiles[i].saveSinglePlayerStatus(editor, won);
		if (won)
		{
			editor.putBoolean(ONCECOMPLETED + mondocurrentlevel, true);
			undosaved = false;
		}
		editor.commit();
	}

	/**
	 * A won board is marked solved in the challenge and adds its gem: board 0 a topaz, 1 a
	 * sapphire, 2 a ruby, 3 an emerald.
	 */
	public void saveCurrentChallengeStatus(Context context, int level, boolean won)
	{
		if (!GameManager.initialized)
			return;
		SharedPreferences.Editor editor = editor(context);
		for (int i = 0; i < GameManager.NUMTILES; i++)
			GameManager.tiles[i].saveChallengeStatus(editor, level, won);
		if (won)
		{
			switch (level)
			{
				case GameManager.BOARD2X2: editor.putLong(TOPAZIO1, ++topazio1); break;
				case GameManager.BOARD3X2: editor.putLong(ZAFFIRO2, ++zaffiro2); break;
				case GameManager.BOARD3X3: editor.putLong(RUBINO3, ++rubino3); break;
				default: editor.putLong(SMERALDO4, ++smeraldo4); break;
			}
			undosaved = false;
		}
		editor.commit();
		if (won)
			BrokenWorld.challenge.setSolved(context, level);
	}

	/**
	 * The diamond of the first player to solve a challenge's 4x3 board.
	 */
	public void windiamante(Context context)
	{
		diamante5++;
		editor(context).putLong(DIAMANTE5, diamante5).commit();
	}

	public long getTopazio1()
	{
		return topazio1;
	}

	public long getZaffiro2()
	{
		return zaffiro2;
	}

	public long getRubino3()
	{
		return rubino3;
	}

	public long getSmeraldo4()
	{
		return smeraldo4;
	}

	public long getDiamante5()
	{
		return diamante5;
	}

	/**
	 * Carats weigh each gem: topaz 1, sapphire 3, ruby 6, emerald 10, diamond 15.
	 */
	public long getTotcarati()
	{
		return 1 * topazio1 + 3 * zaffiro2 + 6 * rubino3 + 10 * smeraldo4 + 15 * diamante5;
	}

	/**
	 * Sends nick and gems to the server under this device's id. True when the server took them.
	 */
	public boolean uploadtrofeibaas(Context context)
	{
		try
		{
			String udid = OpenUDID_manager.getOpenUDID();
			if (udid == null || udid.length() == 0)
				return false;
			JSONObject json = new JSONObject();
			json.put("nick", nick);
			json.put("topazio1", topazio1);
			json.put("zaffiro2", zaffiro2);
			json.put("rubino3", rubino3);
			json.put("smeraldo4", smeraldo4);
			json.put("diamante5", diamante5);
			Baas.scambio(context, "PUT", "users/" + URLEncoder.encode(udid, "UTF-8"), json.toString());
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
