package it.alnotec.brokenworld.tokens;

import android.content.Context;

import it.alnotec.brokenworld.Baas;
import it.alnotec.brokenworld.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's ranking: every registered player's nick and gems, in the server's order.
 */
public class Classifica
{
	public List<User> utenti = new ArrayList<User>();

	/**
	 * Replaces utenti with the server's players. False when the exchange fails.
	 */
	public boolean download(Context context)
	{
		try
		{
			JSONArray users = new JSONArray(Baas.scambio(context, "GET", "users", null));
			List<User> lista = new ArrayList<User>();
			for (int i = 0; i < users.length(); i++)
			{
				JSONObject u = users.getJSONObject(i);
				lista.add(new User(u.optString("nick", ""), u.optLong("topazio1"), u.optLong("zaffiro2"),
						u.optLong("rubino3"), u.optLong("smeraldo4"), u.optLong("diamante5")));
			}
			utenti = lista;
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
