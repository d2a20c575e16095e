/*
 * Fetches text over HTTP by GET, form POST or multipart upload, or reads it from a stream. It
 * keeps the text in json and parses it on request into a JSONObject or JSONArray. Each pegarJson
 * call replaces json, and a failed request sets it to null, so the retorna methods then return
 * null rather than throw. All network calls go through requisitar, which sends a POST only when a
 * body is given.
 */
package br.com.ixderel.funcoes;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente HTTP/JSON das telas: guarda o corpo da última resposta (null quando nada foi obtido) e o
 * devolve como objeto ou array.
 */
public class Json {
	private static final String TAG = "JSON";
	/**
	 * Multipart boundary, fixed once when the class loads.
	 */
	private static final String LIMITE = "----ixderel" + System.currentTimeMillis();

	/**
	 * Last body read, or null after a failed request; each retorna call parses it anew.
	 */
	private String json;

	public Json(Context context) {
	}

	public Json(Context context, String json) {
		this.json = json;
	}

	/** GET */
	public void pegarJson(String url) {
		json = requisitar(url, null, null);
	}

	/** POST do formulário já codificado em params. */
	public void pegarJson(String url, String params) {
		// params must already be URL-encoded; a null params throws NullPointerException before any
		// request is made.
		json = requisitar(url, "application/x-www-form-urlencoded; charset=UTF-8", params.getBytes(Charset.forName("UTF-8")));
	}

	/** POST multipart com os dados (id, tipo) e o arquivo. */
	public void pegarJson(String url, String[] dados, String caminhoArquivo) {
		try {
			ByteArrayOutputStream corpo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(corpo);
			String[] nomes = {"id", "tipo"};
			// dados[i] is sent as field nomes[i]; entries beyond the two names are dropped.
			for (int i = 0; i < dados.length && i < nomes.length; i++) {
				out.write(("--" + LIMITE + "\r\nContent-Disposition: form-data; name=\"" + nomes[i] + "\"\r\n\r\n"
						+ dados[i] + "\r\n").getBytes("UTF-8"));
			}
			File arquivo = new File(caminhoArquivo);
			// The file part always declares image/jpeg, whatever the file holds.
			out.write(("--" + LIMITE + "\r\nContent-Disposition: form-data; name=\"foto\"; filename=\"" + arquivo.getName()
					+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(arquivo);
			Utils.CopyStream(in, out);
			in.close();
			out.write(("\r\n--" + LIMITE + "--\r\n").getBytes("UTF-8"));
			json = requisitar(url, "multipart/form-data; boundary=" + LIMITE, corpo.toByteArray());
		} catch (IOException e) {
			Log.e(TAG, "Erro ao enviar o arquivo: " + e.getMessage());
			json = null;
		}
	}

	/** Lê um arquivo (raw, assets). */
	public void pegarJson(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Utils.CopyStream(in, out);
		in.close();
		// Malformed JSON only shows later, as a JSONException from the retorna methods.
		json = out.toString("UTF-8");
	}

	/** Envia os dados que vão na própria url. */
	public void enviarJson(String url) {
		pegarJson(url);
	}

	public JSONObject retornaJsonObject() throws JSONException {
		return json == null ? null : new JSONObject(json);
	}

	public JSONArray retornaJsonArray() throws JSONException {
		return json == null ? null : new JSONArray(json);
	}

	public JSONArray retornaJsonArray(String chave) throws JSONException {
		// Throws JSONException when the key is missing or does not hold an array.
		return json == null ? null : retornaJsonObject().getJSONArray(chave);
	}

	public JSONArray retornaJsonArray(String chave, String subChave) throws JSONException {
		return json == null ? null : retornaJsonObject().getJSONObject(chave).getJSONArray(subChave);
	}

	private String requisitar(String url, String tipo, byte[] corpo) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (corpo != null) {
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", tipo);
				OutputStream out = con.getOutputStream();
				out.write(corpo);
				out.close();
			}
			// Any code but 200 counts as failure and yields null.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "[" + url + "] HTTP " + con.getResponseCode());
				return null;
			}
			// pegarJson(InputStream) fills json; the caller then stores the same value again.
			pegarJson(con.getInputStream());
			return json;
		} catch (IOException e) {
			Log.e(TAG, "[" + url + "] " + e.getMessage());
			return null;
		} finally {
			if (con != null) con.disconnect();
		}
	}
}
