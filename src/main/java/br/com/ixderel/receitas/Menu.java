/*
 * Hosts the app's main screen: a TabHost with four tabs kept in step with a CustomViewPager of
 * fragments, each switching the other through onTabChanged and onPageSelected. onCreate builds the
 * tabs first, then builds the pager from intent extras that can open a recipe, a sponsored
 * category, a search result or a web page, and then picks the starting tab. onResume restores the
 * session id from preferences or UsuarioDao, has VerificaLogin check it, and loads cached ad units
 * into the shared static list.
 */
package br.com.ixderel.receitas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import br.com.ixderel.funcoes.Busca;
import br.com.ixderel.helpers.CustomViewPager;
import br.com.ixderel.persistencia.AdUnitList;
import br.com.ixderel.persistencia.UsuarioDao;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class Menu extends FragmentActivity implements  TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	public static final String PREFS_NAME = "PrefsReceita";
	private TabHost mTabHost;
	private CustomViewPager  mViewPager;
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	private static final String TAG = "MENU";
	/**
	 * Shared across the app; filled from the "ixderel_ads" preferences in onResume while still
	 * null.
	 */
	public static List<AdUnitList> adUnits;
	private GoogleApiClient client;

	/**
	 * Holds a tab's tag, fragment class and arguments, kept in mapTabInfo by tag.
	 */
	private class TabInfo {
		private String tag;
		private Class<?> clss;
		private Bundle args;
		private Fragment fragment;
		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}

	}

	/**
	 * Tabs only need a placeholder view, since the real content lives in the pager's fragments;
	 * the zero minimum size keeps it from taking space.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.menu);
		// Clears the static Home flag each time the menu is created.
		Home.publicidadeExibida = false;
		
		this.initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
		}

		Intent it = getIntent();
		// Inicializa o ViewPager
		this.initialiseViewPager(it);
		if(it != null){
			if(it.hasExtra("abre_ajuda")){
				// Indexes follow the tab order in initialiseTabHost: 3 is help, 1 is Meu Livro, 0
				// is recipes.
				mTabHost.setCurrentTab(3);
			}else if(it.hasExtra("origem")){
				mTabHost.setCurrentTab(1);
			}else{
				mTabHost.setCurrentTab(0);
			}
		}else{
			mTabHost.setCurrentTab(0);
		}

		// Paints every tab as unselected and then the current one as selected, the same step
		// onTabChanged repeats on each change.
		if(mTabHost.getTabWidget()!= null){
			for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {							
				mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.shape_bg_menu_verde); // unselected
			}
			mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundResource(R.drawable.shape_bg_menu_verde_hover); // selected
		}

	}

	@Override
	public void onTabChanged(String tag) {
		if(mTabHost.getTabWidget()!= null){
			for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {							
				mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.shape_bg_menu_verde); // unselected
			}
			mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundResource(R.drawable.shape_bg_menu_verde_hover); // selected
		}
		// On tab 0 with a "tab0RECEITA" fragment present only the "tab1RECEITA" entry is popped,
		// on tab 1 with "tab1RECEITA" present only "tab0RECEITA" is popped, and any other case
		// pops both. POP_BACK_STACK_INCLUSIVE removes the named entry with every entry above it.
		// For example, moving to tab 2 clears both.
		int pos = this.mTabHost.getCurrentTab();
		FragmentManager manager = getSupportFragmentManager();
		Fragment hasFragment = manager.findFragmentByTag("tab0RECEITA");
		if(pos==0 && hasFragment!=null) {
			manager.popBackStack("tab1RECEITA", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		else {
			hasFragment = manager.findFragmentByTag("tab1RECEITA");
			if(pos==1 && hasFragment!=null) {
				manager.popBackStack("tab0RECEITA", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			else {
				manager.popBackStack("tab0RECEITA", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				manager.popBackStack("tab1RECEITA", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

		}

		// Tab index is used as page index, which matches when the pager holds one fragment per tab
		// in tab order.
		this.mViewPager.setCurrentItem(pos);

	}
	public void log(String s) {
		Log.i("ixderel", s);
	}
	/**
	 * Builds the page list in tab order. The first page depends on the extras: "abre_receita" or a
	 * non-zero "abreCatPatrocinada" gives a Categoria with arguments, "abre_url_busca" gives a
	 * Resultado, "origem" gives Categoria followed by MeuLivro, and otherwise a plain Categoria.
	 */
	private void initialiseViewPager(Intent it) {

		List<Fragment> fragments = new Vector<Fragment>();
		int idReceita=0;
		if(it != null){
			if(it.hasExtra("abre_receita")){
				idReceita = it.getIntExtra("abre_receita", 0);
			}else if(it.hasExtra("abre_url")){
				// The web page opens on top while the pager is still built with a plain Categoria
				// as its first page.
				Intent itu = new Intent(this,MainWebView.class);
				itu.putExtra("url", it.getStringExtra("abre_url"));
				startActivity(itu);
			}
		}
		// it is non-null whenever this holds, since idReceita only leaves 0 when an intent was
		// read, so the calls on it below cannot hit null.
		if(idReceita != 0 || (it!=null && (it.hasExtra("abreCatPatrocinada") && it.getIntExtra("abreCatPatrocinada", 0) != 0 ))){
			Fragment categoria = new Categoria();
			Bundle bundle = new Bundle();

			// A sponsored category wins over a recipe id: with abre_receita 42 and
			// abreCatPatrocinada 5 the bundle gets only abreCatPatrocinada 1.
			if(it.hasExtra("abreCatPatrocinada") && it.getIntExtra("abreCatPatrocinada", 0) != 0 ){
				bundle.putInt("abreCatPatrocinada", 1);
			}else{
				bundle.putInt("idReceita", idReceita);
			}
			categoria.setArguments(bundle);
			fragments.add(categoria);
		}else{
			if(it != null && it.hasExtra("abre_url_busca")){
				Bundle bundleRes = new Bundle();
				Busca busca = new Busca(this.getString(R.string.url_api));
				busca.seta_url(it.getStringExtra("abre_url_busca"));
				// The search travels as Gson JSON text in the fragment's arguments.
				bundleRes.putString("busca", new Gson().toJson(busca, Busca.class));
				Fragment resultado = new Resultado();
				resultado.setArguments(bundleRes);
				fragments.add(resultado);
			}else{
				if(it != null && it.hasExtra("origem")){
					Fragment cat = new Categoria();
					fragments.add(cat);
					fragments.add(Fragment.instantiate(this, MeuLivro.class.getName()));
				}else{
					fragments.add(Fragment.instantiate(this, Categoria.class.getName()));
				}
			}
		}

		// Adds MeuLivro as page 1 unless "origem" already placed it in the branch above.
		if(it != null){
			if(!it.hasExtra("origem"))
				fragments.add(new MeuLivro());
		}
		fragments.add(Fragment.instantiate(this, ResultadoVideo.class.getName()));		
		fragments.add(Fragment.instantiate(this, Ajuda.class.getName()));
		ViewPagerAdapter  pagerAdapter  = new ViewPagerAdapter (super.getSupportFragmentManager(), fragments);

		mViewPager = (CustomViewPager ) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Adds four tabs tagged Tab1 to Tab4 in the order recipes, Meu Livro, videos, help, and only
	 * then sets the listener, so adding tabs does not run onTabChanged while mViewPager is still
	 * null.
	 */
	private void initialiseTabHost(Bundle args) {
		Resources res = getResources();
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec("Tab1").setIndicator("Receitas",res.getDrawable(R.drawable.status_icone_categoria));
		Menu.AddTab(this, this.mTabHost, tabSpec, ( tabInfo = new TabInfo("Tab1", Categoria.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		tabSpec = mTabHost.newTabSpec("Tab2").setIndicator("Meu Livro",res.getDrawable(R.drawable.status_icone_meulivro));
		Menu.AddTab(this, this.mTabHost, tabSpec, ( tabInfo = new TabInfo("Tab2", MeuLivro.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);

		tabSpec = mTabHost.newTabSpec("Tab3").setIndicator("Vídeos",res.getDrawable(R.drawable.status_icone_videos));
		Menu.AddTab(this, this.mTabHost, tabSpec, ( tabInfo = new TabInfo("Tab3", ResultadoVideo.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);

		tabSpec = mTabHost.newTabSpec("Tab4").setIndicator("",res.getDrawable(R.drawable.menu_item_4));
		Menu.AddTab(this, this.mTabHost, tabSpec, ( tabInfo = new TabInfo("Tab4", Ajuda.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);

		mTabHost.setOnTabChangedListener(this);
	}

	private static void AddTab(Menu activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// A swipe selects the matching tab, which runs onTabChanged and its back-stack handling.
		mTabHost.setCurrentTab(arg0);
	}
	@Override
	public void onRestart(){
		super.onRestart();
	};

	@Override
	public void onStart(){		
		super.onStart();

	};

	@Override
	public void onResume(){	
		super.onResume();

		SharedPreferences prefs;
		if(this.getApplicationContext() != null){
			prefs = this.getApplicationContext().getSharedPreferences("ixderel", Context.MODE_PRIVATE);
		}else{
			prefs = getSharedPreferences("ixderel", Context.MODE_PRIVATE);
		}
		String id_sessao = prefs.getString("id_sessao", null);
		// When preferences lack a session id, falls back to UsuarioDao and writes the result back;
		// a null from the DAO is stored as null, which SharedPreferences treats as removing the
		// key.
		if(id_sessao == null){
			id_sessao = new UsuarioDao(this).getIdSessao();
			SharedPreferences.Editor salvaPrefs = prefs.edit();
			salvaPrefs.putString("id_sessao",id_sessao);
			salvaPrefs.apply();
		}
		if(id_sessao!=null){
			// VerificaLogin gets the session id as its only argument.
			VerificaLogin verifica = new VerificaLogin(this);
			verifica.execute(id_sessao);
		}
		
		SharedPreferences prefsAds = getSharedPreferences("ixderel_ads",Context.MODE_PRIVATE);
		String jsonAds = prefsAds.getString("json", null);
		// Parsed once per process: later changes to the stored JSON are not read while adUnits is
		// non-null.
		if (jsonAds != null && adUnits == null) {
			Gson gson = new GsonBuilder().create();
			// The anonymous TypeToken subclass keeps the generic type ArrayList<AdUnitList>, which
			// Gson needs to build AdUnitList elements.
			Type collectionType = new TypeToken<ArrayList<AdUnitList>>() {
			}.getType();
			adUnits = gson.fromJson(jsonAds, collectionType);
		}
	};

	@Override
	public void onStop(){
		super.onStop();

	};

	@Override
	public void onPause(){
		super.onPause();

	};


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


}
