/*
 * Shows one recipe in a fragment and lets the user share it, zoom its picture, upload a photo,
 * save it to or remove it from the local recipe book, watch its videos, and read or post comments.
 * onCreateView wires the header and upload buttons, then calls carregaDados, which starts a single
 * DownloadJsonReceita task. That task reads the recipe from the local database when offline, or
 * from the API when online, and falls back to the local copy ignoring its validity. Its
 * onPostExecute passes the recipe to update, which fills every section and closes the progress
 * dialog. Comments load page by page: baixa_json_comentario and update_comentario share the
 * comentarios pager, arr_comentarios, total_comentario and loading. onPause closes and clears both
 * DAOs, and onResume recreates them through carregaDados.
 */
package br.com.ixderel.receitas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixderel.funcoes.Ads;
import br.com.ixderel.funcoes.Comentario;
import br.com.ixderel.funcoes.ImageLoader;
import br.com.ixderel.funcoes.Imagem;
import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.PegaUrlImagem;
import br.com.ixderel.funcoes.Utils;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.helpers.CustomViewPager;
import br.com.ixderel.persistencia.AdUnit;
import br.com.ixderel.persistencia.AdUnitList;
import br.com.ixderel.persistencia.ReceitaDao;
import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Receita extends BaseFragment {
	
	/**
	 * Root view inflated in onCreateView; update, the listeners and the row helpers all look up
	 * their widgets through it, so none of them may run before onCreateView.
	 */
	private View v;
    /**
     * Recipe code and kind taken from the fragment arguments. tipo 'A' selects the JSON-structured
     * ingredients and steps and the plain API endpoints; any other value selects the "-cooknauta"
     * endpoints.
     */
    private int id;
    private char tipo;
    protected static final String TAG = "[RECEITA]";
    /**
     * Set only by update; the share and book listeners check it for null because they can be
     * tapped before the download finishes.
     */
    private br.com.ixderel.persistencia.Receita obj_receita;
    
    private ImageView smallIconView;
    private TextView smallTitleView, smallDescView, smallBtnView;
    private RatingBar smallRatingView;

    private ImageView bigImgView, iconView;
    private TextView descView, btnView, titleView, bigDescView;
    private RatingBar ratingView;
    private View bgView;
    private Intent intentLupa, intentFoto;
    private ReceitaDao rdao;
    private UsuarioDao usrdao;
    private Usuario u;
	/**
	 * urlImg holds the resolved "f2" picture URL that the zoom button forwards. It is written when
	 * the local picture file is missing and when the recipe is downloaded.
	 */
	private String img, urlImg;
	
	private RelativeLayout smallADLayout;
    private RelativeLayout bigADLayout;
    
    private static final int PID = 10994;
    private static final int CACHE_SIZE = 1;
    /**
     * Acts as a run-once guard: carregaDados starts a download only while this is null, and
     * nothing in the shown code resets it, so each fragment instance downloads once. onDestroy
     * cancels it.
     */
    private DownloadJsonReceita downloadJsonReceita;
    
    /**
     * Shown in onPreExecute and closed at the end of update, on a failed load, and in onPause.
     */
    private CookProgressDialog progress;
    private ImageView img_receita;
    
    // Listview
    private FrameLayout frame_comentario;
	/**
	 * Total taken from the "t" field of the latest comment page; update_comentario appends rows
	 * only while it is above zero.
	 */
	private int total_comentario;
	private ListView listview_comentario;
	private ComentarioAdapter adapter_comentario;
	/**
	 * Set by the scroll listener when it asks for a page. It is cleared when that page is appended
	 * to an existing adapter, or at once when there is no connection, so only one page request
	 * runs at a time.
	 */
	private boolean loading = false;
	private ProgressBar progress_bar;
	private ArrayList<br.com.ixderel.persistencia.Comentario> lista_comentario;
	/**
	 * Holds only the most recently fetched page. It is reset to null before each fetch, so a
	 * failed fetch appends nothing.
	 */
	private JSONArray arr_comentarios;
    private View footerView;
    /**
     * Pager created lazily by the first comment fetch. It keeps the current and last page numbers
     * that the scroll listener and update_comentario compare.
     */
    private Comentario comentarios;
    
    private TextView txtIngrediente;
    
    private Button bt_incluir;
	
	private JSONArray arr_video_tecnica;
    private ImageView bt_anterior,bt_proximo;
    private Gallery galeria_video_tecnica;
    /**
     * Orientation captured in onCreate; onCreateView opens the kitchen mode screen when it is
     * landscape.
     */
    private int requestedOrientation;
    private SharedPreferences prefs;
    private ImageView imgVideo, imgBtPlay;
    private String idVideoReceita;
    private ImageLoader imageLoader;
    private ProgressBar loadView;
    private VerificaInternet vnet;
	private FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Read here, before any view exists, so that onCreateView can decide on the landscape
		// redirect.
		requestedOrientation = this.getResources().getConfiguration().orientation;
		vnet = new VerificaInternet(getActivity());
		
		// Static flag on CustomViewPager, so this affects every user of that class and not just
		// this fragment.
		CustomViewPager.permitirScroll = true;
		
		this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

    /**
     * Builds the screen and wires every listener that does not depend on the recipe. Listeners
     * that need recipe data are attached later in update.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        v = inflater.inflate(R.layout.receita, container, false);

        prefs = this.getActivity().getSharedPreferences("ixderel", Context.MODE_PRIVATE);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //não desliga a tela
        
        String target = this.prefs.getString("target", null);
        Bundle params = new Bundle();
        if(target != null){
        	params.putString("target", target);
        }
        
        progress = new CookProgressDialog(this.getActivity());

        Bundle extras = getArguments();

        // Both "id" and "tipo" are expected in the arguments. Without them Home is started, but
        // this method still runs with id 0, and DownloadJsonReceita then returns null for id 0,
        // which leads to the error alert and a back press.
        if(extras != null) {
            this.id = extras.getInt("id");
            this.tipo = extras.getChar("tipo");
        }else{
        	Intent it = new Intent();
        	it.setClass(this.getActivity(), Home.class);
            this.startActivity(it);
        }
        
        setaIxdeRel(R.id.topo_ixderel,v);  
        
        this.img_receita = (ImageView)v.findViewById(R.id.receita_imgReceita);
        this.imgVideo = (ImageView)v.findViewById(R.id.receita_imgVideo);
        this.imgBtPlay = (ImageView)v.findViewById(R.id.receita_imgBtPlay);
        this.bt_incluir = (Button)v.findViewById(R.id.receita_bt_incluir);
    
        ImageButton ib = (ImageButton) v.findViewById(R.id.topo_btMudaVisu);

        ib.setImageResource(R.drawable.ico_share_export);
        ib.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(obj_receita != null){		
					// Share link by kind: for codigo 42, tipo 'A' gives url_ixderel +
					// "exibir-receita.php?codigo=42", and any other tipo gives
					// "exibir-receita-cooknauta.php?codigo=42".
					String tipo_url = obj_receita.tipo == 'A' ? "" : "-cooknauta";
					String url = context.getString(R.string.url_ixderel)+"exibir-receita"+tipo_url+".php?codigo="+obj_receita.codigo;
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					// With this flag, the shared activity is removed from the task if the task is
					// later reset from the launcher.
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, obj_receita.titulo);
					sendIntent.putExtra(Intent.EXTRA_TEXT, url);
					startActivity(Intent.createChooser(sendIntent, "Compartilhar "+obj_receita.titulo));
				}
			}
		});
        
        this.frame_comentario = (FrameLayout)v.findViewById(R.id.receita_frame_comentario);
        
        ImageButton btFechaComentario = (ImageButton)v.findViewById(R.id.receita_btFechaComentario);
        btFechaComentario.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				frame_comentario.setVisibility(View.GONE);
			}
		});
        
        Button bt_voltar = (Button)v.findViewById(R.id.topo_btVoltar);
        bt_voltar.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        
        // Lupa
        ImageButton btLupa = (ImageButton)v.findViewById(R.id.receita_btLupa);
        // The zoom screen gets code, kind and urlImg. urlImg is only filled when the picture was
        // resolved remotely, so it carries whatever value the last resolution left.
        btLupa.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                intentLupa = new Intent(getActivity(), Zoom.class);

                intentLupa.putExtra("codigo", id);
                intentLupa.putExtra("tipo", tipo);
                intentLupa.putExtra("img", urlImg);

                startActivity(intentLupa);
            }
        });
        
        // The redirect does not stop this fragment: it still finishes building its view and starts
        // loading the recipe behind the kitchen mode screen.
        if(this.requestedOrientation == Configuration.ORIENTATION_LANDSCAPE){
        	Intent it = new Intent(getActivity(), ModoCozinha.class);
        	it.putExtra("codigo", this.id);
        	it.putExtra("tipo", this.tipo);
            this.startActivity(it);
        }
        
        ImageButton bt_upload = (ImageButton)v.findViewById(R.id.receita_bt_upload);
        bt_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Upload requires a stored "id_sessao" first, then a live connection; each failure
				// shows its own alert.
				SharedPreferences prefs = getActivity().getSharedPreferences("ixderel", Context.MODE_PRIVATE);
				String sessao = prefs.getString("id_sessao", null);
				
				if(sessao == null){
					msgAlerta("Aviso", "É necessário estar logado para enviar uma foto ao IxdeRel" , 1, "Fechar");
				}else{
		        	boolean conexao = vnet.estaConectado();
		        	if(conexao){
		    			// These edits are only written by apply() in the Câmera or Galeria
		    			// handlers. Cancelar dismisses without applying, so the preferences stay
		    			// as they were.
		    			final SharedPreferences.Editor editor = prefs.edit();
		    			editor.putInt("abriuConfirmaImagem", 0);
		    			
		    			intentFoto = new Intent(getActivity(), ConfirmaImagem.class);
		    			
		    			editor.putInt("imagemCodigo", id);
		    			// Kind is stored as a one-character string, for example "A".
		    			editor.putString("imagemTipo", String.valueOf(tipo));
		    			
						final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
						alert.setMessage("Selecione a origem da foto.");
						// With the legacy AlertDialog setters, setButton fills the positive slot,
						// setButton2 the negative slot and setButton3 the neutral slot. Câmera
						// records origin "C" and Galeria records "G"; each applies all pending
						// edits before opening ConfirmaImagem.
						alert.setButton("Câmera", new DialogInterface.OnClickListener() {
							@Override
								public void onClick(DialogInterface dialog, int which) {
								editor.putString("imagemOrigem", "C");
								editor.apply();
								dialog.dismiss();
								startActivity(intentFoto);
							}
						});
						alert.setButton2("Cancelar", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
						alert.setButton3("Galeria", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								editor.putString("imagemOrigem", "G");
								editor.apply();
								dialog.dismiss();
								startActivity(intentFoto);
							}
						});
						alert.show();
		        	}else{
		        		msgAlerta("Aviso", "É necessário estar conectado à internet para enviar uma foto para o IxdeRel" , 1, "Fechar");
		        	}
				}
			}
		});
                
        this.txtIngrediente = (TextView)v.findViewById(R.id.receita_txtTituloIngrediente);
        
        // onResume calls this again right after. There the non-null task guard prevents a second
        // download, and only the DAOs closed by onPause are recreated.
        this.carregaDados();
        
        return v;
    }

    /**
     * Opens the mobile YouTube watch page for idVideoReceita with ACTION_VIEW. It is only
     * reachable from listeners that update attaches after it has set that id.
     */
    private void abrirVideoReceita(){            								
		String url_video = "http://m.youtube.com/watch?v="+idVideoReceita;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url_video));
		startActivityForResult(i, 1);
    }
    
    /**
     * Fills every recipe section on the main thread; DownloadJsonReceita.onPostExecute calls it
     * with a non-null recipe. Malformed ingredient, step or technique JSON throws JSONException
     * out of this method, and the caller turns that into an alert and a back press. The DAOs and
     * user are recreated here because onPause may have cleared them while the download ran.
     */
    private void update(br.com.ixderel.persistencia.Receita obj_receita) throws JSONException {    	
    	// A local loader, separate from the imageLoader field, used for the picture and the video
    	// thumbnail.
    	ImageLoader imageLoader = new ImageLoader(getActivity());
    	this.obj_receita = obj_receita;
    	if(rdao == null){
    		rdao = new ReceitaDao(this.getActivity());
    	}
    	if(usrdao == null){
            usrdao = new UsuarioDao(this.getActivity());
    	}
    	if(u == null){
    		u = this.usrdao.getDados();
    	}

		// Ad units are filtered by the recipe's category from Menu.adUnits. The "fullbanner" unit
		// goes to the middle slot and "fullbannerbottom" to the footer.
		List<AdUnit> adunits = AdUnitList.getAdUnitByCategoria(Menu.adUnits, obj_receita.categoria);
		
		/* ***** meio ***** */
	    RelativeLayout receita_fullBanner = (RelativeLayout)	v.findViewById(R.id.receita_fullBanner_meio);
	    AdUnit adunit = AdUnit.getAdUnit(adunits, "fullbanner");
	    Ads.setAd(adunit, receita_fullBanner, this.context);
		
		/*****  Rodape ******/
	    RelativeLayout rodape = (RelativeLayout)	v.findViewById(R.id.receita_fullBanner);
	    AdUnit adunit_rodape = AdUnit.getAdUnit(adunits, "fullbannerbottom");
	    Ads.setAd(adunit_rodape, rodape, this.context);
        
        // A locally saved picture takes priority. For tipo 'A' and id 42 the path is the external
        // storage root plus "/ixderel/img_A_42.jpg", decoded downsampled toward 75 by 75. Only
        // when that file is missing is the remote "f2" URL resolved.
        Bitmap imgFundo = Imagem.decodeSampledBitmapFromFile(Environment.getExternalStorageDirectory().toString() + "/ixderel/img_"+tipo+"_"+id+".jpg", 75, 75);
        
        if(imgFundo != null){
            this.img_receita.setImageBitmap(imgFundo);
        }else{
            String url = PegaUrlImagem.Pega(obj_receita.urlImagem, tipo,"f2",getActivity());
            this.urlImg = url;
            Log.i(TAG,"[Imagem]: "+url);

            imageLoader.DisplayImage(url, this.img_receita, R.drawable.receita_stub_75,70);
        }

        // -- Nome da receita
        TextView txtTitulo = (TextView)v.findViewById(R.id.receita_txtTitulo);
        // The same title fills both the header text and the recipe name.
        txtTitulo.setText(obj_receita.titulo);
        TextView txtNomeReceita = (TextView)v.findViewById(R.id.receita_txtNomeReceita);
        txtNomeReceita.setText(obj_receita.titulo);
        
        // rating bar
        RatingBar ratingBar =(RatingBar)v.findViewById(R.id.receita_ratingBar);
        
        // Ratings below 1 hide the bar entirely: 0 or 0.5 hide it, while 3.5 shows three and a
        // half stars.
        if(obj_receita.rating < 1){
            ratingBar.setVisibility(View.GONE);
        }else{
            ratingBar.setRating(Float.valueOf(obj_receita.rating));
        }

        ImageView imgRendimento = (ImageView)v.findViewById(R.id.receita_imgRendimento);
        TextView txtRendimento = (TextView)v.findViewById(R.id.receita_txtRendimento);
        Integer porcoes = obj_receita.porcoes;
        
        // Zero portions hides both the icon and the text. Exactly 1 uses the singular string; 4
        // shows "4 " followed by the plural string.
        if(porcoes == 0){
            imgRendimento.setVisibility(View.GONE);
            txtRendimento.setVisibility(View.GONE);
        }else{
            txtRendimento.setText(porcoes+" "+(porcoes == 1 ? getString(R.string.receita_porcao) : getString(R.string.receita_porcoes)));
        }
        
		if(obj_receita.video != null && !obj_receita.video.equals("")){			
			idVideoReceita = obj_receita.video.replaceAll(".*/([^&]+)(&.*)?", "$1");
			imageLoader.DisplayImage("https://img.youtube.com/vi/"+idVideoReceita+"/default.jpg", this.imgVideo);
			
			this.imgVideo.setVisibility(View.VISIBLE);
			this.imgBtPlay.setVisibility(View.VISIBLE);
			
			this.imgVideo.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					abrirVideoReceita();
				}
			});
			this.imgBtPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					abrirVideoReceita();
				}
			});
		}
        
        // Ingredientes
        if(tipo == 'A'){        	
        	// For tipo 'A' the field holds {"ingredientes":[{"nome":...,"item":[...]}]}. A group
        	// named "Principal" gets no heading row, so groups "Principal" and "Cobertura" render
        	// Principal's items first, then a bold-italic "Cobertura" row and its items. An empty
        	// string adds no rows and leaves the heading visible.
        	String ingredientes = obj_receita.ingredientes;
        	if(!ingredientes.equals("")){
	        	JSONObject json = new JSONObject(ingredientes);
	        	JSONArray arr = json.getJSONArray("ingredientes");            	
	        	for(int i = 0; i < arr.length(); i++){
	            	JSONObject ingrediente = arr.getJSONObject(i);
	            	String nome_ingrediente = ingrediente.getString("nome");
	        		if(!nome_ingrediente.equals("Principal")){
	        			addLinhaTitulo(nome_ingrediente);
	        		}
            		JSONArray lista_ingredientes = ingrediente.getJSONArray("item");            		
            		for(int j = 0; j < lista_ingredientes.length(); j++){            			
            			addLinha(lista_ingredientes.getString(j));
            		}
            	}
        	}
        }else{
	        if(obj_receita.ingredientes.equals("")){
	            this.txtIngrediente.setVisibility(View.INVISIBLE);
	        }else{
		        // Other kinds hold plain text split on CRLF, one bullet row per line. Lines
		        // separated by a bare newline stay together in one row.
		        String ingredientes[] = obj_receita.ingredientes.split("\\r\\n");
	            for(String ingrediente : ingredientes){
	            	addLinha(ingrediente);
	            }
	        }
        }
        
        String texto = "";
        TextView txtModoDePreparo = (TextView) v.findViewById(R.id.receita_txtModoDePreparo);
        if(tipo == 'A'){
        	// The steps are joined into HTML. A non-"Principal" name becomes an italic bold
        	// heading, preceded by a break unless it is the first entry. For example,
        	// [{Principal,"Misture."},{Calda,"Ferva."}] gives
        	// "Misture.<br><i><b>Calda</b></i><br>Ferva.".
        	JSONObject json = new JSONObject(obj_receita.preparo);
        	JSONArray arr = json.getJSONArray("modo");            	
        	for(int i = 0; i < arr.length(); i++){
            	JSONObject modo = arr.getJSONObject(i);
            	String nome_titulo_modo = modo.getString("nome");
            	if(!nome_titulo_modo.equals("Principal")){
            		if(i > 0){
            			texto += "<br>";
            		}
            		texto += "<i><b>"+nome_titulo_modo+"</b></i><br>";
            	}
        		String item_modo = modo.getString("passo");      			
            	texto += item_modo;
        	}
        	// Remaining CRLF pairs become <br> so Html.fromHtml keeps the line breaks; a bare
        	// newline would collapse to a space.
        	txtModoDePreparo.setText(Html.fromHtml(texto.replaceAll("\\r\\n", "<br>")));
        }else{
	        txtModoDePreparo.setText(Html.fromHtml(obj_receita.preparo.replaceAll("\\r\\n", "<br>")));
        }
        
		// Toggles the recipe's presence in the book. A recipe not in the book is saved under the
		// user's login, or "ccook" when no user was loaded. A recipe already in the book has its
		// sync status set to 'D'. The button label and icons are flipped to match.
		this.bt_incluir.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// alterou stays 1 (failure) when obj_receita is null, so the error toast is shown;
				// acao switches to 'D' only on the removal branch and selects the "will be removed"
				// message and the add-button look.
				int alterou = 1;
				char acao = 'A';
				if(obj_receita != null){
					// rdao is null here after onPause has run, so it is recreated before use.
					if(!(rdao instanceof ReceitaDao)){
						rdao = new ReceitaDao(getActivity());
					}
					boolean existe = rdao.verificaReceitaLivro(obj_receita.codigo, obj_receita.tipo, null);
					if(!existe){
						boolean con = rdao.salva(obj_receita, u != null ? u.login : "ccook");
						alterou = (con) ? 0 : 1;
					}else{
						boolean con = rdao.alteraStatusSync(obj_receita.codigo, obj_receita.tipo, 'D');
						acao = 'D';
						alterou = (con) ? 0 : 1;
					}
				}
				
				if(alterou != 0){
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Erro ao adicionar ao livro", Toast.LENGTH_LONG);
					toast.show();
				}else{
					// The "remove" look is set first; the removal branch just below overwrites it
					// with the "add" look.
					bt_incluir.setText(getText(R.string.receita_bt_remover));
					bt_incluir.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_receitas_favoritos_delete, 0, R.drawable.ico_receitas_favoritos_seta_up, 0);
					String msg_livro = "A receita foi incluída no livro de receitas";
					if(acao == 'D'){
                        bt_incluir.setText(getText(R.string.receita_bt_incluir));
                        bt_incluir.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_receitas_favoritos_add, 0, R.drawable.ico_receitas_favoritos_seta, 0);
						msg_livro = "A receita será removida do livro de receitas";
					}
					msgAlerta("Livro de Receitas", msg_livro, 1, "Ok", getActivity());
				}
			}
		});
		
		  // Tecnicas
        if(obj_receita.video_tecnica_txt != null){
        	// The technique field holds {"video_tecnica":[...]}. An empty array hides the button;
        	// otherwise the label is the count with the singular or plural string, for example "3
        	// " plus the plural string.
        	JSONObject json_video_tecnicas = new JSONObject(obj_receita.video_tecnica_txt);        	
        	JSONArray arr_video_tecnica = json_video_tecnicas.getJSONArray("video_tecnica");
        	
        	Button btTecnica = (Button) v.findViewById(R.id.receita_bt_tecnica);
        	
        	if(arr_video_tecnica.length() ==  0){
        		btTecnica.setVisibility(View.INVISIBLE);
        	}else{
	        	
				btTecnica.setText(arr_video_tecnica.length()+" "+(arr_video_tecnica.length() == 1 ? getString(R.string.receita_bt_tecnica) : getString(R.string.receita_bt_tecnicas)));
				
				btTecnica.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						FrameLayout frm_video = (FrameLayout)Receita.this.v.findViewById(R.id.receita_frmVideo);
						// The same button both opens and closes the video frame.
						frm_video.setVisibility(frm_video.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					}
				});
	        	
	        	galeria_video_tecnica = (Gallery)v.findViewById(R.id.receita_galeria_video_tecnica);
	        	// Builds one map per technique with title, URL, a YouTube thumbnail URL made from
	        	// the id extracted by the same regex as the recipe video, and stars, which fall
	        	// back to "0" when the key is missing or empty.
	        	final ArrayList<HashMap<String,String>> hashmap_video_tecnicas = new ArrayList<HashMap<String,String>>();
	        	for(int i = 0; i < arr_video_tecnica.length(); i++){
	        		HashMap<String,String> map = new HashMap<String,String>();
	        		JSONObject video_tecnica = arr_video_tecnica.getJSONObject(i);           		
	        		map.put("titulo", video_tecnica.getString("titulo"));
	        		map.put("url", video_tecnica.getString("url"));
	        		map.put("imagem", "https://img.youtube.com/vi/"+video_tecnica.getString("url").replaceAll(".*/([^&]+)(&.*)?", "$1")+"/default.jpg");
	        		if(!video_tecnica.has("estrelas") || video_tecnica.getString("estrelas").equals("")){
	        			map.put("estrelas", "0");
	        		}else{
	        			map.put("estrelas", video_tecnica.getString("estrelas"));
	        		}
	        		hashmap_video_tecnicas.add(map);
	        	}
	        	ReceitaGaleriaVideoTecnicaAdapter galeria_video_tecnica_adapter = new ReceitaGaleriaVideoTecnicaAdapter(getActivity(), hashmap_video_tecnicas);
	            galeria_video_tecnica.setAdapter(galeria_video_tecnica_adapter);  
	            
	            bt_anterior = (ImageView)v.findViewById(R.id.receita_btEsquerda);
	        	bt_proximo = (ImageView)v.findViewById(R.id.receita_btDireita);

                bt_anterior.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The arrows move the gallery by one item by feeding it D-pad key presses;
                        // the event argument is passed as null.
                        galeria_video_tecnica.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                    }
                });

	    		bt_proximo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        galeria_video_tecnica.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,null);
                    }
                });
	    		
	    		galeria_video_tecnica.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            	@Override
	                public void onItemClick(
	                        AdapterView<?> parent, View v, int position, long id) {
	            		// The clicked row id, cast to int, indexes the technique list. The video
	            		// id is extracted again from the stored URL, and any failure is only
	            		// logged.
	            		HashMap<String,String> map_video = hashmap_video_tecnicas.get((int)id);
	            		try {
		        			String codigo = map_video.get("url").replaceAll(".*/([^&]+)(&.*)?", "$1");
		        			
		        			String url_video = "http://m.youtube.com/watch?v="+codigo;
		        			Intent i = new Intent(Intent.ACTION_VIEW);
		        			i.setData(Uri.parse(url_video));
		        			startActivityForResult(i, 1);
	                    } catch (Exception e) {
	                        Log.e(TAG, "Erro ao abrir video técnica: "+e.getMessage());
	                    }
	            	}
	    		});
	    		
	    		galeria_video_tecnica.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // Parses the selected item's text as a number and adds one, then compares the
                    // result with the ends. Selected index 0 gives 1 and draws the left arrow off;
                    // with 3 items, index 2 gives 3 and draws the right arrow off. Any middle
                    // index draws both arrows on.
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v,
                            int position, long id) {
                    	int valor = Integer.parseInt(galeria_video_tecnica.getSelectedItem().toString()) + 1;
                    	if(valor == 1){
                    		bt_anterior.setImageResource(R.drawable.ico_resultado_galeria_seta_esquerda_off);
                    	}else{
                    		bt_anterior.setImageResource(R.drawable.ico_resultado_galeria_seta_esquerda);
                    	}
                    	if(valor == galeria_video_tecnica.getCount()){
                    		bt_proximo.setImageResource(R.drawable.ico_resultado_galeria_seta_direita_off);
                    	}else if(galeria_video_tecnica.getCount() > 0){
                    		bt_proximo.setImageResource(R.drawable.ico_resultado_galeria_seta_direita);
                    	}
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {                        
                    }
	    			
				});
        	}
        }else{
        	v.findViewById(R.id.receita_bt_tecnica).setVisibility(View.INVISIBLE);
        }
        
        // Comentários
        Button btComentario =(Button)v.findViewById(R.id.receita_bt_comentario);
        // The button shows the comment count from the recipe. Tapping it needs a connection and
        // toggles the panel.
        btComentario.setText(String.valueOf(obj_receita.total_comentarios));
		btComentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	boolean conexao = vnet.estaConectado();
            	if(conexao){
                	frame_comentario.setVisibility(frame_comentario.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                	// Each tap asks for the next page even when it closes the panel; past the last
                	// page nothing arrives and nothing is appended.
                	new baixa_json_comentario().execute();
            	}else{
            		msgAlerta("Aviso", "É necessário estar conectado para visualizar os comentários" , 1, "Fechar", getActivity());
            	}
            }
        });
		
        Button btComentar = (Button)v.findViewById(R.id.receita_btComentar);
        // Posting a comment needs a stored session. The rating form then replaces the submenu
        // until it is cancelled or sent.
        btComentar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = getActivity().getSharedPreferences("ixderel", Context.MODE_PRIVATE);
				String sessao = prefs.getString("id_sessao", null);
				
				if(sessao == null){
					msgAlerta("Aviso", "É necessário estar logado para comentar" , 1, "Fechar", getActivity());
				}else{
	        		FrameLayout frame_avalie = (FrameLayout)Receita.this.v.findViewById(R.id.receita_frame_avalie);
	            	frame_avalie.setVisibility(View.VISIBLE); 
	            	
	        		TableLayout receita_subMenu = (TableLayout)Receita.this.v.findViewById(R.id.receita_subMenu);
	        		receita_subMenu.setVisibility(View.INVISIBLE);
				}
			}
		});
        
        Button cancelComentar = (Button)v.findViewById(R.id.receita_btCancelarComentario);
        cancelComentar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
        		FrameLayout frame_avalie = (FrameLayout)Receita.this.v.findViewById(R.id.receita_frame_avalie);
            	frame_avalie.setVisibility(View.INVISIBLE); 
            	
        		TableLayout receita_subMenu = (TableLayout)Receita.this.v.findViewById(R.id.receita_subMenu);
        		receita_subMenu.setVisibility(View.VISIBLE);			
			}
		});
        
        Button btEnviarComentario = (Button)v.findViewById(R.id.receita_btEnviarComentario);
        btEnviarComentario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RatingBar nota = (RatingBar)Receita.this.v.findViewById(R.id.receita_ratingbar_nota);
				EditText assunto= (EditText)Receita.this.v.findViewById(R.id.receita_edtAssuntoComentario);
				EditText descricao = (EditText)Receita.this.v.findViewById(R.id.receita_edtComentario);
				
				// The rating round-trips through a string. Any value below 0.5 means no star was
				// picked. The checks run in order (rating, title, comment), and the first failure
				// alerts and stops.
				String _nota = String.valueOf(nota.getRating());
				String _assunto = assunto.getText().toString();
				String _desc = descricao.getText().toString();
				
				if(Float.parseFloat(_nota) < 0.5){
					msgAlerta("Aviso", "Você deve selecionar a nota" , 1, "Ok", getActivity());
				}else if(_assunto.equals("")){
					msgAlerta("Aviso", "Digite o título do comentário" , 1, "Ok", getActivity());
				}else if(_desc.equals("")){
					msgAlerta("Aviso", "Digite o comentário" , 1, "Ok", getActivity());
				}else{
					Log.e(TAG, "Valores: NOTA: "+_nota + " / ASSUNTO: "+_assunto + " / COMENT: "+_desc);
					
		    		// The array order (rating, title, text) must match the indexes EnviaComentario
		    		// reads from arg0.
		    		String[] parametros = {_nota, _assunto, _desc};
		    		new EnviaComentario().execute(parametros);  
				}
				
			}
		});
        
        if(this.rdao == null){
        	Log.e(TAG,"[ERRO NULL] rdao == null");
        }
        
        if(this.obj_receita == null){
        	Log.e(TAG,"[ERRO NULL] obj_receita == null");
        }
      
        // Sets the book button's initial look from whether the recipe is already in the local
        // book.
        if(this.rdao.verificaReceitaLivro(obj_receita.codigo, obj_receita.tipo, null)){
        	this.bt_incluir.setText(getText(R.string.receita_bt_remover));
        	bt_incluir.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_receitas_favoritos_delete, 0, R.drawable.ico_receitas_favoritos_seta_up, 0);
        }else{
        	this.bt_incluir.setText(getText(R.string.receita_bt_incluir));
        	bt_incluir.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_receitas_favoritos_add, 0, R.drawable.ico_receitas_favoritos_seta, 0);
        }
        
        // This is the only place where a successful load closes the dialog.
        progress.fechar();
    }
	
	/**
	 * Sends the comment in the background. The session id comes from UsuarioDao rather than the
	 * preferences checked by the button. The result is null when there is no session or the
	 * response does not parse.
	 */
	private class EnviaComentario extends AsyncTask<String, Void, JSONObject> {
		
        @Override
        protected JSONObject doInBackground(String... arg0) {
        	JSONObject retorno = null; 
        	UsuarioDao usuarioDao = new UsuarioDao(Receita.this.getActivity());
        	String id_sessao = usuarioDao.getIdSessao();
        	if(id_sessao != null){
        		String _nota = arg0[0];
        		String _assunto = arg0[1];
        		String _desc = arg0[2];
        		
        		Json json = new Json(getActivity());
        		// The typed title and comment are encoded, so '&', '=', '+' and accents reach the server intact.
        		String post = "id="+id+"&id_sessao="+id_sessao+"&titulo="+Uri.encode(_assunto)+"&comentario="+Uri.encode(_desc)+"&nota="+_nota;
    	        // The endpoint is chosen by kind: "receita-comentar.php" for 'A', and the
    	        // cooknauta variant otherwise.
    	        String url_comentario = (tipo == 'A') ? "receita-comentar.php" : "receita-cooknauta-comentar.php";            			        
    	        Uri.Builder builder = Uri.parse(getString(R.string.url_api)+url_comentario).buildUpon();
    			log("pega pagina "+builder.build().toString());
    			// The encoded form string is passed as the second argument, alongside the endpoint
    			// URL.
    			json.pegarJson(builder.build().toString(), post);
    	        try {
    	        	retorno = json.retornaJsonObject();
    			} catch (JSONException e) {
    				Log.e(TAG, "Erro ao enviar o comentário: "+e.getMessage());
    			}
        	}
        	return retorno;
        }
        
        /**
         * A "sucesso" or "Aviso" key shows its text, and a null result shows a generic error. A
         * response with neither key shows nothing. In every case the form is hidden and the
         * submenu restored.
         */
        @Override
        protected void onPostExecute(JSONObject retorno) {
        	if(retorno != null){
	        	if(retorno.has("sucesso")){
	            	try {
						msgAlerta("Sucesso",retorno.getString("sucesso"), 1, "Fechar", getActivity());
					} catch (JSONException e) {
						Log.e(TAG, "Erro ao fazer o parse do sucesso: "+e.getMessage());
					}    		
	        	}else if(retorno.has("Aviso")){
	        		try {
						msgAlerta("Aviso",retorno.getString("Aviso"), 1, "Fechar", getActivity());
					} catch (JSONException e) {
						Log.e(TAG, "Erro ao fazer o parse do erro."+e.getMessage());
					}
	        	}
        	}else{
				msgAlerta("Aviso","Ocorreu um erro ao enviar o comentário.", 1, "Fechar", getActivity());
        	}
    		FrameLayout frame_avalie = (FrameLayout)Receita.this.v.findViewById(R.id.receita_frame_avalie);
        	frame_avalie.setVisibility(View.INVISIBLE); 
        	
    		TableLayout receita_subMenu = (TableLayout)Receita.this.v.findViewById(R.id.receita_subMenu);
    		receita_subMenu.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Fetches the next comment page off the main thread and leaves the page and total in the
	 * shared fields. update_comentario then consumes them on the main thread.
	 */
	private class baixa_json_comentario extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			if(comentarios == null){	
				// The pager is built once, from the API base URL, the recipe id as text and the
				// kind, so later runs continue from its current page.
				comentarios = new Comentario(getString(R.string.url_api),String.valueOf(id),tipo);
			}			
			arr_comentarios = null;
			// When proxima_pagina returns false, for example past the last page, arr_comentarios
			// stays null and nothing is appended.
			if(comentarios.proxima_pagina(getActivity())){				
				try {
					arr_comentarios = comentarios.getArr_resultado().getJSONArray("c");
					total_comentario = Integer.parseInt(comentarios.getArr_resultado().getString("t"));
		    	} catch (JSONException e) {
		    		Log.w(TAG, "Erro: "+Arrays.toString(e.getStackTrace()));
		    	}catch (Exception e) {
		    		Log.w(TAG, "Erro: "+e.getMessage());
		    	}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			try {
				update_comentario();
			} catch (JSONException e) {
	    		Log.e(TAG, "Erro: "+Arrays.toString(e.getStackTrace()));
			}
		}
	}
	
	/**
	 * On its first call this binds the list, adds the loading footer and installs the scroll
	 * listener. Every call appends the current page to lista_comentario. The footer is added
	 * before setAdapter is first called below, which older ListView versions require.
	 */
	private void update_comentario() throws JSONException{
		try{
			if(listview_comentario == null){
				listview_comentario = (ListView)v.findViewById(R.id.receita_tabelaComentario);
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.footerView = inflater.inflate(R.layout.comentario_loading, null, false);
				
				
				listview_comentario.addFooterView(footerView);
				progress_bar = ((ProgressBar) footerView.findViewById(R.id.comentario_loading_progress_bar));
				progress_bar.setVisibility(View.VISIBLE);
			
   			    listview_comentario.setOnScrollListener(new AbsListView.OnScrollListener() {
		            private int limite_visivel = 5;
				    
					@Override
					public void onScrollStateChanged(AbsListView view,int scrollState) {	
					}
					
					// Requests the next page when the visible window comes within 5 rows of the
					// end and pages remain. With 20 rows and 4 visible, first item 12 gives 12+4+5
					// = 21 ≥ 20 and fetches; first item 10 gives 19 and waits.
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					    if (totalItemCount > 0 && comentarios.getPagina() < comentarios.getUltima_pagina()) {
					        if (firstVisibleItem + visibleItemCount + limite_visivel >= totalItemCount && !loading) {
					            loading = true;
					            progress_bar.setVisibility(View.VISIBLE);					        
						        Boolean conectado = new VerificaInternet(getActivity()).estaConectado();											
								// When offline, loading is cleared so a later scroll asks again.
								if(conectado){
								 	new baixa_json_comentario().execute();
								}else{
									loading = false;
								}
					        }
					    }
					}
				});
			}
				
			if(lista_comentario == null){
				lista_comentario = new ArrayList<br.com.ixderel.persistencia.Comentario>();
			}
			
			if(total_comentario > 0){					
				for(int i = 0; arr_comentarios != null && i < arr_comentarios.length(); i++){
					JSONObject json_comentario = arr_comentarios.getJSONObject(i);						
					br.com.ixderel.persistencia.Comentario comentario = new br.com.ixderel.persistencia.Comentario();
					// Entries use short keys: "e" stars, "t" title, "c" text, "d" date, "n"
					// signature. org.json's getString returns the text "null" for a JSON null, so
					// that text maps to 0 or an empty string, and a date gets the "em " prefix.
					comentario.nota = Float.parseFloat((!json_comentario.getString("e").equals("null")) ? json_comentario.getString("e") : "0");
					comentario.titulo = (!json_comentario.getString("t").equals("null")) ? json_comentario.getString("t") : "";
					comentario.comentario = (!json_comentario.getString("c").equals("null")) ? json_comentario.getString("c") : "";
					comentario.data = (!json_comentario.getString("d").equals("null")) ? "em "+json_comentario.getString("d")+" " : "";
					comentario.assinatura = (!json_comentario.getString("n").equals("null")) ? json_comentario.getString("n") : "";
				
			        lista_comentario.add(comentario);
				}
				// The first page creates the adapter but leaves loading untouched, since that
				// request came from the button. Later pages clear loading, and once the pager
				// reports the last page the footer is removed so no spinner remains.
				if(adapter_comentario == null){	
	            	adapter_comentario = new ComentarioAdapter(getActivity(), lista_comentario);
	            	listview_comentario.setAdapter(adapter_comentario);
	            	progress_bar.setVisibility(View.GONE);
				}else{
					adapter_comentario.notifyDataSetChanged();
					progress_bar.setVisibility(View.GONE);
					loading = false;
					if(comentarios.getPagina() == comentarios.getUltima_pagina()){
						listview_comentario.removeFooterView(footerView);
					}
				}
			}else{
				// With a zero total nothing is appended and the footer spinner stays visible.
				log("não achou nada!!");
			}
		}catch (JSONException e){
			e.printStackTrace();
        } catch (Exception e) {
            Log.w(TAG,"Warning: "+e.getMessage());
		}
	}
  
    /**
     * Recreates the DAOs that onPause closed and restores keep-screen-on. The download guard in
     * carregaDados prevents a second fetch.
     */
    @Override
    public void onResume(){
        this.carregaDados();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume(); 
    }

    @Override
    public void onPause() {
        // Undoes the keep-screen-on flag set in onCreateView and onResume, so the screen can sleep
        // once the recipe is no longer in front.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The DAOs are closed and nulled so their connections are not held while paused;
        // carregaDados and update recreate them on demand.
        progress.fechar();
        if(this.rdao != null){
        	this.rdao.close();
        	this.rdao = null;
        }
        if(this.usrdao != null){
        	this.usrdao.close();
        	this.usrdao = null;
        }
        super.onPause();
    }
    
    /**
     * Cancelling with interruption stops a download still in flight when the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadJsonReceita != null) {
            downloadJsonReceita.cancel(true);
        }
    }
    
    /**
     * The user record is reloaded only when usrdao is created here, so it is refreshed after every
     * pause.
     */
    private void carregaDados(){
    	if(this.rdao == null){
        	this.rdao = new ReceitaDao(this.getActivity());
    	}
    	if(this.usrdao == null){
    		this.usrdao = new UsuarioDao(this.getActivity());
    		this.u = this.usrdao.getDados();
    	}
    	if(downloadJsonReceita == null){
			downloadJsonReceita = new DownloadJsonReceita();
		    downloadJsonReceita.execute();
		}
    }
    
    /**
     * Adds one bold-italic row spanning both table columns, the bullet column and the text column,
     * to head a group of ingredients.
     */
    public void addLinhaTitulo(String nome_ingrediente){
		TableLayout tableLayoutReceita =(TableLayout)v.findViewById(R.id.receita_tabela);

		TableRow rowReceita = new TableRow(getActivity());

		// adiciona o título do grupo de ingredientes
		TextView txIngrediente = new TextView(getActivity());
		txIngrediente.setText(nome_ingrediente);
		
		txIngrediente.setTypeface(null, Typeface.BOLD_ITALIC);
		TableRow.LayoutParams treceitaIngrediente = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		treceitaIngrediente.gravity = Gravity.LEFT;
		treceitaIngrediente.span = 2;
		txIngrediente.setLayoutParams(treceitaIngrediente);
		rowReceita.addView(txIngrediente);

		tableLayoutReceita.addView(rowReceita, new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
	/**
	 * Adds one row with two cells: a bullet image with 5-pixel side margins, then the ingredient
	 * text.
	 */
	public void addLinha(String ingrediente){
		TableLayout tableLayoutReceita =(TableLayout)v.findViewById(R.id.receita_tabela);

		TableRow rowReceita = new TableRow(getActivity());

		// adiciona a bolinha
		ImageView imgIngrediente = new ImageView(getActivity());
		imgIngrediente.setImageResource(R.drawable.ico_bullet);
		TableRow.LayoutParams timgIngrediente = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		timgIngrediente.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		timgIngrediente.setMargins(5, 0, 5, 0);
		imgIngrediente.setLayoutParams(timgIngrediente);
		rowReceita.addView(imgIngrediente);

		// adiciona o ingrediente
		TextView txIngrediente = new TextView(getActivity());
		txIngrediente.setText(ingrediente);
		TableRow.LayoutParams treceitaIngrediente = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		treceitaIngrediente.gravity = Gravity.LEFT;
		txIngrediente.setLayoutParams(treceitaIngrediente);
		rowReceita.addView(txIngrediente);

		tableLayoutReceita.addView(rowReceita, new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
    /**
     * Loads the recipe in the background and hands it to update; a null result becomes an alert
     * and a back press.
     */
    private class DownloadJsonReceita extends AsyncTask<Void, Void, br.com.ixderel.persistencia.Receita> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // The dialog is shown only while the fragment is attached, because it is built from
            // the activity.
            if(isAdded()){
               progress.mostra();
            }
        }

        @Override
        protected br.com.ixderel.persistencia.Receita doInBackground(Void... args) {
        	
            br.com.ixderel.persistencia.Receita receita = null;
            
            // Id 0 means the arguments were missing, and the null result triggers the error path
            // in onPostExecute.
            if(id == 0){
            	return receita;
            }
            // A DAO of its own: onPause closes and clears the shared rdao on the main thread.
            ReceitaDao dao = new ReceitaDao(getActivity());
            
            // Throwing here sends the online case past the local lookup into the catch block.
            // Offline, a local lookup that throws also lands there and is then retried ignoring
            // validity.
            try {
                boolean conectado = vnet.estaConectado();
                if(conectado){
                    throw new Exception("Conectado à internet: Obter receita da internet");
                }
                receita = dao.pegaReceita(id, tipo);
            }
            catch (Exception e) {
                boolean conectado = vnet.estaConectado();

                if(conectado){
                    receita = new br.com.ixderel.persistencia.Receita();
                    Json json = new Json(getActivity());
                    // For id 42 and tipo 'C' this gives the API base plus
                    // "receita-cooknauta.php?id=42".
                    String url_geral = getString(R.string.url_api)+"receita"+(tipo == 'A' ? "" : "-cooknauta")+".php?id="+id;

                    Log.w(TAG, "[RECURL: "+url_geral+"]");
                    Uri.Builder builder = Uri.parse(url_geral).buildUpon();

                    json.pegarJson(builder.build().toString());

                    try {
                        JSONObject retorno = json.retornaJsonObject();

                        if(retorno != null) {
                            // An "Aviso" key means the server declined, so the recipe is dropped
                            // and the error path follows.
                            if (retorno.has("Aviso")) {
                                Log.w(TAG, "ERRO: " + retorno.get("Aviso"));
                                receita = null;
                            } else {
                                // An empty "img" marks all three picture flags "N". Otherwise each
                                // of f2, f3 and f4 is resolved and flagged "N" only when its URL
                                // is the empty string; a null URL counts as "S".
                                if (retorno.get("img").toString().length() == 0) {
                                    receita.imagemf2 = "N";
                                    receita.imagemf3 = "N";
                                    receita.imagemf4 = "N";
                                    receita.urlImagem = "";
                                } else {
                                    receita.urlImagem = retorno.get("img").toString();
                                    String url_tmp = PegaUrlImagem.Pega(String.valueOf(retorno.get("img")), tipo,"f2",getActivity());
                                    urlImg = url_tmp;
                                    log(url_tmp);
                                    if (url_tmp != null && url_tmp.length() == 0)
                                        receita.imagemf2 = "N";
                                    else
                                        receita.imagemf2 = "S";

                                    url_tmp = PegaUrlImagem.Pega(String.valueOf(retorno.get("img")), tipo, "f3",getActivity());
                                    log(url_tmp);
                                    if (url_tmp != null && url_tmp.length() == 0)
                                        receita.imagemf3 = "N";
                                    else
                                        receita.imagemf3 = "S";

                                    url_tmp = PegaUrlImagem.Pega(String.valueOf(retorno.get("img")), tipo, "f4",getActivity());
                                    log(url_tmp);
                                    if (url_tmp != null && url_tmp.length() == 0)
                                        receita.imagemf4 = "N";
                                    else
                                        receita.imagemf4 = "S";

                                }

                                receita.codigo = retorno.getInt("id");
                                receita.titulo = retorno.getString("nome");
                                receita.categoria = retorno.getInt("categoria");
                                receita.porcoes = 0;

                                // An empty "porcoes" leaves 0, which update uses to hide the
                                // portions row.
                                if (retorno.getString("porcoes") != null && !retorno.getString("porcoes").equals("")) {
                                    receita.porcoes = retorno.getInt("porcoes");
                                }

                                if (retorno.getString("estrelas") != null && !retorno.getString("estrelas").equals("")) {
                                    receita.rating = (float) retorno.optDouble("estrelas", 0);
                                } else {
                                    receita.rating = 0;
                                }
                                receita.tipo = tipo;
                                // A missing, empty or non-numeric "total_comentada" counts as 0, as
                                // does such an "estrelas" above.
                                receita.total_comentarios = retorno.optInt("total_comentada");

                                Utils utils = new Utils();
                                // For 'A', the arrays are wrapped under the same "ingredientes"
                                // and "modo" keys that update reads back, and then passed through
                                // Utils.addSlashes.
                                if (tipo == 'A') {
                                    receita.ingredientes = utils.addSlashes("{\"ingredientes\":" + retorno.getJSONArray("ingredientes").toString() + "}");
                                } else if (retorno.has("ingredientes") && tipo == 'C') {
                                    receita.ingredientes = retorno.getString("ingredientes");
                                } else if (!retorno.has("ingredientes") && retorno.has("geral")) {
                                    receita.ingredientes = "";
                                }

                                if (tipo == 'A') {
                                    receita.preparo = utils.addSlashes("{\"modo\":" + retorno.getJSONArray("modo").toString() +"}");
                                } else if (retorno.has("modo") && tipo == 'C') {
                                    receita.preparo = retorno.getString("modo");
                                } else if (retorno.has("geral")) {
                                    receita.preparo = retorno.getString("geral");
                                }

                                if (retorno.has("video")) {
                                    receita.video = retorno.getString("video");
                                }
                                // "video_tecnica" is read unconditionally, so a reply without it
                                // raises JSONException here.
                                receita.video_tecnica_txt = utils.addSlashes("{\"video_tecnica\":" + retorno.getJSONArray("video_tecnica").toString() + "}");

                            }
                        }else{
                            // A null reply falls back to the local copy, ignoring its validity.
                            try {
                                receita = dao.pegaReceita(id, tipo, true);
                            } catch (Exception e1) {
                                Log.e(TAG, "Erro: " + e1.getMessage());
                                receita = null;
                            }
                        }
                    } catch (JSONException e1) {
                        Log.e(TAG, "Erro: "+e1.getMessage());
                    }
                }else{
                    try {
                        // Offline, after the normal lookup threw, the local copy is read ignoring
                        // validity.
                        receita = dao.pegaReceita(id, tipo, true);
                    }
                    catch (Exception e1) {
                        Log.e(TAG,"Receita não encontrada [mesmo desprezando validade do cache]: "+e1.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            // The DAO owned by this task is closed here on every path that reaches this line.
            dao.close();

            return receita;
        }

        /**
         * Runs only while attached. A null or cancelled result, or a JSONException from update,
         * shows the same alert, closes the dialog and goes back.
         */
        @Override
        protected void onPostExecute(br.com.ixderel.persistencia.Receita receitaRetornada) {
            if(isAdded()){
                try {
                    if(receitaRetornada != null && !this.isCancelled()){
                        update(receitaRetornada);
                    }else{
                        msgAlerta("Aviso","Houve um erro ao obter esta receita. Tente novamente", 1, "Fechar", getActivity());
                        progress.fechar();
                        getActivity().onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    msgAlerta("Aviso","Houve um erro ao obter esta receita. Tente novamente", 1, "Fechar", getActivity());
                    progress.fechar();
                    getActivity().onBackPressed();
                }
            }
        }
    }
}
