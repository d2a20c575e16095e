/*
 * Shows an enlarged image full screen. The activity reads the type and image reference from the
 * intent and turns them into a URL with PegaUrlImagem using the "f8" code. ImageLoader then loads
 * that URL into the view, with a stub drawable shown meanwhile. VerificaCarregamento keeps the
 * progress bar visible until the loader reports the image loaded, and tapping the button closes
 * the screen.
 */
package br.com.ixderel.receitas;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.ixderel.funcoes.ImageLoader;
import br.com.ixderel.funcoes.PegaUrlImagem;

public class Zoom extends BaseActivity {
	private ImageLoader imageLoader;
	private ProgressBar progress;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoom);
		
		ImageView imgReceita = (ImageView)findViewById(R.id.zoom_imgZoom);
		progress = (ProgressBar)findViewById(R.id.zoom_progress);
		
		ImageView btnImg = (ImageView) findViewById(R.id.zoom_imgBotao);
		
		btnImg.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = this.getIntent();
		intent.getIntExtra("codigo", 0);
		// Falls back to type 'C' when the intent carries no tipo.
		char tipo = intent.getCharExtra("tipo", 'C');
		// If img is missing, String.valueOf below turns the null into the text "null".
		String imagem = intent.getStringExtra("img");
		
		imageLoader = new ImageLoader(this);
		
		String url = PegaUrlImagem.Pega(String.valueOf(imagem), tipo, "f8",this);
		imageLoader.DisplayImage(url, imgReceita,R.drawable.receita_stub_75,200);
		
		new VerificaCarregamento().execute();
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, so the progress bar is changed there,
	 * while the wait runs in the background.
	 */
	protected class VerificaCarregamento extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Waits until the image loader reports the image as loaded
			while(!imageLoader.getLoadedStatus());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progress.setVisibility(View.GONE);
		}
	}	
}
