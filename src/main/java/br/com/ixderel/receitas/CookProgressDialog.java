/*
 * Full-screen translucent loading dialog. mostra builds and shows it, and fechar dismisses it.
 * mostra loads the advertising image when the "mostrarPublicidadeLoading" flag is on and its URL
 * is stored; otherwise it loads the stored default loading URL, and if neither exists the layout's
 * own image stays. Any exception while showing is logged and the dialog is closed.
 */
package br.com.ixderel.receitas;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;

import br.com.ixderel.funcoes.ImageLoader;

public class CookProgressDialog {
	private final static String TAG = "COOKPROGRESSDIALOG"; 
	/**
	 * Public so callers can reach the dialog directly; a new Dialog replaces it on each call to
	 * mostra.
	 */
	public Dialog pd;
	Context context; 
	
	public CookProgressDialog(Context context) {
		this.context = context; 
	}

	public void mostra() {
		try {
			// With a null context nothing is built or shown, and pd keeps its previous value.
			if (context != null) {
				SharedPreferences prefs = this.context.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
				
				pd = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
				pd.setContentView(R.layout.aguarde);
				ImageView aguarde = (ImageView) pd.findViewById(R.id.aguarde_imagem);
			
				// Verificar se tem publicidade configurada, se tiver e a publicidade nao tiver expirada, exibir a imagem da mesma, caso contrario, exibir a imagem padrao
				if (prefs.getBoolean("mostrarPublicidadeLoading", false) && prefs.getString("urlImagemPublicidadeLoading", null) != null) {
					// R.drawable.loading is passed to ImageLoader as the fallback image while the
					// advertising image loads.
					new ImageLoader(this.context).DisplayImage(prefs.getString("urlImagemPublicidadeLoading", null), aguarde, R.drawable.loading, 200, false); 
					
				} else if (prefs.getString("urlImagemLoading", null) != null) { // Se não tiver publicidade baixa a imagem padrão
					new ImageLoader(this.context).DisplayImage(prefs.getString("urlImagemLoading", null), aguarde, R.drawable.loading, 200, false);
				}
				
				pd.show();
			}
			
		} catch (Exception e) {
			// Closes any dialog that was created before the failure.
			fechar(); 
			Log.e(TAG, "Erro ao mostrar dialogo: " + e.getMessage()); 
		}
	}
	
	/**
	 * Can be called before mostra or more than once, because a null or hidden dialog is skipped;
	 * errors are only logged.
	 */
	public void fechar() {
		try {
			if (pd != null) {
				if (pd.isShowing()) {
					pd.dismiss(); 
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Erro ao fechar o dialogo: " + e.getMessage()); 
		}
	}
}
