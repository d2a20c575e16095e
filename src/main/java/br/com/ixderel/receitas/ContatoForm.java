/*
 * Contact form for criticism and suggestions. It configures the shared header, shows a block of
 * device and app-version details, and hides name and email when a session id is stored. On send it
 * validates the fields, appends the device block to the message, and Envia calls suporte.php with
 * URL-encoded query parameters before showing a result dialog that closes the screen. Every touch
 * also goes to a swipe detector. After more than one swipe in each of the four directions, the
 * form values are copied as test extras into this activity's Intent.
 */
package br.com.ixderel.receitas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.SimpleGestureFilter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class ContatoForm extends BaseActivity implements SimpleGestureFilter.SimpleGestureListener {
	/*--- ---- ---- ----
	 * Atributos
	 *--- ---- ---- ----*/
    private SimpleGestureFilter detector;
	/**
	 * These counters are static, so they are shared by all instances and survive recreation of the
	 * activity within the same process.
	 */
	private static int gestureUp = 0,gestureDown = 0,gestureRight = 0,gestureLeft = 0;
	private static String TAG = "CONTATO_FORM"; 
	/**
	 * Set as a side effect of verificaLogado and read by Envia when it builds the logged-in URL.
	 */
	private String id_sessao;
	private EditText edtNome, edtEmail, edtAssunto, edtMensagem; // Componentes de entrada de dados
	
	/*--- ---- ---- ----
	 * OnCreate
	 *--- ---- ---- ----*/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contato_form); 
		
		/* --- --- --- ---- ---- --- ---
		// CABECALHO
		--- --- --- ---- ---- --- --- */
		Button voltarHeader = (Button) findViewById(R.id.topo_btVoltar); 
		voltarHeader.setText("Cancelar"); 
		TextView tvtituloHeader = (TextView) findViewById(R.id.topo_ixderel); 
		tvtituloHeader.setText("Críticas e Sugestões"); 
		tvtituloHeader.setTextSize(19);
		ImageButton btVisualizar = (ImageButton) findViewById(R.id.topo_btMudaVisu);
		btVisualizar.setVisibility(ImageButton.GONE); 
		Button btVoltar = (Button) findViewById(R.id.topo_btVoltar);
		/* --- --- --- ---- ---- --- --- */

		Button btEnviar = (Button) findViewById(R.id.contato_form_btEnviar); 
		edtNome = (EditText) findViewById(R.id.contato_form_edtNome); 
		edtEmail = (EditText) findViewById(R.id.contato_form_edtEmail); 
		edtAssunto = (EditText) findViewById(R.id.contato_form_edtAssunto);
		edtMensagem = (EditText) findViewById(R.id.contato_form_edtMensagem); 
		TextView edtDispositivo = (TextView) findViewById(R.id.contato_form_edtDispositivo);
		
		String versaoApp;
		try {
			versaoApp = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versaoApp = "N/D";
		}
		// Declared final so the send listener can append it to the message.
		final String strDispositivo = "Informações do aparelho:\n"
				+ "Aparelho: " + android.os.Build.MODEL + " / " + android.os.Build.MANUFACTURER + "\n"
				+ "Operador: " + android.os.Build.BRAND + "\n"
				+ "Versão do IxdeRel: " + versaoApp + "\n"
				+ "Versão Android: " + android.os.Build.VERSION.RELEASE;
		edtDispositivo.setText(strDispositivo);
		
		// When a session exists, the name and email fields are hidden; verificaErros also skips
		// them, so blank hidden fields never block sending.
		if (verificaLogado()) {
			// Se o usuario esta logado, não precisa preencher o nome e email
			edtNome.setVisibility(EditText.GONE); 
			edtEmail.setVisibility(EditText.GONE); 
		} else {
			edtNome.setVisibility(EditText.VISIBLE); 
			edtEmail.setVisibility(EditText.VISIBLE);
		}
		
		btVoltar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish(); 
			}
		});
		
		btEnviar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strNome, strEmail, strAssunto, strMensagem;
				
				// Pegar valores digitados
				strNome = edtNome.getText().toString(); 
				strEmail = edtEmail.getText().toString();
				strAssunto = edtAssunto.getText().toString(); 
				// The device block is appended to what is sent; the check reads the typed text.
				strMensagem = edtMensagem.getText().toString() + "\n\n--------------------------\n\n" + strDispositivo;
				
				ArrayList<String> erros = verificaErros(strNome, strEmail, strAssunto, edtMensagem.getText().toString()); 
				if (erros.size() < 1) {
					// The order name, email, subject, message must match the indices params[0] to
					// params[3] that Envia reads.
					String[] arrDados = {strNome, strEmail, strAssunto, strMensagem};
					new Envia().execute(arrDados); 
				} else {
					String msg = ""; 
					// Each field that failed is listed on its own line, for example
					// "assunto\nmensagem\n".
					for (int i = 0; i < erros.size(); i++) {
						msg += erros.get(i).toString() + "\n";
					}
					msgAlerta("Erro", "Há erros no(s) seguinte(s) campo(s):\n" + msg, 1, "Ok", ContatoForm.this); 
				}
			}
		});
		
		detector = new SimpleGestureFilter(this,this);
		
	}
	/*--- ---- ---- ----
	 * @see dispatchTouchEvent()
	 *--- ---- ---- ----*/
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Every touch reaches the detector before normal dispatch, and the super result is
		// returned, so swipe detection never consumes events.
		detector.onTouchEvent(me);
	    return super.dispatchTouchEvent(me);
	}
	
	/*--- ---- ---- ----
	 * OnStart
	 *--- ---- ---- ----*/
	@Override
	public void onStart() {
		super.onStart();
	}
	/*--- ---- ---- ----
	 * @see verificaLogado() 
	 *--- ---- ---- ----*/
	private boolean verificaLogado() {
		// A non-null stored id counts as logged in. The method also refreshes the field, so Envia
		// sees the current session.
		id_sessao = getApplicationContext().getSharedPreferences("ixderel", Context.MODE_PRIVATE).getString("id_sessao", null);
		if (id_sessao != null) return true; 
		return false; 
	}
	
	/*--- ---- ---- ----
	 * @see verificaErros() 
	 *--- ---- ---- ----*/
	private ArrayList<String> verificaErros(String nome, String email, String assunto, String mensagem){
		ArrayList<String> errors = new ArrayList<String>();
		
		if (!verificaLogado()) {
			if(nome == null || nome.equals(""))errors.add("nome");
			if(email == null || email.equals("")|| !Pattern.matches("[a-zA-Z0-9]+[a-zA-Z0-9_.-]*@{1}[a-zA-Z0-9_.-]*\\.+[a-z]{2,}", email)) errors.add("e-mail");
		}
		if(assunto == null || assunto.equals("")) errors.add("assunto");
		if(mensagem == null || mensagem.equals("")) errors.add("mensagem");
		
		
		return errors;
	}
	
	/*--- ---- ---- ----
	 * OnSwipe
	 *--- ---- ---- ----*/
	@Override
	public void onSwipe(int direction) {
		switch (direction) {

		case SimpleGestureFilter.SWIPE_RIGHT :  	gestureRight ++;
					break;
		case SimpleGestureFilter.SWIPE_LEFT :  	gestureLeft ++;
					break;
		case SimpleGestureFilter.SWIPE_DOWN :  	gestureDown ++;
					break;
		case SimpleGestureFilter.SWIPE_UP :    gestureUp ++;
					break;

		}
		
		// Each counter must reach at least 2, in any order. All four then reset, so the next
		// trigger needs two more swipes in every direction.
		if(gestureLeft > 1 && gestureRight > 1 && gestureUp > 1 && gestureDown > 1){
			gestureDown = 0;
			gestureUp = 0;
			gestureRight = 0;
			gestureLeft = 0;
			
			// Extras are written into this activity's own Intent: the subject as titulo, the
			// message as texto, the email as url (or null when empty), and the name as
			// cod_receita.
			Intent intent = this.getIntent();
			intent.putExtra("teste", true);

				
			
			// Puxa informações de testes:
			intent.putExtra("titulo", edtAssunto.getText().toString());
			intent.putExtra("texto", edtMensagem.getText().toString());
			intent.putExtra("url", edtEmail.getText().toString().equals("")?null:edtEmail.getText().toString());
			intent.putExtra("cod_receita", edtNome.getText().toString());
			
			Toast.makeText(this, "Push Debug/Test", Toast.LENGTH_SHORT).show();
		} 
		
	}

	/*--- ---- ---- ----
	 * OnDoubleTap
	 *--- ---- ---- ----*/
	@Override
	public void onDoubleTap() {
	}
	
	/*--- ---- ---- ----
		* Classe assincrona para enviar a mensagem
	 *--- ---- ---- ----*/
	private class Envia extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			boolean isOK = false; 
		    String strUrl, strNome, strEmail, strAssunto, strMensagem; 
		    
		    // Atribuir valores 
			strNome = params[0]; 
			strEmail = params[1]; 
			strAssunto = params[2]; 
			strMensagem = params[3]; 
			
			Json json = new Json(ContatoForm.this);   
			strUrl = getString(R.string.url_api) + "suporte.php"; 
			
			// A url do app depende se o usuario esta logado ou não
			Uri.Builder builder;
			// A logged-in user sends the session id; otherwise name and email are sent. Subject
			// and message are sent in both cases, and every value is URL-encoded.
			if (verificaLogado())
				builder = Uri.parse(strUrl+"?id_sessao="+URLEncoder.encode(id_sessao)+"&assunto="+URLEncoder.encode(strAssunto)+"&mensagem="+URLEncoder.encode(strMensagem)).buildUpon();
			else
				builder = Uri.parse(strUrl+"?nome="+URLEncoder.encode(strNome)+"&email="+URLEncoder.encode(strEmail)+"&assunto="+URLEncoder.encode(strAssunto)+"&mensagem="+URLEncoder.encode(strMensagem)).buildUpon();
			
			// Only the base URL is logged, not the query with the user's text.
			Log.i(TAG, "[pega pagina]: "+strUrl); 
			
			json.enviarJson(builder.build().toString()); 
			JSONArray jarr; 
			try {
				jarr = json.retornaJsonArray();
				if (jarr != null) {
					// Success requires the first array element to equal "sucesso"; an empty array
					// throws JSONException, which is caught, so the result stays false.
					String ultimoRetorno = (String) jarr.get(0); 
					if (ultimoRetorno.equals("sucesso"))
						isOK = true; 
				}
			} catch (JSONException e) {
				Log.e(TAG, "Erro: " + e.getMessage()); 
			}

			return isOK; 
		}

		@Override
		protected void onPostExecute(Boolean isOK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ContatoForm.this);
			if (isOK) {
				builder.setTitle("Sucesso");
				builder.setMessage("Sua mensagem foi enviada com sucesso.");
			} else {
				builder.setTitle("Aviso");
				builder.setMessage("Não foi possível enviar a mensagem. Verifique sua conexão com a internet"); 
			}
			
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The screen closes after Ok whatever the outcome.
					finish();
				}
			});
			builder.show();
			
		}
	}
}
