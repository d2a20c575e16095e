/*
 * Downloads the body of a URL into a byte array with a GET that follows redirects. It gives up
 * after 15 s to connect or 30 s between reads, and disconnects even when reading fails.
 */
package br.com.ixderel.funcoes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Baixa imagens.
 */
public class Http {

	public byte[] ImagemViaGet(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		con.setInstanceFollowRedirects(true);
		try {
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.CopyStream(in, out);
			in.close();
			return out.toByteArray();
		} finally {
			con.disconnect();
		}
	}
}
