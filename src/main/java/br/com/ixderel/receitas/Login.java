/*
 * Runs the login screen. It adds the FBLogin fragment, relabels the shared header, and wires four
 * buttons. Entrar checks connectivity, copies the typed login and password into a Usuario, and
 * hands it to LoginHelper; the registration button opens CadastroForm and closes this screen, and
 * the header's back button closes it. The forgotten-password button, when online, asks for an
 * e-mail in a dialog and runs NovaSenha, which sends it to esqueci.php in the background and
 * reports the server's reply in an alert.
 */
package br.com.ixderel.receitas;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.Usuario;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity {

    private static final String TAG = "LOGIN_FORM";

    public static String origem;

    private EditText EdtLogin, EdtSenha;
	private Button btCancelar, btEsqueceuSenha;
	private Bundle savedInstanceState;
   
    @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.login_form);

          this.savedInstanceState = savedInstanceState;

          // A re-created screen gets its FBLogin back from the saved state.
          if(savedInstanceState == null) {
              FragmentTransaction FT = getFragmentManager().beginTransaction();
              FBLogin FBL = new FBLogin();
              FT.add(R.id.login_form_fbFragment, FBL);
              FT.commit();
          }

          Button btVoltar = (Button) findViewById(R.id.topo_btVoltar);
          Button btEntrar = (Button) findViewById(R.id.login_form_btEntrar);
          
          // topo_btVoltar is the same view that btCancelar stores below; it is relabelled here,
          // and the listener set later closes the activity.
          btVoltar.setText("Cancelar");
          
          TextView txt = (TextView) findViewById(R.id.topo_ixderel);
          txt.setText("Login");
          
          ImageButton btmuda = (ImageButton) findViewById(R.id.topo_btMudaVisu);
          btmuda.setVisibility(View.GONE);
          
          Button btCadastrar = (Button) findViewById(R.id.login_form_btCadastro);
          // The label is HTML markup rendered through Html.fromHtml: bold text, line breaks and a
          // yellow "Grátis".
          btCadastrar.setText(Html.fromHtml("<b>Faça parte</b> do IxdeRel<br><br>É rápido e <b><font color=\"yellow\">Grátis</font></b>"));
          
          this.EdtLogin = (EditText)findViewById(R.id.login_form_edtLogin);
          this.EdtSenha = (EditText)findViewById(R.id.login_form_edtSenha);
          
          btEntrar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					boolean conectado = false;
					VerificaInternet inter = new VerificaInternet(Login.this);
					// When offline, an alert is shown and no Usuario or network task is created.
					conectado = inter.estaConectado();
					if(conectado) {
						Usuario user = new Usuario();
						
						
						// The fields are not checked here; empty strings go to LoginHelper as they
						// are.
						user.login = EdtLogin.getText().toString();
						user.senha = EdtSenha.getText().toString();
						
						// verifica login
						new LoginHelper(Login.this, user).execute();
					}
					else {
						msgAlerta("Erro", "É necessário estar conectado à internet para entrar.", 1, "Ok", Login.this);	
					}
					
				}
			});
          
          // click no link para cadastro
          btCadastrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent it = new Intent(Login.this, CadastroForm.class);
				Login.this.startActivity(it);
				// Finishing here means going back from CadastroForm does not return to this login
				// screen.
				Login.this.finish();
			}
		  });
          
          // click no botão cancelar
          btCancelar = (Button) findViewById(R.id.topo_btVoltar);
          btCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Login.this.finish();
			}
		  });
          
          // reenviar senha
          btEsqueceuSenha = (Button) findViewById(R.id.login_form_btEsqueceuSenha);
          btEsqueceuSenha.setOnClickListener(new View.OnClickListener() {
  			
  			@Override
  			public void onClick(View v) {
  				
  				// A new input is built on each click and is final so that the dialog's Ok handler
  				// can read it.
  				final EditText email = new EditText(Login.this);
  				
  				boolean conectado	= false;
  				VerificaInternet vinter	= new VerificaInternet(Login.this);
  				conectado	= vinter.estaConectado();
  				
  				// se não tiver conectado não vai exibir a janela para confirmação do e-mail
  				if(conectado) {
  					new AlertDialog.Builder(Login.this)
  					
  					.setTitle("Esquecí minha senha")
  					.setMessage("Informe seu e-mail:")
  					.setView(email)
  					
  					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
  						
  					public void onClick(DialogInterface dialog, int which) {

  						// The array matches NovaSenha's execute(String...) varargs, and
  						// doInBackground reads element 0.
  						String[] emailstr = {
  								email.getText().toString()
  						};
  						
  						// With an empty e-mail the dialog just closes, with no request and no
  						// message.
  						if(!emailstr[0].isEmpty()) {
  							new NovaSenha().execute(emailstr);
  						}
  				      
  				    }
  				  })
  				  
  				  .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
  				      
  					public void onClick(DialogInterface dialog, int which) {
  						dialog.dismiss();
  					}
  				      
  				  })
  		
  				  .show();
	  					
  				}
  				else {
  					msgAlerta("Erro", "É necessário estar conectado para reenviar sua senha.", 1, "Fechar", Login.this);	
  				}

          
  			}
  		  });

    }

    
    /**
     * Only calls through to the superclass; onStop does the same.
     */
    @Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		
	}

	
    
    //_____NOVA SENHA CLASS________________________________________________________________
	
    private class NovaSenha extends AsyncTask <String, Void, String> {
    	
    	/**
    	 * Returns the server's "retorno" string, or null when the e-mail is empty, the reply is
    	 * null or unparsable, or it lacks that key.
    	 */
    	@Override
        protected String doInBackground(String... email) {
    		
    		String senha;
    		
    		senha	= null;
    		
    		if(email[0] != null && !email[0].equals("")) {
    			
                Json json = new Json(Login.this);
                String url = getString(R.string.url_api)+"esqueci.php";
                String params;
                // UTF-8 is always supported in Java, so in practice the raw-text fallback is never
                // taken.
                try {
                	params = "email="+URLEncoder.encode(email[0], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                	params = "email="+email[0];
                }
                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                
                log("pega pagina "+uriBuilder.build().toString());
                
                // The encoded form text goes as a second argument, separate from the esqueci.php
                // URL.
                json.pegarJson(uriBuilder.build().toString(), params);
    			
                try {
                	
                	JSONObject response = json.retornaJsonObject();
                	
                	if(response != null) {
                		if(response.has("retorno"))
                			senha	= response.getString("retorno");
                	}
                	                	
                } catch (JSONException e) {
        			log("não baixou...");
        			e.printStackTrace();
        		}
                
    		}
                
				return senha;
		}
    	
    	@Override
        protected void onPostExecute(String result) {
    		
    		// Only the exact reply "inexistente" counts as an unknown e-mail. A null result, from
    		// a network or parse failure, is shown as an error.
    		if(result == null) {
    			msgAlerta("Erro", "Não foi possível reenviar sua senha. Verifique sua conexão com a internet.", 1, "Fechar", Login.this);
    		}
    		else if(!result.equals("inexistente")) {   		
    			msgAlerta("Sucesso", "Sua senha será enviada para seu e-mail.", 1, "Fechar", Login.this);
    		}
    		else {
    			msgAlerta("Erro", "O e-mail informado não está cadastrado", 1, "Fechar", Login.this);
    		}
    		
    	}
    	
    }

    
    
}
