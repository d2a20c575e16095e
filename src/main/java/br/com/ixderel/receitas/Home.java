/*
 * Shows a rotating featured recipe ("destaque") with an ad banner and entry buttons to Menu. The
 * list of featured recipes comes from the "destaque" intent extra, or else from a bundled raw
 * resource; in that case the images come from drawables named by index. Each update shows the item
 * at indice, then either opens the rating dialog chain or creates a 10-second timer that onResume
 * starts. When the timer fires, proxima starts a new Home with indice+1 and the same array, then
 * finishes, so the rotation is a chain of activity instances. onCreate also routes notification
 * deep links into Menu, and onStart copies a stored session id into preferences.
 */
package br.com.ixderel.receitas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixderel.funcoes.Ads;
import br.com.ixderel.funcoes.ImageLoader;
import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.PegaUrlImagem;
import br.com.ixderel.persistencia.AdUnit;
import br.com.ixderel.persistencia.AdUnitList;
import br.com.ixderel.persistencia.UsuarioDao;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity que mostra Destaque do Dia
 * 
 */
public class Home extends BaseActivity {

	// Debug
	private static final String TAG = "HOME";

	private static final int CACHE_SIZE = 1;

	/**
	 * Each element is an object with "img", "id" and "nome" keys, as read in update.
	 */
	private JSONArray arr_destaques = new JSONArray();
	/**
	 * Position of the shown item; update wraps it to 0 when it equals the array length.
	 */
	private int indice = 0;
	/**
	 * Stays null when update shows the rating dialog instead of scheduling a rotation, so every
	 * use checks for null.
	 */
	private CountDownTimer timer = null;
	/**
	 * True only when the array came from the raw resource; update then uses the packaged drawables
	 * "destaque_<indice>" instead of downloading images.
	 */
	private boolean cache = false;

	private String destaque_id;
	private String destaque_img;
	private TextView view_titulo;
	private ImageView view_foto;

	private SharedPreferences pref_aberturas;

	/**
	 * These are static and reloaded from preferences on every onCreate, so all Home instances in
	 * the chain share them.
	 */
	private static int qtAberturas;
	private static int ratingStatus;
	
	/**
	 * Static, so the ad unit list survives across the chained Home instances and is parsed only
	 * when it is still null.
	 */
	public static boolean publicidadeExibida = false;
	public static List<AdUnit> adUnits;
	public static List<AdUnitList> adUnitList;

	private static final int PID = 16257;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getApplicationContext().getSharedPreferences("ixderel", Context.MODE_PRIVATE);
		pref_aberturas = getApplicationContext().getSharedPreferences("ixderel_auxiliar", Context.MODE_PRIVATE);

		// Both values default to 0 when they have never been stored.
		qtAberturas = pref_aberturas.getInt("qtAberturas", 0);
		ratingStatus = pref_aberturas.getInt("ratingStatus", 0);

		Categoria.abriuReceita = 0;
		
		// Verifica existência do objeto de lista de unidades de publicidade
		if (Home.adUnitList == null) {
			// Recupera Unidades de Anúncio
			SharedPreferences prefAds = getSharedPreferences("ixderel_ads", Context.MODE_PRIVATE);
			String adsJsonCorrente = prefAds.getString("json", null);
	
			// When no JSON is stored, Gson returns null for the null input, so adUnitList stays
			// null and the next onCreate tries again.
			Home.adUnitList = new GsonBuilder().create().fromJson(adsJsonCorrente, new TypeToken<ArrayList<AdUnitList>>() {}.getType());
		}
				
		Intent origem = getIntent();
		if (origem != null) {
			Bundle extras = origem.getExtras();
			if (extras != null) {
				// getInt gives 0 when the extra is absent, so the first Home starts at the first
				// highlight.
				indice = extras.getInt("indice");
				String tmp = extras.getString("destaque");
				if (tmp != null) {
					try {
						// Data passed by a previous instance counts as remote, so its images are
						// loaded by URL.
						arr_destaques = new JSONArray(tmp);
						cache = false;
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
		}

		// Se não há dados de destaques, tenta (caso de getDestaque nao
		// ter sido completado) buscar pelo arquivo.
		if (arr_destaques.length() == 0) {
			// Fallback to the bundled highlights when no extra was passed or it failed to parse.
			try {
				Json json = new Json(Home.this);
				json.pegarJson(getResources().openRawResource(R.raw.destaques));
				arr_destaques = json.retornaJsonArray();

				cache = true;
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setContentView(R.layout.home);
		overridePendingTransition(R.anim.fade_in,
				R.anim.fade_out);

		((TextView) findViewById(R.id.home_textPatrocinio)).setVisibility(View.VISIBLE);

		// Unidades de Anúncio
		List<AdUnit> unidades = AdUnitList.getAdUnitByCategoria(Home.adUnitList, 0);

		// Exibe o anúncio dentro do Layout
		LinearLayout adWordsView = (LinearLayout) findViewById(R.id.home_adview);
		Ads.setAd(AdUnit.getAdUnit(unidades, "fullbanner"), adWordsView, this);

		view_titulo = (TextView) findViewById(R.id.home_textTitulo);
		view_foto = (ImageView) findViewById(R.id.home_foto);
		TextView tv_entrada = (TextView) findViewById(R.id.home_textEntrada);
		Button bt_entrada = (Button) findViewById(R.id.home_btEntrada);
		

		// The text link opens Menu but keeps Home alive and tells Menu where it came from.
		tv_entrada.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Home.this, Menu.class);
				i.putExtra("origem", Home.this.getClass().getName());
				startActivity(i);
			}
		});

		// The button replaces Home with Menu, cancelling the rotation timer first so it cannot
		// restart Home later.
		bt_entrada.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Home.this, Menu.class);
				startActivity(intent);
				if (timer != null) {
					timer.cancel();
				}
				finish();
			}
		});

		// Abre dados do Destaque
		update();

		// Aplica animação ao preview
		Animation vai_receita = AnimationUtils.loadAnimation(Home.this,
				R.anim.zoom_destaque_receita);
		vai_receita.reset();

		view_foto.clearAnimation();
		view_foto.startAnimation(vai_receita);

		SharedPreferences prefs = getSharedPreferences("ixderel", Context.MODE_PRIVATE);

		// Abre receita da notificação
		if (prefs.contains("receber_notificacoes")) {
			if (prefs.getBoolean("receber_notificacoes", false)) {
				Bundle data = new Bundle();
				Uri uri = this.getIntent().getData();
				if (uri != null && uri.getScheme() != null) {
					// Deep links
					if (uri.getScheme().trim().equals("http") || uri.getScheme().trim().equals("https")) {
						Intent right = new Intent(Intent.ACTION_VIEW, uri);
						this.startActivity(right);
					}

					if (uri.getScheme().trim().equals("ixderel")) {
						String ssp = uri.getSchemeSpecificPart();
						String[] uriArr = ssp != null ? ssp.split("/") : new String[0];
						// Abre Receita da Notificação
						if (uriArr.length > 3 && uriArr[2].trim().equals("receita")) {
							try {
								int idReceita = Integer.parseInt(uriArr[3].trim());
								Intent intent = new Intent(this, Menu.class);
								intent.putExtra("abre_receita", idReceita);
								this.startActivity(intent);
							} catch (NumberFormatException e) {
								Log.e(TAG, "Receita invalida no link: " + e.getMessage());
							}
						}
						// Faz uma Busca
						if (uriArr.length > 3 && uriArr[2].trim().equals("busca")) {
							data.putString("abre_url_busca", "busca.php"+ uriArr[3]);
							Intent intent = new Intent(this, Menu.class);
							intent.putExtras(data);
							this.startActivity(intent);
						}
					}
				}
			}
		}
	}

	/**
	 * Atualiza dados do Destaque
	 */
	private void update() {
		SharedPreferences.Editor edt;

		// Se a posição do preview chegou ao final do array, então zera.
		if (arr_destaques.length() > 0) {
			// Only an index exactly equal to the length wraps; an empty array or a larger index
			// makes getJSONObject throw, and the catch leaves the views as they were.
			if (indice == arr_destaques.length())
				indice = 0;
		}

		try {
			JSONObject obj = arr_destaques.getJSONObject(indice);
			destaque_img = obj.getString("img");
			destaque_id = obj.getString("id");

			// Destaques carregados do arquivo local usam as imagens empacotadas
			if (cache) {
				view_foto.setImageResource(getResources().getIdentifier(
						"destaque_" + indice, "drawable",
						super.getPackageName()));
			} else {
				ImageLoader imgLoader = new ImageLoader(Home.this);
				//Pega a URL de uma imagem específica.
				String urlImagem = PegaUrlImagem.Pega(String.valueOf(destaque_img), 'A', "f9", Home.this);
				Log.i(TAG, "[Imagem]: "+urlImagem);
				imgLoader.DisplayImage(urlImagem,
						view_foto, R.drawable.receita_stub_75, 200);
			}

			view_titulo.setText(obj.getString("nome"));

			// The listener reads the field destaque_id when it is clicked; parseInt requires the
			// "id" value to be numeric.
			view_foto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Home.this, Menu.class);
					intent.putExtra("abre_receita",
							Integer.parseInt(destaque_id));
					startActivity(intent);

					if (timer != null) {
						timer.cancel();
					}
					finish();
				}
			});

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The rating prompt takes the place of the rotation timer for this update. Zeroing the
		// static value stops a repeat only in memory, and the stored value changes only when a
		// dialog button writes it.
		if (ratingStatus == 1 && qtAberturas == 4) {
			
			ratingStatus = 0;
			// This one editor is shared by every button in the nested dialogs; each button applies
			// only its own writes.
			edt = pref_aberturas.edit(); 
			new AlertDialog.Builder(this)
			.setTitle("IxdeRel")
			.setMessage("Olá! Agradecemos por utilizar nosso App de Receitas IxdeRel! Gostaríamos de saber se você está satisfeita(o) em utilizar nosso aplicativo!")
			.setPositiveButton("Estou Satisfeito",new DialogInterface.OnClickListener() {
								
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					new AlertDialog.Builder(Home.this)  
					.setTitle("IxdeRel")
					.setMessage("Que bacana! Divida sua experiência com outras pessoas! Que tal aproveitar e avaliar nosso App? É muito rápido! ")
					.setPositiveButton("Avaliar",new DialogInterface.OnClickListener() {							
									
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							String URL;
							
							// The compilacao string resource selects which store URL is opened.
							if (getString(R.string.compilacao).equals("samsung"))
								URL = Home.this.getString(R.string.url_samsung);
							else
								URL = Home.this.getString(R.string.url_google_play);
							
							try {							
								// Status 2 is saved before the store opens, and proxima runs even
								// if opening it failed, so the prompt is never shown again.
								edt.putInt("ratingStatus", 2);
								edt.apply();
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(URL));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivityForResult(intent, 1);
							} catch (Exception e) {
								Log.e(TAG, "Erro ao abrir loja: "+e.getMessage());
							}
							
							
							proxima();
						}
					})
					.setNeutralButton("Mais tarde",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// "Later" resets the opening count, so the prompt comes back once
							// qtAberturas reaches 4 again.
							edt.putInt("ratingStatus", 1);
							edt.putInt("qtAberturas", 0);
							edt.apply();
							proxima();
						}
					})
					.setNegativeButton("Não Avaliar",new DialogInterface.OnClickListener() {
							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							edt.putInt("ratingStatus", 2);
							edt.apply();
							proxima();
						}
					}).show();				
									
				}
			})
			.setNegativeButton("Estou Insatisfeito",new DialogInterface.OnClickListener() {
							
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AlertDialog.Builder(Home.this)
					.setTitle("IxdeRel")
					.setMessage("Puxa, queremos melhorar sua experiência conosco! Gostaria de nos enviar um e-mail com sua opinião? Ela será muito importante para nós.")
					.setPositiveButton("Sim",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// "Yes" opens the contact form without calling proxima, so this Home
							// stays without a timer and does not rotate.
							edt.putInt("ratingStatus", 2);
							edt.apply();
							
							Intent intent = new Intent(Home.this, ContatoForm.class);
							Home.this.startActivity(intent);
						}
					}).setNegativeButton("Não", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							edt.putInt("ratingStatus", 2);
							edt.apply();						
							proxima();
						}
					}).show();
				}
			}).show();
			
		// Agenda a troca para o próximo destaque (iniciada em onResume)
		} else {
			// A 10000 ms countdown with an equal tick interval, so only onFinish matters; it is
			// created here but first started in onResume.
			timer = new CountDownTimer(10000, 10000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}
	
				@Override
				public void onFinish() {
					proxima();
				}
			};
		}

		
	}

	/**
	 * Vai para o próximo destaque
	 */
	private void proxima() {
		Bundle data = new Bundle();
		// Example: with 3 items and indice 2, the next instance receives 3, and its update wraps
		// it to 0.
		data.putInt("indice", (indice + 1));
		// Passing the array saves the next instance a reload, but that instance sets cache to
		// false and loads its image by URL.
		data.putString("destaque", arr_destaques.toString());
		Intent intent = new Intent();
		intent.setClass(this, Home.class);
		intent.putExtras(data);

		startActivity(intent);
		if (timer != null) {
			timer.cancel();
		}
		finish();
	}

	@Override
	public void onStart() {
		SharedPreferences.Editor edt;
		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences("ixderel", Context.MODE_PRIVATE);

		// The session id is copied from UsuarioDao only when preferences lack one; an existing
		// value is never overwritten.
		if (pref.getString("id_sessao", null) == null) {
			UsuarioDao userDao = new UsuarioDao(this);
			if (userDao.getIdSessao() != null) {
				String idSessao = userDao.getIdSessao();
				edt = pref.edit();
				edt.putString("id_sessao", idSessao);
				edt.apply();
			}
		}

		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling here and starting again in onResume restarts the full 10 seconds after the
		// screen returns.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (timer != null) {
			timer.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Downloads destaque.php in the background and replaces arr_destaques; any exception leaves
	 * the array unchanged, and onPostExecute then refreshes the display on the UI thread.
	 */
	private class baixa_json extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			Json js = new Json(Home.this);

			String url = getString(R.string.url_api) + "destaque.php";
			try {
				js.pegarJson(url);
				Thread.sleep(10000);
				arr_destaques = js.retornaJsonArray("receita", "1");
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Toast.makeText(Home.this, "Finalizou processo", Toast.LENGTH_LONG)
					.show();
			update();

		}

	}

}
