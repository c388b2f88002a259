/*
 * STAND-IN for the game's online backend (the citadel's server: daily challenge and top
 * users ranking). It is not the real service and does not rebuild it: a plain local HTTP
 * server (JDK com.sun.net.httpserver, JSON through org.json) that holds users and
 * challenges in memory, only so that the app's online code can run against this machine.
 *
 * Protocol, relative to http://localhost:8077/ :
 *   GET  challenge             -> {"id","validada","risolta","risorse","posizioni","rotazioni"}
 *   POST challenge/risolta?id=N -> {"risolta": ms, "primo": true when this call set it}
 *   POST challenge/nuova       -> a new active challenge when the active one was solved
 *                                 24 h ago or more; answers as GET challenge
 *   PUT  users/<udid>          <- {"nick","topazio1","zaffiro2","rubino3","smeraldo4","diamante5"}
 *   GET  users                 -> array of the stored players
 *
 * Start: main([port]), or BrokenWorldServer.start(port) ... stop() from a test.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BrokenWorldServer {

	public static final int PORTA=8077;
	public static final long GIORNO=24L*60*60*1000;
	// tiles of the four boards: 2x2, 3x2, 3x3, 4x3
	private static final int[] TESSERE={4,6,9,12};
	private static final String[] GEMME={"topazio1","zaffiro2","rubino3","smeraldo4","diamante5"};

	private static class Sfida{
		int id;
		long validada;
		long risolta;
		String risorse;
		int[][] posizioni=new int[TESSERE.length][];
		int[][] rotazioni=new int[TESSERE.length][];
	}

	private final HttpServer http;
	private final Random rnd=new Random();
	private final Map<Integer,Sfida> sfide=new LinkedHashMap<Integer,Sfida>();
	private final Map<String,JSONObject> utenti=new LinkedHashMap<String,JSONObject>();
	private Sfida attiva;

	private BrokenWorldServer(int porta) throws IOException{
		attiva=nuovaSfida(1);
		http=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),porta),0);
		http.createContext("/",new HttpHandler(){
			public void handle(HttpExchange ex) throws IOException{
				gestisci(ex);
			}
		});
	}

	public static BrokenWorldServer start(int porta) throws IOException{
		BrokenWorldServer server=new BrokenWorldServer(porta);
		server.http.start();
		return server;
	}

	public void stop(){
		http.stop(0);
	}

	/** Test hook: sets the risolta (ms) of the active challenge, e.g. to make it 24 h old. */
	public synchronized void setRisoltaAttiva(long risolta){
		attiva.risolta=risolta;
	}

	public static void main(String[] args) throws IOException{
		int porta=args.length>0? Integer.parseInt(args[0]):PORTA;
		start(porta);
		System.out.println("BrokenWorldServer (stand-in) listening on http://localhost:"+porta+"/");
	}

	private Sfida nuovaSfida(int id){
		Sfida s=new Sfida();
		s.id=id;
		s.validada=System.currentTimeMillis();
		s.risolta=0;
		List<Integer> codici=mescola(16);
		StringBuilder risorse=new StringBuilder("00");
		for (int i=0;i<4;i++)
			risorse.append(String.format("%02d",codici.get(i)));
		s.risorse=risorse.toString();
		for (int b=0;b<TESSERE.length;b++){
			int n=TESSERE[b];
			boolean risolto;
			do{
				List<Integer> pos=mescola(n);
				s.posizioni[b]=new int[n];
				s.rotazioni[b]=new int[n];
				risolto=true;
				for (int i=0;i<n;i++){
					s.posizioni[b][i]=pos.get(i);
					s.rotazioni[b][i]=rnd.nextInt(4)*90;
					if (s.posizioni[b][i]!=i || s.rotazioni[b][i]!=0)
						risolto=false;
				}
			} while (risolto);
		}
		sfide.put(id,s);
		return s;
	}

	private List<Integer> mescola(int n){
		List<Integer> l=new ArrayList<Integer>();
		for (int i=0;i<n;i++)
			l.add(i);
		Collections.shuffle(l,rnd);
		return l;
	}

	private JSONObject json(Sfida s) throws JSONException{
		JSONArray posizioni=new JSONArray();
		JSONArray rotazioni=new JSONArray();
		for (int b=0;b<TESSERE.length;b++){
			JSONArray p=new JSONArray();
			JSONArray r=new JSONArray();
			for (int i=0;i<TESSERE[b];i++){
				p.put(s.posizioni[b][i]);
				r.put(s.rotazioni[b][i]);
			}
			posizioni.put(p);
			rotazioni.put(r);
		}
		JSONObject o=new JSONObject();
		o.put("id",s.id);
		o.put("validada",s.validada);
		o.put("risolta",s.risolta);
		o.put("risorse",s.risorse);
		o.put("posizioni",posizioni);
		o.put("rotazioni",rotazioni);
		return o;
	}

	private synchronized String risposta(String metodo,String percorso,String query,String corpo) throws JSONException{
		if (metodo.equals("GET") && percorso.equals("challenge"))
			return json(attiva).toString();

		if (metodo.equals("POST") && percorso.equals("challenge/risolta")){
			int id=-1;
			if (query!=null && query.startsWith("id="))
				id=Integer.parseInt(query.substring(3));
			Sfida s=sfide.get(id);
			if (s==null)
				return null;
			boolean primo=s.risolta==0;
			if (primo)
				s.risolta=System.currentTimeMillis();
			JSONObject o=new JSONObject();
			o.put("risolta",s.risolta);
			o.put("primo",primo);
			return o.toString();
		}

		if (metodo.equals("POST") && percorso.equals("challenge/nuova")){
			if (attiva.risolta!=0 && System.currentTimeMillis()-attiva.risolta>=GIORNO)
				attiva=nuovaSfida(attiva.id+1);
			return json(attiva).toString();
		}

		if (metodo.equals("PUT") && percorso.startsWith("users/") && percorso.length()>6){
			JSONObject dati=new JSONObject(corpo);
			JSONObject utente=new JSONObject();
			utente.put("nick",dati.getString("nick"));
			for (String gemma:GEMME)
				utente.put(gemma,dati.getInt(gemma));
			utenti.put(percorso.substring(6),utente);
			return utente.toString();
		}

		if (metodo.equals("GET") && percorso.equals("users"))
			return new JSONArray(utenti.values()).toString();

		return null;
	}

	private void gestisci(HttpExchange ex) throws IOException{
		int codice=200;
		String testo;
		try{
			String percorso=ex.getRequestURI().getPath().replaceAll("^/+|/+$","");
			String corpo=new String(ex.getRequestBody().readAllBytes(),"UTF-8");
			testo=risposta(ex.getRequestMethod(),percorso,ex.getRequestURI().getQuery(),corpo);
			if (testo==null){
				codice=404;
				testo="{\"errore\":\"not found\"}";
			}
		} catch (JSONException e){
			codice=400;
			testo="{\"errore\":\"bad request\"}";
		} catch (NumberFormatException e){
			codice=400;
			testo="{\"errore\":\"bad request\"}";
		}
		byte[] b=testo.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type","application/json; charset=utf-8");
		ex.sendResponseHeaders(codice,b.length);
		OutputStream out=ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
