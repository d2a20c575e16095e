/*
 * Checks that Json yields null, not the earlier body, after an unreachable server or an HTTP
 * error, for both GET and POST. It also checks that a reply that is not JSON fails only when it is
 * parsed.
 */
package br.com.ixderel.funcoes;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.receitas.BaseTeste;

public class JsonTest extends BaseTeste {
	private static final String API = "http://localhost:8089/";

	@Test
	public void servidorForaOuComErroHttpDaNulo() throws Exception {
		Json json = new Json(RuntimeEnvironment.getApplication());
		json.pegarJson("http://localhost:1/destaque.php");
		assertNull(json.retornaJsonObject());

		// A good reply first, so the null after the failing request shows the old body was
		// dropped.
		json.pegarJson(API + "destaque.php");
		json.pegarJson(API + "nao-existe.php");
		assertNull(json.retornaJsonObject());
		assertNull(json.retornaJsonArray("receita"));

		json.pegarJson(API + "destaque.php");
		json.pegarJson(API + "nao-existe.php", "id=1");
		assertNull(json.retornaJsonObject());
	}

	@Test
	public void respostaQueNaoEJsonLancaJSONException() {
		Json json = new Json(RuntimeEnvironment.getApplication());
		json.pegarJson(API + "imagem/receita-1.png");
		try {
			json.retornaJsonObject();
			fail("uma imagem não é JSON");
		} catch (JSONException esperada) {
		}
	}
}
