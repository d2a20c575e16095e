/*
 * Screen for rating and commenting on a video whose title and code arrive as intent extras. The
 * send button first checks connectivity. It then validates the rating and comment through
 * verificaErroFormulario and hands nota, assunto and comentario to EnviaComentario. That task
 * posts them to the API with the stored session id on a background thread. It then shows the
 * server's sucesso or erro text in a dialog whose button closes the screen.
 */
package br.com.ixderel.receitas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.UsuarioDao;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoComentar extends BaseActivity {
	private TextView txtTituloVideo;
	private RatingBar ratingBar;
	private EditText edtAssuntoComentario;
	private EditText edtComentario;
	private Button btCancelarComentario;
	private Button btEnviarComentario;
	
	/**
	 * Read from the codVideo extra and sent as the id field of the post.
	 */
	private int codVideo;
	
	private static final String TAG = "VIDEOCOMENTAR";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comentar_video);
		
		Intent intent = getIntent();
		// The screen needs extras; without them getExtras returns null and the getString and
		// getInt calls below throw.
		Bundle extras = intent.getExtras();
		
		txtTituloVideo = (TextView)findViewById(R.id.video_comentar_txtTituloVideo);
		ratingBar = (RatingBar)findViewById(R.id.video_comentar_ratingbar_nota);
		edtAssuntoComentario = (EditText)findViewById(R.id.video_comentar_edtAssuntoComentario);
		edtComentario = (EditText)findViewById(R.id.video_comentar_edtComentario);
		btCancelarComentario = (Button)findViewById(R.id.video_comentar_btCancelarComentario);
		btEnviarComentario = (Button)findViewById(R.id.video_comentar_btEnviarComentario);
		
		String tituloVideo = extras.getString("tituloVideo");
		
		txtTituloVideo.setText(tituloVideo);
		codVideo = extras.getInt("codVideo");
		
		btCancelarComentario.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btEnviarComentario.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				VerificaInternet verifica = new VerificaInternet(VideoComentar.this);
				
				if(verifica.estaConectado()){
					try{
						// The rating becomes text such as "3.5"; that text is parsed back for
						// validation and sent unchanged as nota.
						String nota = String.valueOf(ratingBar.getRating());
						String assunto = edtAssuntoComentario.getText().toString();
						String comentario = edtComentario.getText().toString();
						
						// Any rule failure throws with a user-facing message, which the catch
						// below shows in an alert, so no request is started.
						verificaErroFormulario(Float.parseFloat(nota), comentario);
						
						// The order must match the indices read in doInBackground: 0 is the
						// rating, 1 the subject and 2 the comment.
						String[] dados = new String[]{nota,assunto,comentario};
						
						new EnviaComentario().execute(dados);
					}catch(Exception e){
						msgAlerta("Erro", e.getMessage(), 1, "Fechar",VideoComentar.this);
					}
				}else{
					msgAlerta("Erro", "É necessário estar conectado à internet para enviar seu comentário.", 1, "Fechar", VideoComentar.this);
				}
			}
		});
	}
	
	/**
	 * A rating of 0 (no star chosen) fails, and so does a comment such as "ab"; the subject is not
	 * checked at all.
	 */
	private void verificaErroFormulario(float rating, String comentario) throws Exception{
		
		if(rating < 1 || rating > 5){
			throw new Exception("É necessário avaliar o vídeo, selecionando ao menos 1 estrela.");
		}
		// The length test alone already rejects the empty string; null cannot come from
		// getText().toString().
		if(comentario == null || comentario.equals("") || comentario.length() < 3){
			throw new Exception("É necessário preencher o campo comentário com ao menos 3 caracteres");
		}
		
	}
	
	private class EnviaComentario extends AsyncTask<String, Void, JSONObject>{
		
		protected JSONObject doInBackground(String... params) {
			// Without a session id nothing is sent and null is returned, which onPostExecute turns
			// into the generic error message.
			String idSessao = new UsuarioDao(VideoComentar.this).getIdSessao();
			JSONObject json = null;
			if(idSessao != null){
				String rating = params[0];
				String assunto = params[1];
				String comentario = params[2];
				
				Json pegaJson = new Json(VideoComentar.this);
				Uri.Builder uri = Uri.parse(getString(R.string.url_api)+"video-tecnica-comentar.php").buildUpon();
				
				// Text fields are URL-encoded, so a subject "a b" is sent as "a%20b"; codVideo is
				// an int and is appended as is.
				String post = "id="+codVideo+"&id_sessao="+Uri.encode(idSessao)+"&titulo="+Uri.encode(assunto)+"&comentario="+Uri.encode(comentario)+"&nota="+Uri.encode(rating);
				log("pega pagina "+uri.build().toString());
				pegaJson.pegarJson(uri.build().toString(), post);
				
				try {
					// A parse failure is only logged, leaving json null so the user sees the
					// generic error.
					json = pegaJson.retornaJsonObject();
				} catch (JSONException e) {
					Log.e(TAG, "Erro ao enviar o comentário: "+e.getMessage());
				}
			}
			return json;
		}
		
		protected void onPostExecute(JSONObject result){
			AlertDialog.Builder caixa = new AlertDialog.Builder(VideoComentar.this);
			
			// If the reply has neither sucesso nor erro, the dialog is still shown, but without a
			// title or message.
			if(result != null){
				if(result.has("sucesso")){
					try {
						caixa.setTitle("Sucesso");
						caixa.setMessage(result.getString("sucesso"));
					} catch (JSONException e) {
						Log.e(TAG, "Erro ao fazer o parse do sucesso: "+e.getMessage());
					}
					
				}else if(result.has("erro")){
					try {
						caixa.setTitle("Erro");
						caixa.setMessage(result.getString("erro"));
					} catch (JSONException e) {
						Log.e(TAG, "Erro ao fazer o parse do erro."+e.getMessage());
					}
				}
			}else{
				caixa.setTitle("Erro");
				caixa.setMessage("Ocorreu um erro ao enviar o comentário. Tente novamente");
			}
			
			// Closing the dialog finishes the activity whatever the outcome, so after an error the
			// user must reopen the screen to retry.
			caixa.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
			
			caixa.show();
		}
	}
}
