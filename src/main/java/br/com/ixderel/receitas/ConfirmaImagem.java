/*
 * Lets the user take or choose a photo for a recipe item, preview it, and upload it. onCreate
 * reads the session id from UsuarioDao and the origin, code and type from the "ixderel"
 * preferences, then opens either the camera (request 0) or the gallery (request 1).
 * onActivityResult turns the result into a file path in caminhoArquivo and shows a downsampled
 * bitmap. onSaveInstanceState and onCreate carry that path across recreation. The confirm button
 * checks the connection and runs EnviaImagem, which sends the file and shows the server's message;
 * pressing Ok on that dialog closes the activity.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import br.com.ixderel.funcoes.Imagem;
import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.UsuarioDao;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmaImagem extends Activity {
	/*--- ---- ---- ----
	 * Atributos
	 *--- ---- ---- ----*/
	Bundle parametros; 
	Bitmap imgBitmap;
	ImageView imgFoto; 
    Button btConfirmar, btCancelar; 
    ProgressDialog pd; 
    private final static String TAG = "CONFIRMAIMAGEM"; 
    /**
     * caminhoArquivo is the single path shared by the preview, the saved state and the upload; it
     * stays null until a photo is returned or restored.
     */
    protected String id_sessao, caminhoArquivo, origem; 
    private int codigo; 
    private char tipo; 
    protected int widthFinal;
    protected int heightFinal;

	/*--- ---- ---- ----
	 * OnCreate
 	 *--- ---- ---- ----*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.confirma_imagem);
	    
	    imgFoto = (ImageView) findViewById(R.id.confirma_imagem_imgFoto);
	    widthFinal = 0;
	    heightFinal = 0;
	    
	    // Pegar propriedades do usuário
	    UsuarioDao usuarioDao = new UsuarioDao(this);
	    // The session id is read once here and later placed in the upload URL.
	    id_sessao = usuarioDao.getIdSessao(); 
			usuarioDao.close();

		SharedPreferences prefs = getSharedPreferences("ixderel", Context.MODE_PRIVATE); 
		origem = prefs.getString("imagemOrigem", null);
		codigo = prefs.getInt("imagemCodigo", 0);
		// If the key is missing the type defaults to "A"; only the first character is kept and
		// used in the file name and the URL.
		tipo   = prefs.getString("imagemTipo", "A").charAt(0);
		// A value of -1 means the flag was never written, 0 means a launch is pending, and 1 means
		// this screen already launched the camera or gallery.
		int abriuConfirmaImagem = prefs.getInt("abriuConfirmaImagem", -1); 

		// Writing 1 before launching means that if this activity is recreated, for example when
		// returning from the camera, onCreate does not start the camera or gallery a second time.
		if (origem != null && codigo > 0 && abriuConfirmaImagem == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("abriuConfirmaImagem", 1); 
			editor.apply();
			
			// Records the measured size of the preview on each pre-draw; returning true lets the
			// draw go ahead.
			imgFoto.getViewTreeObserver().addOnPreDrawListener(
		            new ViewTreeObserver.OnPreDrawListener(){
						@Override
						public boolean onPreDraw() {
							widthFinal = imgFoto.getMeasuredWidth();
						    heightFinal = imgFoto.getMeasuredHeight();
							return true;
						}
	        });		
		
			if(origem.equals("C")) {
				File nomedir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IxdeRel");
				// If mkdir fails, this is only logged, and the camera intent is still sent with a
				// path inside the directory.
				if (!nomedir.exists()){
					// Criar diretorio quando nao existir
					if (!nomedir.mkdir()) Log.v(TAG, "** Erro ao criar o diretório.");
				}
	
				// For example, type 'R' and code 42 give img_R_42.jpg. onActivityResult rebuilds
				// the same name for request 0, so the two must stay in step.
				File arq = new File(nomedir, "img_"+tipo+"_"+codigo+".jpg");
				Intent tirarFoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the full image to this file, which is why
				// the request-0 branch of onActivityResult ignores the returned Intent.
				tirarFoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(arq));
				startActivityForResult(tirarFoto, 0);
			} else {
				// Galeria
				Intent iGaleria = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(iGaleria, 1);
			}
		} else if (abriuConfirmaImagem == -1) {
	        new AlertDialog.Builder(this)
			    .setTitle("Erro")
				.setMessage("Erro ao abrir a câmera. Tente novamente")
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss(); 
					}
				})
				.show();  
        } 
		
	    // Verifica o estado da instancia
		if (savedInstanceState != null && savedInstanceState.getString("caminhoArquivo") != null) {
			caminhoArquivo = savedInstanceState.getString("caminhoArquivo"); 
			imgBitmap = Imagem.decodeSampledBitmapFromFile(caminhoArquivo, 600, 600); 
			imgFoto.setImageBitmap(imgBitmap);
		}
	    
	    btConfirmar = (Button) findViewById(R.id.confirma_imagem_btConfirmar);
	    btCancelar = (Button) findViewById(R.id.confirma_imagem_btCancelar);
	    btConfirmar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VerificaInternet verificaInternet = new VerificaInternet(ConfirmaImagem.this);
				// The upload starts only when connected; otherwise a dialog explains why and the
				// screen stays open.
				if (verificaInternet.estaConectado()) {
					new EnviaImagem().execute();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmaImagem.this);
					builder.setTitle("Erro");
					builder.setMessage("Para enviar a foto, é necessário estar conectado à internet");
					builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
		});
	    btCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling discards the chosen photo without sending anything.
				voltaParaReceita(); 
			}
		});
	}

	/*--- ---- ---- ----
	 * OnActivityResult
	 *--- ---- ---- ----*/
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 is the camera and anything else is the gallery. In both branches a cancel
		// closes the screen, and any other non-OK result shows an error dialog but keeps the
		// screen open.
		if (requestCode == 0) { 
			if (resultCode == Activity.RESULT_OK) {
				// Carrega a foto no imageview, do mesmo arquivo passado para a camera
				File nomedir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IxdeRel");
				caminhoArquivo = new File(nomedir, "img_"+tipo+"_"+codigo+".jpg").getAbsolutePath(); 
				imgBitmap = Imagem.decodeSampledBitmapFromFile(caminhoArquivo, 600, 600);
				imgFoto.setImageBitmap(imgBitmap); 
			} else if (resultCode == Activity.RESULT_CANCELED) {
				voltaParaReceita();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmaImagem.this);
				builder.setTitle("Erro");
				builder.setMessage("Ocorreu um erro ao tirar a foto"); 
				builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		} else { 
			if (resultCode == Activity.RESULT_OK) {
				// The gallery returns a content URI; getPath turns it into a file path because the
				// decoder and the upload both work from a path.
				Uri myURI = data.getData(); 
				caminhoArquivo = getPath(myURI); 
				imgBitmap = Imagem.decodeSampledBitmapFromFile(caminhoArquivo, 600, 600);
				imgFoto.setImageBitmap(imgBitmap);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				voltaParaReceita();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmaImagem.this);
				builder.setTitle("Erro");
				builder.setMessage("Ocorreu um erro ao selecionar a foto.");
				builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*--- ---- ---- ----
	 * OnSaveInstanceState
	 *--- ---- ---- ----*/
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Salva o caminho do arquivo para o outState. Ao retornar para a activity o caminho eh recarregado para poder exibir novamente a imagem
		if (caminhoArquivo != null)
			savedInstanceState.putString("caminhoArquivo", caminhoArquivo); 
		super.onSaveInstanceState(savedInstanceState); 
	}
	
	/*--- ---- ---- ----
	 * Funcoes uteis
	 *--- ---- ---- ----*/
	private void voltaParaReceita() {
        // Shared exit for cancel, a cancelled pick, and the Ok button after an upload.
        finish(); 
	}
	
	// Funcao para retornar o caminho da foto selecionada pela galeria
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    int column_index = cursor
	            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	/*--- ---- ---- ----
	 * Classe assincrona para enviar a imagem
	 *--- ---- ---- ----*/
	private class EnviaImagem extends AsyncTask<Void, Void, String> {
		/**
		 * Runs off the UI thread. Code and type go both in the query string and in the data array,
		 * and the file at caminhoArquivo is passed to Json.pegarJson. A "sucesso" key takes
		 * priority over "erro", and that key's text becomes the message shown to the user.
		 */
		@Override
		protected String doInBackground(Void... params) {
			// Stays this message when no reply came or it cannot be parsed.
			String msg = "Ocorreu um erro desconhecido ao enviar a foto.";  
			Json json = new Json(ConfirmaImagem.this);
			String caminho = getString(R.string.url_api) + "receita-foto-upload.php?id_sessao="+id_sessao+"&id="+codigo+"&tipo="+tipo;
			String[] dados = new String[2]; 
			dados[0] = String.valueOf(codigo); 
			dados[1] = String.valueOf(tipo); 
			
			json.pegarJson(caminho,dados,caminhoArquivo); 
			JSONObject jsonObject;
			try {
				jsonObject = json.retornaJsonObject();
				// Verifica a resposta 
				if (jsonObject != null && jsonObject.has("sucesso")) {
					msg = jsonObject.getString("sucesso");
					 
				} else if (jsonObject != null && jsonObject.has("erro")) {
					msg = jsonObject.getString("erro"); 
					
				} else {
					msg = "Ocorreu um erro desconhecido ao enviar a foto."; 
				}
			} catch (JSONException e) {
				// On a parse failure only the stack trace is logged, and the default message set
				// above is returned.
				Log.e(TAG, "Erro : " + Arrays.toString(e.getStackTrace()));
			}
			return msg; 
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			// Created on the UI thread before the background work and kept in the field pd so
			// onPostExecute can dismiss it.
			pd = new ProgressDialog(ConfirmaImagem.this); 
			pd.setTitle("Enviando Foto");
			pd.setMessage("Aguarde...");
			pd.show();
		}

		@Override
		protected void onPostExecute(String msg) {
			if (pd != null) pd.dismiss(); // Fecha o progress dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmaImagem.this); 
			builder.setTitle("Enviar Imagem");
			builder.setMessage(msg);
			// The user's Ok closes the activity whether the upload succeeded or failed.
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					voltaParaReceita(); 
				}
			});
			builder.show();
		}
	}
}
