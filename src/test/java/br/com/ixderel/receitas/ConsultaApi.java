package br.com.ixderel.receitas;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/** Asks the API stand-in directly over HTTP, to see what it now answers. */
final class ConsultaApi {
	/**
	 * The server BaseTeste starts before every test class.
	 */
	static final String URL_API = "http://localhost:8089/";

	private ConsultaApi() {}

	/** POST of a form (already encoded) to an endpoint; the answer as a JSON object. */
	static JSONObject post(String endpoint, String corpo) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(URL_API + endpoint).openConnection();
		// Sending a body makes this connection a POST.
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(corpo.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter reads the whole answer as one token; an empty answer throws.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** A new session of an account, through login.php. */
	static String entra(String login, String senha) throws Exception {
		// Login and password go out as given: callers must encode them.
		return post("login.php", "login=" + login + "&senha=" + senha).getString("id_sessao");
	}

	/** What login-verifica.php says of a session. */
	static boolean logado(String sessao) throws Exception {
		// A null session counts as logged out, with no request.
		return sessao != null && post("login-verifica.php", "id_sessao=" + sessao).getInt("logado") == 1;
	}
}
