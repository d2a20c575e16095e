/*
 * Drives the help and account screen. onCreateView inflates the layout, reads the GCM registration
 * id and attaches click handlers, while onResume loads the "ixderel" preferences and switches
 * between the logged-in box and the login prompt. Logoff deletes the stored user through
 * UsuarioDao, clears session keys from preferences, signs out of Facebook and resets recipe sync.
 * The notification checkbox saves its state locally and sends it to the server on a background
 * task. The handlers read prefs, which is assigned only in onResume, so they depend on onResume
 * having run before any click.
 */
package br.com.ixderel.receitas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ixderel.funcoes.ImageLoader;
import br.com.ixderel.funcoes.Json;
import br.com.ixderel.persistencia.ReceitaDao;
import br.com.ixderel.persistencia.UsuarioDao;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Ajuda extends BaseFragment{
	
	private static final String TAG = "[AJUDA]";
	/**
	 * Read from the gcm_regid preferences in onCreateView and sent with each notification change;
	 * it is null when no registration was stored.
	 */
	public String regid;
	String id_sessao;
	View v;
	LinearLayout boxLogado;
	Button btEntrar, btDeslogar, btUtilizar, btOpiniao, btTermo, btContato;
	TextView txtNomeCooknauta, txtDivulgue, txtTemLogin;
	CheckBox chkNotificacoes;
	ImageView imgCookNauta;
	SharedPreferences prefs;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Facebook SDK is initialised here so that the logoff handler can use LoginManager.
		FacebookSdk.sdkInitialize(getActivity());
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		v = inflater.inflate(R.layout.ajuda, container, false);
		
		// The registration id lives in its own preferences file, separate from the "ixderel" file
		// used by the rest of this screen.
		SharedPreferences gcmPrefs = v.getContext().getSharedPreferences("gcm_regid", Context.MODE_PRIVATE);
		regid = gcmPrefs.getString("registration_id", null);
		
		
		boxLogado = (LinearLayout) v.findViewById(R.id.ajuda_boxLogado);
		btDeslogar = (Button) v.findViewById(R.id.ajuda_btDeslogar);
		btEntrar = (Button) v.findViewById(R.id.ajuda_btEntrar);
		btTermo = (Button) v.findViewById(R.id.ajuda_btTermo);
		btContato = (Button) v.findViewById(R.id.ajuda_btContato);
		txtNomeCooknauta = (TextView) v.findViewById(R.id.ajuda_txtNomeCookNauta);
		txtDivulgue = (TextView) v.findViewById(R.id.ajuda_txtDivulgue);
		txtTemLogin = (TextView) v.findViewById(R.id.ajuda_txtTemLogin);
		imgCookNauta = (ImageView) v.findViewById(R.id.ajuda_imgCookNauta);
		btUtilizar = (Button) v.findViewById(R.id.ajuda_btUtilizar);
		btOpiniao = (Button) v.findViewById(R.id.ajuda_btOpiniao);
		chkNotificacoes = (CheckBox) v.findViewById(R.id.ajuda_notificacoes);
		
		
		btDeslogar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				alertDialog.setTitle("Efetuar Logoff").setMessage("Deseja realmente deslogar do IxdeRel ?");
				alertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						UsuarioDao usuario = new UsuarioDao(getActivity());
						// Preferences and the logged-in views change only when the SQLite delete
						// succeeds; if it fails, the screen stays as it was.
						if(usuario.deslogar()){						
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("logado_facebook");
							editor.remove("id_sessao");
							editor.remove("login");
							editor.remove("nome");
							editor.remove("img");
							editor.apply();		
							
							// Deslogar do facebook
							LoginManager.getInstance().logOut();
							
							// onResume hides the box with INVISIBLE, but logoff uses GONE, so here
							// the box also gives up its layout space.
							boxLogado.setVisibility(View.GONE);
							btEntrar.setVisibility(View.VISIBLE);
							btTermo.setVisibility(View.VISIBLE);
							txtTemLogin.setVisibility(View.VISIBLE);
						}
						
						// Resetar a sincronização
						ReceitaDao dao = new ReceitaDao(getActivity());
						// Runs whether or not the delete succeeded, so sync state returns to its
						// default on every confirmed logoff.
						dao.resetaSyncDefault();
						dao.close();
					}							
				});
				alertDialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				});
				alertDialog.show();			
			}
		});

		
		btEntrar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent login = new Intent(getActivity(), Login.class);
				startActivity(login);
			}
		});
		
		btContato.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent contato = new Intent(getActivity(), ContatoForm.class);
				startActivity(contato);
			}
		});
		
		btTermo.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent termo = new Intent(getActivity(), Termo.class);
				startActivity(termo);	
			}
		});
		
		btUtilizar.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Does nothing when no tutorial URL is stored. Otherwise only its v query
				// parameter is kept, so a stored URL carrying v=abc opens the mobile YouTube watch
				// page for abc.
				if(prefs.getString("urlVideoTutorial", null) != null){
					Uri url = Uri.parse(prefs.getString("urlVideoTutorial", null));
					Intent playVideo = new Intent(Intent.ACTION_VIEW);
					playVideo.setData(Uri.parse("http://m.youtube.com/watch?v=" + url.getQueryParameter("v")));
			        startActivityForResult(playVideo, 1);
				}
			}
		});
		
		btOpiniao.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					Intent urlLivre = new Intent(Intent.ACTION_VIEW);
					// getUrlLoja picks the store page for this build. Any failure to start the
					// intent, such as no app able to handle it, is logged instead of crashing.
					urlLivre.setData(Uri.parse(getUrlLoja()));
					urlLivre.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(urlLivre,1);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Erro ao abrir loja: " + e.getMessage());
				}				
			}
		});
		
		txtDivulgue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "IxdeRel Receitas");
				// The share text is just the store URL, so shared content follows the same
				// build-specific store choice.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getUrlLoja());
				startActivity(Intent.createChooser(sendIntent, "Compartilhar IxdeRel Receitas"));
			}
		});
		
		// Ativa ou desativa as notificações por push
		chkNotificacoes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				// The preference is written before the server call, so the local state changes
				// even if the request later fails.
				editor.putBoolean("receber_notificacoes", chkNotificacoes.isChecked());
				editor.apply();
				
				changeNotificationStatus(chkNotificacoes.isChecked());
			}			
		});
		
		return v;
	}
	
	/**
	 * Notifica o servidor se o usuário deseja ou não receber notificações
	 * @param status
	 */
	public void changeNotificationStatus(final boolean status){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				Json j = new Json(context);
				// Sends the registration id and the status as the character 1 for checked or 0 for
				// unchecked to gcm_actions.php under the url_api base.
				j.pegarJson(Uri.parse(getString(R.string.url_api) + "gcm_actions.php").buildUpon().build().toString(), "gcm_regid="+ regid +"&status_ativo="+ (status ? '1' : '0'));
				
				try{
					JSONObject json = j.retornaJsonObject();
					if(json != null){
						
						// Any status other than ok, and any JSON error, is only logged; neither
						// the checkbox nor the saved preference is rolled back.
						if(!json.getString("status").equals("ok")){
							Log.w(TAG, "[notificacao] Status de notificação não alterado no servidor");
						}
					}
				}catch(JSONException e){
					Log.e(TAG, "[notificacao] Erro ao mudar o status de notificação no servidor");
				}
				return null;
			}			
		}.execute(null, null, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		prefs = getActivity().getSharedPreferences("ixderel",Context.MODE_PRIVATE);
		id_sessao = prefs.getString("id_sessao",null);
		
		// A stored id_sessao is what marks the user as logged in; without it, the login prompt is
		// shown.
		if(id_sessao == null){
			boxLogado.setVisibility(View.INVISIBLE);
			txtTemLogin.setVisibility(View.VISIBLE);
		}
		else{
			boxLogado.setVisibility(View.VISIBLE);
			btTermo.setVisibility(View.INVISIBLE);
			btEntrar.setVisibility(View.INVISIBLE);
			txtTemLogin.setVisibility(View.GONE);
			txtNomeCooknauta.setText(prefs.getString("nome", "-"));
			
			ImageLoader loader = new ImageLoader(getActivity());
			// The profile image is fetched only when an img URL has been saved.
			if(prefs.getString("img", null) != null){
				loader.DisplayImage(prefs.getString("img", null), imgCookNauta, 0, 200);
			}
		}
		
		// The checkbox is only ever set to checked here; when the preference is false or missing,
		// it keeps its current state.
		if(prefs.contains("receber_notificacoes") && prefs.getBoolean("receber_notificacoes", false)){
			chkNotificacoes.setChecked(true);
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Each time this page becomes visible, every entry on the fragment manager's back stack is
		// popped, because a null name with POP_BACK_STACK_INCLUSIVE targets the whole stack.
		if(isVisibleToUser)
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	private String getUrlLoja(){
		String valor;
		// The compilacao string resource selects the store: samsung and amazon get their own URLs,
		// and any other value falls back to Google Play.
		if(getActivity().getString(R.string.compilacao).equals("samsung"))
			valor = getActivity().getString(R.string.url_samsung);
		else if(getActivity().getString(R.string.compilacao).equals("amazon"))
			valor = getActivity().getString(R.string.url_amazon);
		else
			valor =  getActivity().getString(R.string.url_google_play);
		
		return valor;
	}

}
