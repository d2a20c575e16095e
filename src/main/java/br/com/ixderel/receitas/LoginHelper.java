/*
 * Logs a user in to the recipe API on a background thread, either with a Facebook id plus email or
 * with login and password, then uses the returned session id to fetch the profile name and image.
 * doInBackground returns null on success and otherwise the text to show. onPostExecute turns that
 * text into an alert. On success it saves the user, writes session values to the "ixderel"
 * preferences and starts a second task that binds the device's push registration id to the
 * session. The tipo field decides whether a progress dialog is shown and whether the hosting
 * activity is finished after a successful login.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import br.com.ixderel.funcoes.Json;
import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper extends AsyncTask<Void, Void, String> {
	public static String TAG = "LOGINHELPER";
	private Context context;
	private Usuario usuario;
	private UsuarioDao usrDao;
	private char tipo; // Auto (A): Não possui a caixa de progresso
	// Manual (M): possui a caixa de progresso (padrão)
	CookProgressDialog pd;
	/**
	 * Profile image from perfil.php, written to the "img" preference; stays null when the profile
	 * call fails.
	 */
	private String imgUsuario;

	/**
	 * Defaults to manual mode and, unlike the three-argument form, does not copy login into a
	 * missing email.
	 */
	public LoginHelper(Context context, Usuario usuario) {
		super();
		this.context = context;

		this.usrDao = new UsuarioDao(this.context);
		this.usuario = usuario;
		tipo = 'M';

	}

	public LoginHelper(Context context, Usuario usuario, char tipo) {
		super();
		this.context = context;

		this.usrDao = new UsuarioDao(this.context);
		this.usuario = usuario;
		this.tipo = tipo;
		// Copying login into email lets a user with idfb and only a login still take the Facebook
		// path, which needs both idfb and email.
		if (this.usuario.email == null && this.usuario.login != null)
			this.usuario.email = this.usuario.login;
	}

	@Override
	public void onPreExecute() {
		if (this.tipo == 'M') {
			if (this.context.getApplicationContext() != null) {
				pd = new CookProgressDialog(this.context);
				pd.mostra();
			}
		}
	}

	@Override
	protected String doInBackground(Void... Params) {
		Json json = new Json(this.context);
		// Starts as an empty object, not null, so when no request is made or parsing throws before
		// the first assignment, the outcome step sees neither id_sessao nor erro and keeps the
		// message already set or reports the generic error.
		JSONObject retornoLogin = new JSONObject();
		String msg = null, url = null, paramsGet = null;
		Log.i(TAG, "usuario.idfb: " + usuario.idfb + "/ usuario.email: "
				+ usuario.email);
		// The Facebook path needs both idfb and email; idfb without email gets the message below,
		// and no idfb falls to password login.
		if (usuario.idfb != null && usuario.email != null) {
			if (usuario.login == null)
				usuario.login = usuario.email;
			url = this.context.getString(R.string.url_api)
					+ "login-facebook.php";
			paramsGet = "id=" + usuario.idfb + "&email=" + Uri.encode(usuario.email);
			Uri.Builder uri = Uri.parse(url).buildUpon();
			Log.i(TAG, "URL: " + uri.build().toString() + "?" + paramsGet);
			json.pegarJson(uri.build().toString(), paramsGet);
			try {
				retornoLogin = json.retornaJsonObject();
				// Only the "nenhuma conta encontrada" error triggers the account-creating call;
				// any other erro text is kept and shown by the outcome step.
				if (retornoLogin != null && retornoLogin.has("erro")) {
					String msgErro = retornoLogin.getString("erro");
					if (msgErro.equals("nenhuma conta encontrada")) {
						url = this.context.getString(R.string.url_api)
								+ "login-facebook-novo.php";
						// The new-account reply replaces retornoLogin, so if it carries id_sessao
						// the flow goes straight on to the profile request.
						paramsGet = "id=" + usuario.idfb + "&email="
								+ Uri.encode(usuario.email) + "&gender="
								+ usuario.gender + "&birthday="
								+ usuario.dtNascimento + "&verified="
								+ usuario.verified + "&first_name="
								+ Uri.encode(usuario.nome) + "&last_name="
								+ Uri.encode(usuario.sobrenome);
						uri = Uri.parse(url).buildUpon();
						Log.i(TAG,
								"URL: " + uri.build().toString() + "?"
										+ paramsGet);
						json.pegarJson(uri.build().toString(), paramsGet);
						try {
							retornoLogin = json.retornaJsonObject();
						} catch (JSONException e) {
							Log.e(TAG, "Erro ao efetuar o login via Facebook: " + Arrays.toString(e.getStackTrace()));
						}
					}
				} else {
					Log.e(TAG, "Erro ao efetuar login via Facebook. retornoLogin null");
				}
			} catch (JSONException e) {
				Log.e(TAG, "Erro ao efetuar o login via Facebook: " + Arrays.toString(e.getStackTrace()));
			}
		} else { // Login normal
			if (usuario.idfb != null && usuario.email == null) {
				// Trace: with no request made, retornoLogin is still the empty object, so the
				// outcome step reaches its last branch and keeps this text because msg is not
				// null.
				msg = "Não foi possível efetuar o login por Facebook. Informações insuficientes.";
			} else {
				String login = usuario.login, senha = usuario.senha;
				url = this.context.getString(R.string.url_api) + "login.php";
				paramsGet = "login=" + Uri.encode(login) + "&senha=" + Uri.encode(senha);
				Uri.Builder uri = Uri.parse(url).buildUpon();
				// A senha não é registrada no log
				Log.i(TAG, "URL: " + uri.build().toString() + "?login=" + login);
				json.pegarJson(uri.build().toString(), paramsGet);
				try {
					retornoLogin = json.retornaJsonObject();
				} catch (JSONException e) {
					Log.e(TAG, "Erro ao efetuar login: " + Arrays.toString(e.getStackTrace()));
				}
			}
		}

		// Decides the result from the last reply: id_sessao means success and msg stays null, a
		// null reply means a connection problem, an erro key supplies the message, anything else
		// is an unknown error.
		try {

			if (retornoLogin != null && retornoLogin.has("id_sessao")) {
				// The session id is stored on usuario here, and onPostExecute checks it before
				// saving.
				usuario.id_sessao = retornoLogin.getString("id_sessao");
				url = this.context.getString(R.string.url_api)
						+ "perfil.php";
				paramsGet = "id_sessao=" + usuario.id_sessao;
				Uri.Builder uri = Uri.parse(url).buildUpon();
				Log.i(TAG, "URL: " + uri.build().toString() + "?"
						+ paramsGet);
				json.pegarJson(uri.build().toString(), paramsGet);
				try {
					JSONObject retornoPerfil = json.retornaJsonObject();
					// getString throws when a key is absent, so a profile missing "img" still sets
					// nome but leaves imgUsuario null. No reply at all leaves both as they were.
					if (retornoPerfil != null) {
						usuario.nome = retornoPerfil.getString("nome");
						this.imgUsuario = retornoPerfil.getString("img");
					}
				} catch (JSONException e) {
					Log.e(TAG, "Erro ao obter dados de perfil: " + Arrays.toString(e.getStackTrace()));
				}
			} else if (retornoLogin == null) {
				if (msg == null) {
					msg = "Não foi possível efetuar o login. Verifique sua conexão com a internet.";
				}
				Log.i(TAG, "ERRO ao obter dados: " + msg);
			} else if (retornoLogin.has("erro")) {
				// The server's error text is shown to the user as is.
				msg = retornoLogin.getString("erro");
				Log.i(TAG, "ERRO ao obter dados: " + msg);
			} else {
				if (msg == null) {
					msg = "Ocorreu um erro desconhecido. Tente novamente";
				}
				Log.i(TAG, "ERRO ao obter dados: " + msg);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Erro ao obter os dados do perfil: " + Arrays.toString(e.getStackTrace()));
		}
		// A null return is what onPostExecute reads as success.
		return msg;
	}

	@Override
	public void onPostExecute(String msg) {
		// In both modes the activity finishes when this alert is closed; the cast below assumes
		// context is an Activity.
		if (msg != null) {
			AlertDialog.Builder Dlg = new AlertDialog.Builder(this.context);
			Dlg.setTitle("Aviso");
			Dlg.setMessage(msg);
			Dlg.setNeutralButton("Fechar",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							if (pd != null)
								pd.fechar();

							Activity act = (Activity) context;
							if (act != null) {
								act.finish();
							}
						}
					});
			Dlg.show();
		} else {
			// Saving happens only when the login set a session id; otherwise a null message leads
			// only to closing the progress dialog.
			if (usuario.id_sessao != null) {
				if (usrDao.salvaUsuario(usuario)) {
					SharedPreferences prefs = this.context
							.getApplicationContext().getSharedPreferences(
									"ixderel", Context.MODE_PRIVATE);
					SharedPreferences.Editor salvaPrefs = prefs.edit();

					// The stored login is the email when it is non-empty, otherwise the login
					// field.
					String nomeUsuario = "";
					if (!(usuario.email == null || usuario.email.equals(""))) {
						nomeUsuario = usuario.email;
					} else {
						nomeUsuario = usuario.login;
					}
					salvaPrefs.putString("id_sessao", usuario.id_sessao);
					salvaPrefs.putString("login", nomeUsuario);
					salvaPrefs.putString("nome", usuario.nome);
					salvaPrefs.putString("img", this.imgUsuario);
					salvaPrefs.apply();

					// Runs in both modes, right after the user and session values are saved.
					sendRegistrationIdToBackend(usuario.id_sessao);

					if (this.tipo == 'M') {
						Activity act = (Activity) this.context;
						// A non-null Login.origem makes the menu open on its help tab, which Menu
						// selects for the "abre_ajuda" extra.
						if (Login.origem != null) {
							// Abre o menu na aba de ajuda
							Intent it = new Intent(this.context, Menu.class);
							it.putExtra("abre_ajuda", true);
							this.context.startActivity(it);
						}
						if (pd != null)
							pd.fechar();
						act.finish();
					}
				} else {
					// A failed local save shows an alert but stores nothing and does not finish
					// the activity.
					AlertDialog.Builder Dlg = new AlertDialog.Builder(
							this.context);
					Dlg.setTitle("Erro");
					Dlg.setMessage("Não foi possível efetuar o login. Tente novamente.");
					Dlg.setNeutralButton("Fechar",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
					Dlg.show();
				}
			}
		}
		// instanceof is false for null, so 'A' mode skips this; in 'M' mode the progress dialog
		// closes whichever branch ran, leaving any alert on screen.
		if (pd instanceof CookProgressDialog)
			pd.fechar();
	}

	/**
	 * Uses its own AsyncTask so the server call stays off the UI thread; it reads the push id from
	 * the "gcm_regid" preferences and sends it with the session id to gcm_actions.php.
	 */
	private void sendRegistrationIdToBackend(String idSessao) {
		AsyncTask<String, Void, Void> taskRegisterId = new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {

				Json json = new Json(context);
				SharedPreferences sharedPref = context.getSharedPreferences(
						"gcm_regid", Context.MODE_PRIVATE);
				SharedPreferences sharedIxderel = context
						.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
				if (sharedPref != null) {
					String regId = null;
					// params[0] is the session id; execute passes three values but only the first
					// is read.
					if (params.length > 0) {
						regId = sharedPref.getString("registration_id", null);
						String parametros = "gcm_regid=" + regId
								+ "&registrar=true" + "&id_sessao=" + params[0];
						String url = context.getString(R.string.url_api)
								+ "gcm_actions.php";
						Uri.Builder urijson = Uri.parse(url).buildUpon();
						Log.i(TAG, "Parametros: " + parametros);
						json.pegarJson(urijson.build().toString(), parametros);
						try {
							JSONObject jsonAux = json.retornaJsonObject();

							// Only a status of "ok" sets the two device flags in "ixderel"; a
							// reply without status makes getString throw, which is logged.
							if (jsonAux != null && jsonAux.getString("status").equals("ok")) {
								SharedPreferences.Editor sharedEditor = sharedIxderel
										.edit();
								sharedEditor.putBoolean(
										"device_registrado", true);
								sharedEditor.putBoolean(
										"device_associado_login", true);
								sharedEditor.apply();
							} else {
								Log.w(TAG,
										"Dispositivo não registrado no servidor.");
							}
						} catch (JSONException e) {
							Log.e(TAG, "Erro ao enviar os dados p/ registro do dispositivo: " + e.getMessage());
						}
					}

				}
				return null;
			}
		};
		taskRegisterId.execute(idSessao, null, null);
	}
}
