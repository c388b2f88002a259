package it.alnotec.brokenworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The daily challenge: four boards (0 2x2, 1 3x2, 2 3x3, 3 4x3) cut from the images named in
 * risorse. The current challenge and its solved boards are kept in the default SharedPreferences.
 * idsfida, validada and risolta hold the last status read, from the server or from the stored
 * challenge; risolta is when the 4x3 board was first solved by anyone (ms), 0 while unsolved.
 */
public class Challenge
{
	private static final String ID = "CHALLENGE_ID";
	private static final String VALIDADA = "CHALLENGE_VALIDADA";
	private static final String RISOLTA = "CHALLENGE_RISOLTA";
	private static final String RISORSE = "CHALLENGE_RISORSE";
	private static final String POSIZIONI = "CHALLENGE_POSIZIONI_";
	private static final String ROTAZIONI = "CHALLENGE_ROTAZIONI_";
	private static final String RISOLTO = "CHALLENGE_RISOLTO_";

	public static final int NUMBOARDS = 4;
	/**
	 * A solved challenge stays active this long after its risolta.
	 */
	private static final long DURATARISOLTA = 1000L * 60 * 60 * 24;

	public long idsfida;
	public long validada;
	public long risolta;

	private Context context;

	// the stored current challenge
	private long currentid;
	private String risorse;
	private int[][] posizioni = new int[NUMBOARDS][];
	private int[][] rotazioni = new int[NUMBOARDS][];
	private boolean[] risolto = new boolean[NUMBOARDS];

	// the server's challenge as last read, stored by initNewChallengeFromBaas
	private String baasrisorse;
	private int[][] baasposizioni;
	private int[][] baasrotazioni;

	public Challenge(Context context)
	{
		this.context = context.getApplicationContext();
	}

	/**
	 * Reads the stored challenge; true when one is stored.
	 */
	public boolean loadsaved(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		currentid = prefs.getLong(ID, 0);
		idsfida = currentid;
		validada = prefs.getLong(VALIDADA, 0);
		risolta = prefs.getLong(RISOLTA, 0);
		risorse = prefs.getString(RISORSE, null);
		for (int b = 0; b < NUMBOARDS; b++)
		{
			posizioni[b] = fromString(prefs.getString(POSIZIONI + b, ""));
			rotazioni[b] = fromString(prefs.getString(ROTAZIONI + b, ""));
			risolto[b] = prefs.getBoolean(RISOLTO + b, false);
		}
		return currentid > 0;
	}

	/**
	 * 0 when no challenge is stored.
	 */
	public long getCurrentChallengeId()
	{
		return currentid;
	}

	/**
	 * The first unsolved board, 4 when all are solved, -1 while no challenge is stored.
	 */
	public int getCurrentChallengeLevel()
	{
		if (currentid == 0)
			return -1;
		int b = 0;
		while (b < NUMBOARDS && risolto[b])
			b++;
		return b;
	}

	public boolean isSolved2x2()
	{
		return risolto[GameManager.BOARD2X2];
	}

	public boolean isSolved3x2()
	{
		return risolto[GameManager.BOARD3X2];
	}

	public boolean isSolved3x3()
	{
		return risolto[GameManager.BOARD3X3];
	}

	public boolean isSolved4x3()
	{
		return risolto[GameManager.BOARD4X3];
	}

	void setSolved(Context context, int board)
	{
		risolto[board] = true;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(RISOLTO + board, true).commit();
	}

	String getRisorse()
	{
		return risorse;
	}

	int[] getPosizioni(int board)
	{
		return posizioni[board];
	}

	int[] getRotazioni(int board)
	{
		return rotazioni[board];
	}

	/**
	 * Reads id, validada and risolta of the server's active challenge. False when the exchange
	 * fails.
	 */
	public boolean downloadstatusactivechallengebaas()
	{
		try
		{
			leggisfida(Baas.scambio(context, "GET", "challenge", null));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * When the challenge read last was solved 24 h ago or more, the server is asked for the next
	 * one, which is read in its place. False only when that exchange fails.
	 */
	public boolean checkchangesfidascadutabaas()
	{
		if (risolta > 0 && System.currentTimeMillis() - risolta >= DURATARISOLTA)
		{
			try
			{
				leggisfida(Baas.scambio(context, "POST", "challenge/nuova", null));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the server's challenge read last as the current one, dropping the saved games,
	 * undo snapshots and solved marks of the old one.
	 */
	public boolean initNewChallengeFromBaas(SharedPreferences prefs)
	{
		if (baasrisorse == null)
			return false;
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : new ArrayList<String>(prefs.getAll().keySet()))
			if (key.startsWith("TILECHALLENGE_") || key.startsWith("HELPCHALLENGE_"))
				editor.remove(key);
		editor.putLong(ID, idsfida);
		editor.putLong(VALIDADA, validada);
		editor.putLong(RISOLTA, risolta);
		editor.putString(RISORSE, baasrisorse);
		for (int b = 0; b < NUMBOARDS; b++)
		{
			editor.putString(POSIZIONI + b, toString(baasposizioni[b]));
			editor.putString(ROTAZIONI + b, toString(baasrotazioni[b]));
			editor.remove(RISOLTO + b);
		}
		if (!editor.commit())
			return false;
		currentid = idsfida;
		risorse = baasrisorse;
		posizioni = baasposizioni;
		rotazioni = baasrotazioni;
		risolto = new boolean[NUMBOARDS];
		return true;
	}

	/**
	 * -1 when the server can't be reached. When the 4x3 board was solved here the server is told
	 * so: 1 when this call was the first to solve it (the player gains a diamond), 0 when the
	 * server already had it solved. 1 also when nothing was solved here and the server answers.
	 */
	public int checkandsetrisoltabaas(Context context)
	{
		try
		{
			if (!isSolved4x3())
				return downloadstatusactivechallengebaas() ? 1 : -1;
			JSONObject json = new JSONObject(Baas.scambio(context, "POST", "challenge/risolta?id=" + currentid, null));
			risolta = json.getLong("risolta");
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(RISOLTA, risolta).commit();
			if (json.getBoolean("primo"))
			{
				BrokenWorld.user.windiamante(context);
				return 1;
			}
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	private void leggisfida(String risposta) throws Exception
	{
		JSONObject json = new JSONObject(risposta);
		long id = json.getLong("id");
		long validadabaas = json.getLong("validada");
		long risoltabaas = json.getLong("risolta");
		String risorsebaas = json.getString("risorse");
		int[][] pos = fromJson(json.getJSONArray("posizioni"));
		int[][] rot = fromJson(json.getJSONArray("rotazioni"));
		idsfida = id;
		validada = validadabaas;
		risolta = risoltabaas;
		baasrisorse = risorsebaas;
		baasposizioni = pos;
		baasrotazioni = rot;
	}

	private static int[][] fromJson(JSONArray boards) throws Exception
	{
		int[][] valori = new int[NUMBOARDS][];
		for (int b = 0; b < NUMBOARDS; b++)
		{
			JSONArray board = boards.getJSONArray(b);
			valori[b] = new int[board.length()];
			for (int i = 0; i < board.length(); i++)
				valori[b][i] = board.getInt(i);
		}
		return valori;
	}

	private static String toString(int[] valori)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < valori.length; i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append(valori[i]);
		}
		return sb.toString();
	}

	private static int[] fromString(String valori)
	{
		if (valori.length() == 0)
			return new int[0];
		String[] parti = valori.split(",");
		int[] ret = new int[parti.length];
		for (int i = 0; i < parti.length; i++)
			ret[i] = Integer.parseInt(parti[i]);
		return ret;
	}
}
