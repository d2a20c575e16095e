/*
 * Checks in the background whether a server session, given by its id as the first argument, is
 * still valid. It returns true only when the login-verifica.php reply has a non-zero "logado". On
 * a failed check it starts a LoginHelper with the stored credentials but still returns false.
 */
package br.com.ixderel.receitas;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificaLogin extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "VERIFICALOGIN";
	private Context context;

	public VerificaLogin(Context context) {
		this.context = context;
	}

	private void ProcessaLogin(final Context context, final Usuario usuario) {
		LoginHelper loginHelper = new LoginHelper(context, usuario, 'V');

		loginHelper.execute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean result = false;

		VerificaInternet vnet = new VerificaInternet(this.context);

		// With no argument or no connection, false is returned and no request is made.
		if ((params.length > 0) && (vnet.estaConectado())) {
			String id_sessao = params[0];
			Json json = new Json(this.context);
			Uri.Builder uriBuilder;
			String url = "";

			try {
				url = this.context.getString(R.string.url_api)
						+ "login-verifica.php" + "?" + "id_sessao=" + id_sessao;

				uriBuilder = Uri.parse(url).buildUpon();

				Log.i(TAG, "pega pagina " + uriBuilder.build().toString());

				json.pegarJson(uriBuilder.build().toString());

				JSONObject jsonObject = json.retornaJsonObject();

				if (jsonObject != null && jsonObject.getInt("logado") != 0) {
					result = true;
				} else {
					// tenta renovar o login
					UsuarioDao dao = new UsuarioDao(this.context);
					Usuario usuario = dao.getDados();
					// Renewal needs a stored login plus either a non-empty password or a non-empty
					// idfb; otherwise nothing is attempted.
					if ((usuario != null) && (usuario.login != null)
							&& (!usuario.login.equals(""))
							&& (((usuario.senha != null) && (!usuario.senha
									.equals("")))
									|| ((usuario.idfb != null) && (!usuario.idfb
											.equals(""))))) {
						ProcessaLogin(this.context, usuario);
					}
				}
			} catch (JSONException e) {
				// A reply without an integer "logado" ends here with false and no renewal attempt.
				Log.e(TAG, "Erro: " + e.getMessage());
			}
		}

		return result;
	}

}
