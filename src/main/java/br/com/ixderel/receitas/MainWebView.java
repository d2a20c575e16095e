/*
 * Shows a web page in a WebView with JavaScript enabled, a "Fechar" button and a progress dialog
 * that closes when a page finishes loading. The page comes from the "url" extra when it is an http
 * or https address and otherwise from the default site; the back key walks the WebView history
 * before closing the activity.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

public class MainWebView extends Activity {

	WebView mWebview ;
	Button btVoltar;
	ImageButton btMudaVisualizacao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		// Final so the WebViewClient below can dismiss it.
		final ProgressDialog pd = ProgressDialog.show(this, "", "Carregando...",true);

		mWebview  = (WebView) findViewById(R.id.webview_webview);
		btVoltar = (Button) findViewById(R.id.topo_btVoltar);
		btVoltar.setText("Fechar");
		btMudaVisualizacao = (ImageButton) findViewById(R.id.topo_btMudaVisu);
		btMudaVisualizacao.setVisibility(View.GONE);
		mWebview.getSettings().setJavaScriptEnabled(true); 

		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if(pd.isShowing()){
					if(pd!=null)
						pd.dismiss();
				}
			}
		});
		String url = "https://ixderel.com.br/";
		Intent it = getIntent();
		if(it != null){
			if(it.hasExtra("url")){
				String urlExtra = it.getStringExtra("url");
				// Any other scheme, or a missing extra, keeps the default address.
				if(isWebUrl(urlExtra)){
					url = urlExtra;
				}
			}
		}
		btVoltar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mWebview .loadUrl(url);

	}

	private static boolean isWebUrl(String url) {
		if (url == null)
			return false;
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				if(mWebview.canGoBack() == true){
					mWebview.goBack();
				}else{
					finish();
				}
				// Returning true consumes the key, so the activity's default back handling does
				// not also run.
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

}
