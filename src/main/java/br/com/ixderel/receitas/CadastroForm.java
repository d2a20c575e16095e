/*
 * Android sign-up screen that reads name, surname, email, both passwords, sex, terms and
 * newsletter choices and birth date into a Usuario, then sends them to the cadastro.php endpoint
 * in a background task. Submission happens only with a connection, with the terms accepted and
 * after Usuario.validar passes. The usuario field is shared state: the click handler fills it
 * before the task starts and onPostExecute reads it back. On a reply with id_sessao it stores the
 * user through UsuarioDao and in the "ixderel" preferences and opens Menu. A reply with "Aviso"
 * has its messages joined into one alert.
 */
package br.com.ixderel.receitas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CadastroForm extends BaseActivity {
    /**
     * Rebuilt on each submit click; onPostExecute completes and saves whatever object this field
     * holds when it runs, not the task's argument.
     */
    private Usuario usuario;
    private static String TAG = "CADASTROFORM";

    private char aceitoParceiros;
    private char aceitoTermo;
    private String confirmarSenha;
    private String email;
    private String nome;
    private String senha;
    private char sexo;
    private String sobrenome;

    Button btCancelar;
    Button btEntrar;
    Button btTermo;
    DatePicker dtNasc;
    EditText edtConfirmarSenha;
    EditText edtEmail;
    EditText edtNome;
    EditText edtSenha;
    EditText edtSobrenome;
    FrameLayout frmdata;
    LinearLayout llnews;
    LinearLayout llsexo;
    LinearLayout lltermo;
    RadioGroup radgNews;
    RadioGroup radgSexo;
    RadioGroup radgTermo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cadastro_form);

        Button btVoltar = (Button) findViewById(R.id.topo_btVoltar);
        btVoltar.setText("Cancelar");
        TextView tvTituloPrincipal = (TextView) findViewById(R.id.topo_ixderel);
        tvTituloPrincipal.setText("Cadastro");
        ImageButton ibTopoNone = (ImageButton) findViewById(R.id.topo_btMudaVisu);
        ibTopoNone.setVisibility(View.GONE);

        Button btDataNasc = (Button) findViewById(R.id.cadastro_form_btDataNasc);
        frmdata = (FrameLayout) findViewById(R.id.cadastro_form_frmData);
        llsexo = (LinearLayout) findViewById(R.id.cadastro_form_llSexo);
        lltermo = (LinearLayout) findViewById(R.id.cadastro_form_llTermo);
        llnews = (LinearLayout) findViewById(R.id.cadastro_form_llNews);
        btEntrar = (Button) findViewById(R.id.cadastro_form_btEntrar);
        edtNome = (EditText) findViewById(R.id.cadastro_form_edtNome);
        edtSobrenome = (EditText) findViewById(R.id.cadastro_form_edtSobreNome);
        edtEmail = (EditText) findViewById(R.id.cadastro_form_edtEmail);
        edtSenha = (EditText) findViewById(R.id.cadastro_form_edtSenha);
        edtConfirmarSenha = (EditText) findViewById(R.id.cadastro_form_edtConfirmeSenha);
        radgSexo = (RadioGroup) findViewById(R.id.cadastro_form_radgSexo);
        radgTermo = (RadioGroup) findViewById(R.id.cadastro_form_radgTermo);
        radgNews = (RadioGroup) findViewById(R.id.cadastro_form_radgNews);
        dtNasc = (DatePicker) findViewById(R.id.cadastro_form_dtNasc);
        btTermo = (Button) findViewById(R.id.cadastro_form_btTermo);
        // Same view as btVoltar above, relabelled "Cancelar"; its click only finishes this
        // activity.
        btCancelar = (Button) findViewById(R.id.topo_btVoltar);
        Button btFechar = (Button) findViewById(R.id.cadastro_form_btFechar);

        // Shows the date frame over the lower rows. They become INVISIBLE rather than GONE, so
        // they keep their space; btFechar reverses this and removes the frame with GONE.
        btDataNasc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frmdata.setVisibility(View.VISIBLE);
                llsexo.setVisibility(View.INVISIBLE);
                lltermo.setVisibility(View.INVISIBLE);
                llnews.setVisibility(View.INVISIBLE);
                btEntrar.setVisibility(View.INVISIBLE);

            }
        });

        btFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frmdata.setVisibility(View.GONE);
                llsexo.setVisibility(View.VISIBLE);
                lltermo.setVisibility(View.VISIBLE);
                llnews.setVisibility(View.VISIBLE);
                btEntrar.setVisibility(View.VISIBLE);
            }
        });

        // Opens the terms screen on top of this one, so the typed values are still here on return.
        btTermo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CadastroForm.this, Termo.class);
                startActivity(intent);
            }
        });

        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CadastroForm.this.finish();
            }
        });

        btEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VerificaInternet vinternet = new VerificaInternet(CadastroForm.this);

                boolean conectadoInternet = vinternet.estaConectado();

                // Without a connection nothing is read or sent; only an alert is shown.
                if (conectadoInternet) {

                    usuario = new Usuario();

                    usuario.nome = edtNome.getText().toString();
                    usuario.sobrenome = edtSobrenome.getText().toString();
                    usuario.email = edtEmail.getText().toString();
                    usuario.senha = edtSenha.getText().toString();
                    usuario.confirmarSenha = edtConfirmarSenha.getText().toString();

                    // With no radio button checked the id is -1, so neither branch runs and sexo
                    // keeps whatever Usuario starts with. The same holds for the terms and
                    // newsletter groups below.
                    int selectedId = radgSexo.getCheckedRadioButtonId();

                    if(selectedId == R.id.cadastro_form_rbFeminino){
                        usuario.sexo = 'F';
                    }else if (selectedId == R.id.cadastro_form_rbMasculino){
                        usuario.sexo = 'M';
                    }

                    selectedId = radgTermo.getCheckedRadioButtonId();

                    if(selectedId == R.id.cadastro_form_rbTermoSim){
                        usuario.aceitoTermo = 'S';
                    }else if (selectedId == R.id.cadastro_form_rbTermoNao){
                        usuario.aceitoTermo = 'N';
                    }

                    selectedId = radgNews.getCheckedRadioButtonId();

                    if(selectedId == R.id.cadastro_form_rbNewsSim){
                        usuario.aceitoNews = 'S';
                    }else if (selectedId == R.id.cadastro_form_rbNewsNao){
                        usuario.aceitoNews = 'N';
                    }

                    // DatePicker months start at 0, hence the +1. For example, 5 March 2001 gives
                    // day 5 and month 2, which becomes "05/03/2001"; the year is not padded.
                    usuario.dtNascimento = String.format("%02d", dtNasc.getDayOfMonth()) + "/"
                                         + String.format("%02d", dtNasc.getMonth() + 1) + "/"
                                         + dtNasc.getYear();

                    //verifica se o usuario concordou com os termos
                    if(usuario.aceitoTermo == 'S'){

                        try {

                            // Any exception from validar stops the submit, and its message becomes
                            // the alert text.
                            usuario.validar();

                            Cadastrar cad = new Cadastrar();
                            // An AsyncTask instance can run only once, so each click creates a new
                            // one.
                            cad.execute(usuario);

                        } catch (Exception e) {

                            msgAlerta("Aviso", e.getMessage(),
                                    1, "Ok", CadastroForm.this);
                        }



                    }else {
                        msgAlerta("Aviso", "É necessário aceitar os termos para se cadastrar.",
                                1, "Fechar", CadastroForm.this);
                    }

                }else {
                    msgAlerta("Aviso", "É necessário estar conectado à internet para se cadastrar.",
                            1, "Fechar", CadastroForm.this);
                }
            }
        });
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * doInBackground does the network call off the UI thread; onPostExecute then runs on the UI
     * thread with its result, which may be null.
     */
    public class Cadastrar extends AsyncTask<Usuario,Void,JSONObject> {
        @Override
        public JSONObject doInBackground(Usuario... args){
            Usuario user = args[0];

            Json json = new Json(CadastroForm.this);

            // The file name is appended with no separator, so url_api has to supply any trailing
            // slash itself.
            String url = getString(R.string.url_api);
            url+="cadastro.php";

            // Form-style body sent to cadastro.php, the typed values URL-encoded. confirmarSenha and
            // aceitoTermo are not part of it; the terms check happens only on the client.
            String parametros = "nome="+Uri.encode(user.nome)+"&sobrenome="+Uri.encode(user.sobrenome)+"&email="+Uri.encode(user.email)+"&senha="+Uri.encode(user.senha)+"&datanasc="+user.dtNascimento+"&sexo="+user.sexo+"&optin="+user.aceitoNews;

            // No query parameters are added, so the built string is just the parsed URL; the form
            // values travel in parametros.
            Uri.Builder uri = Uri.parse(url).buildUpon();
            log("pega pagina " + uri.build().toString());
            json.pegarJson(uri.build().toString(),parametros);

            JSONObject dados = null;

            // If the reply cannot be parsed, null is returned. onPostExecute then shows the
            // message asking the user to check the internet.
            try{
                dados = json.retornaJsonObject();
            }catch(JSONException ex){
                Log.e(TAG, "Erro ao realizar o cadastro");
                ex.printStackTrace();
            }

            return dados;
        }

        @Override
        public void onPostExecute(JSONObject dados){

            // Checks the keys in order: id_sessao means success, Aviso means server-side
            // validation messages, and anything else gets a generic retry alert.
            if(dados != null){
                if(dados.has("id_sessao")){
                    try {

                        // getString throws JSONException if the id_sessao value cannot be read as
                        // a string; that lands in the catch below, and nothing is saved.
                        usuario.id_sessao = dados.getString("id_sessao");
                        // The email doubles as the login of the stored user.
                        usuario.login = usuario.email;

                        // The user is stored locally before the preferences, and both happen
                        // before Menu opens.
                        UsuarioDao udao = new UsuarioDao(CadastroForm.this);
                        udao.salvaUsuario(usuario);
                        //marca que o usuario esta logado
                        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("ixderel", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sEditor = sharedPrefs.edit();
                        // apply writes asynchronously. The session id and name are what mark the
                        // user as logged in under the "ixderel" preferences.
                        sEditor.putString("id_sessao", usuario.id_sessao);
                        sEditor.putString("nome", usuario.nome);
                        sEditor.apply();

                        Intent it = new Intent(CadastroForm.this, Menu.class);
                        // Menu receives abre_ajuda set to true.
                        it.putExtra("abre_ajuda", true);
                        startActivity(it);

                    } catch (JSONException e) {
                        msgAlerta("Aviso", "Ocorreu um erro ao efetuar o cadastro\nTente novamente.",
                                1, "Fechar", CadastroForm.this);
                        Log.e(TAG, Arrays.toString(e.getStackTrace()));
                    }

                }else if(dados.has("Aviso")){

                    // getJSONObject throws if "Aviso" is not an object, for example a plain
                    // string, which falls to the outer catch.
                    try {
                        String avisos = "";

                        JSONObject objAvisos = dados.getJSONObject("Aviso");

                        Iterator<String> rootsKeys = objAvisos.keys();

                        // Each value's text is appended with a trailing newline, in the order the
                        // keys iterator returns them. For {"email":"invalid"} the alert reads
                        // "Ocorreu(ram) o(s) seguinte(s) erro(s):invalid" followed by a newline.
                        while( rootsKeys.hasNext() ) {
                            String chave = rootsKeys.next();

                            // A failing key shows its own alert and logs, but the loop goes on
                            // with the remaining keys.
                            try {
                                avisos += objAvisos.get(chave).toString() + "\n";
                            } catch (JSONException e) {
                                msgAlerta("Aviso", "Ocorreu um erro ao efetuar o cadastro\nTente novamente.",
                                        1, "Fechar", CadastroForm.this);
                                Log.e(TAG, Arrays.toString(e.getStackTrace()));
                            }
                        }

                        // An empty "Aviso" object produces no alert at all.
                        if (!avisos.equals("")){
                            msgAlerta("Aviso", "Ocorreu(ram) o(s) seguinte(s) erro(s):" + avisos,
                                    1, "Fechar", CadastroForm.this);
                        }


                    } catch (JSONException e) {
                        msgAlerta("Aviso", "Ocorreu um erro ao efetuar o cadastro\nTente novamente.",
                                1, "Fechar", CadastroForm.this);
                        Log.e(TAG, Arrays.toString(e.getStackTrace()));
                    }

                }else{
                    // Reached when the reply parses but has neither id_sessao nor Aviso.
                    msgAlerta("Aviso", "Ocorreu um erro ao efetuar o cadastro\nTente novamente",
                            1, "Fechar", CadastroForm.this);
                }
            }else{
                // Covers a failed parse in doInBackground, so the message points at connectivity.
                msgAlerta("Aviso", "Não foi possível efetuar o cadastro\nVerifique sua internet e tente novamente.",
                        1, "Fechar", CadastroForm.this);
            }

        }
    }

}
