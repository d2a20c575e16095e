/*
 * Robolectric tests of the help page, the fourth tab of Menu. Logged out, it offers the login,
 * terms and contact screens. Logged in after a real LoginHelper run, it shows the user's name and
 * photo and logs out through a confirm dialog. Its notifications checkbox writes
 * receber_notificacoes to the ixderel shared preferences.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

public class AjudaTest extends BaseTeste {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Preferences where the tests check the session id, the user name and the notification choice.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
	private ActivityController<Menu> controle;
	private Menu menu;

	@Before
	public void prepara() throws Exception {
		criaBanco();
		prefs.edit().putBoolean("receber_notificacoes", true).commit(); // as SplashScreen leaves it
	}

	/** Menu opened on the help tab, as LoginHelper opens it; returns the help page. */
	private View abreAjuda() {
		// setup() takes the activity through create, start and resume, so the pager and its pages
		// exist afterwards.
		controle = Robolectric.buildActivity(Menu.class, new Intent(app, Menu.class).putExtra("abre_ajuda", true)).setup();
		menu = controle.get();
		ViewPager pager = (ViewPager) menu.findViewById(R.id.viewpager);
		// Index 3 in the adapter's fragment list is the help page; its view exists once setup has
		// run.
		return ((ViewPagerAdapter) pager.getAdapter()).getItem(3).getView();
	}

	private String proximaTela() {
		// Each call takes the next started activity from the shadow's queue, so the clicks are
		// checked in order.
		return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void deslogadoOferecemEntrarTermoEContato() {
		View ajuda = abreAjuda();
		assertEquals(View.INVISIBLE, ajuda.findViewById(R.id.ajuda_boxLogado).getVisibility());
		assertEquals(View.VISIBLE, ajuda.findViewById(R.id.ajuda_txtTemLogin).getVisibility());

		ajuda.findViewById(R.id.ajuda_btEntrar).performClick();
		assertEquals(Login.class.getName(), proximaTela());
		ajuda.findViewById(R.id.ajuda_btTermo).performClick();
		assertEquals(Termo.class.getName(), proximaTela());
		ajuda.findViewById(R.id.ajuda_btContato).performClick();
		assertEquals(ContatoForm.class.getName(), proximaTela());
	}

	@Test
	public void logadoMostraOCookNautaEDeslogaNoBotao() throws Exception {
		Usuario maria = new Usuario();
		maria.login = "maria@exemplo.com.br";
		maria.senha = "1234";
		new LoginHelper(app, maria, 'A').execute();
		// LoginHelper works in the background, so the test waits until it has stored the session
		// id.
		espera(() -> prefs.getString("id_sessao", null) != null);

		View ajuda = abreAjuda();
		assertEquals(View.VISIBLE, ajuda.findViewById(R.id.ajuda_boxLogado).getVisibility());
		assertEquals(View.GONE, ajuda.findViewById(R.id.ajuda_txtTemLogin).getVisibility());
		assertEquals(View.INVISIBLE, ajuda.findViewById(R.id.ajuda_btEntrar).getVisibility());
		assertEquals(View.INVISIBLE, ajuda.findViewById(R.id.ajuda_btTermo).getVisibility());
		assertEquals("Maria", ((TextView) ajuda.findViewById(R.id.ajuda_txtNomeCookNauta)).getText().toString());
		ImageView foto = (ImageView) ajuda.findViewById(R.id.ajuda_imgCookNauta);
		// The photo has loaded once the drawable is a bitmap not created from a resource id, that
		// is, no longer the placeholder.
		espera(() -> foto.getDrawable() instanceof BitmapDrawable && shadowOf(foto.getDrawable()).getCreatedFromResId() == -1);

		ajuda.findViewById(R.id.ajuda_btDeslogar).performClick();
		AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Deseja realmente deslogar do IxdeRel ?", shadowOf(confirma).getMessage().toString());
		confirma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending tasks so the logout reaches the views.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, ajuda.findViewById(R.id.ajuda_boxLogado).getVisibility());
		assertEquals(View.VISIBLE, ajuda.findViewById(R.id.ajuda_btEntrar).getVisibility());
		assertEquals(View.VISIBLE, ajuda.findViewById(R.id.ajuda_txtTemLogin).getVisibility());
		assertNull(prefs.getString("id_sessao", null));
		assertNull(prefs.getString("nome", null));
		// Logging out also clears the session in the database.
		assertNull(new UsuarioDao(app).getIdSessao());

		prefs.edit().putString("id_sessao", "nova").putString("nome", "Maria").commit(); // a new login, as LoginHelper stores it
		// Pausing and resuming makes the page read the preferences again, so it switches back to
		// the logged-in layout.
		controle.pause().resume();
		assertEquals(View.VISIBLE, ajuda.findViewById(R.id.ajuda_boxLogado).getVisibility());
		assertEquals(View.GONE, ajuda.findViewById(R.id.ajuda_txtTemLogin).getVisibility());
	}

	@Test
	public void aChaveDeNotificacoesGuardaAEscolha() {
		View ajuda = abreAjuda();
		CheckBox notificacoes = (CheckBox) ajuda.findViewById(R.id.ajuda_notificacoes);
		// Checked, because prepara stored true.
		assertTrue(notificacoes.isChecked());

		notificacoes.performClick();
		assertFalse(notificacoes.isChecked());
		// Each click writes the new state at once; reading with the opposite default shows the
		// value was actually stored.
		assertFalse(prefs.getBoolean("receber_notificacoes", true));

		notificacoes.performClick();
		assertTrue(prefs.getBoolean("receber_notificacoes", false));
	}
}
