package it.alnotec.brokenworld;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The one HTTP exchange with the game server (baas) shared by User, Challenge and Classifica. The
 * server's base address is the string resource baasurl. Callers run it off the UI thread.
 */
public class Baas {

	private static final int TIMEOUT = 5000;

	/**
	 * Sends corpo (JSON, or null for none) with the given method to baasurl + percorso and
	 * returns the answer's body. Any answer other than 2xx throws, like a failed connection.
	 */
	public static String scambio(Context context, String metodo, String percorso, String corpo) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.baasurl) + percorso).openConnection();
		try
		{
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(metodo);
			if (!metodo.equals("GET"))
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream os = conn.getOutputStream();
				os.write((corpo == null ? "" : corpo).getBytes("UTF-8"));
				os.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code);
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder risposta = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
				risposta.append(line);
			br.close();
			return risposta.toString();
		}
		finally
		{
			conn.disconnect();
		}
	}
}
