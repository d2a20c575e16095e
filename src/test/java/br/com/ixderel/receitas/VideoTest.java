/*
 * Drives Menu's video tab and VideoComentar through Robolectric against the same API that
 * MeuLivroTest.http reaches. The tests cover listing, sorting, filtering, opening a video, paging
 * its comments and sending a comment. abreOsVideos is the shared entry point: it resets the
 * database, builds Menu, taps the third tab and waits for the found-count text. Network loss is
 * simulated by setting ConnectivityManager's active network to null. Sent comments carry nanoTime
 * values so the newest one on the server can be recognised.
 */
package br.com.ixderel.receitas;

import static br.com.ixderel.receitas.MeuLivroTest.busca;
import static br.com.ixderel.receitas.MeuLivroTest.cadastra;
import static br.com.ixderel.receitas.MeuLivroTest.entra;
import static br.com.ixderel.receitas.MeuLivroTest.http;
import static br.com.ixderel.receitas.MeuLivroTest.titulos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.ixderel.helpers.IxdeRelScrollView;
import br.com.ixderel.persistencia.CacheBusca;
import br.com.ixderel.persistencia.CacheBuscaDao;

/**
 * BaseTeste supplies criaBanco, which resets the database, and espera, which waits on a condition.
 */
public class VideoTest extends BaseTeste {

	@Test
	public void listaOsVideosOrdenaFiltraEAbreUm() throws Exception {
		Menu menu = abreOsVideos();
		ListView lista = (ListView) menu.findViewById(R.id.resultadovideo_list);
		assertEquals("10 vídeos encontrados.", texto(menu, R.id.resultadovideo_txtEncontrado));
		assertEquals("Como bater claras em neve", titulos(lista).get(0));
		assertEquals(10, titulos(lista).size());

		// btOrdena2 sorts by title, as "Calda" coming before "Como" shows. btOrdena1 brings "Como
		// bater claras em neve" back to the top, as in the first load.
		menu.findViewById(R.id.resultadovideo_btOrdena2).performClick();
		assertEquals(Arrays.asList("Calda de caramelo para pudim", "Como bater claras em neve"), titulos(lista).subList(0, 2));
		menu.findViewById(R.id.resultadovideo_btOrdena1).performClick();
		assertEquals(Arrays.asList("Como bater claras em neve", "O ponto do brigadeiro"), titulos(lista).subList(0, 2));

		// The filter field sits in the list's header row, which busca finds. "MOLHO" still matches
		// "Molho", so the filter ignores case.
		busca(lista).setText("MOLHO");
		assertEquals(Arrays.asList("Molho à bolonhesa básico", "Molho branco sem grumos"), titulos(lista));

		// With two matches, position 2 is the second one, "Molho branco sem grumos".
		lista.performItemClick(null, 2, lista.getItemIdAtPosition(2)); // a linha 0 é a busca
		// Opening is asynchronous, so the wait lasts until the video's title view is in Menu's
		// hierarchy.
		espera(() -> menu.findViewById(R.id.video_txtTitulo) != null);
		assertEquals("Molho branco sem grumos", texto(menu, R.id.video_txtTitulo));
	}

	@Test
	public void semRedeMostraOsVideosGuardadosMesmoSemOsCamposOpcionaisEOrdenarAntesNaoQuebra() throws Exception {
		criaBanco();
		// As the last online visit cached it; the second video has no rating, summary, comment count, short link or image.
		CacheBusca c = new CacheBusca();
		// The key must equal the URL the list requests, the url_api string plus the endpoint, or
		// the offline lookup finds nothing.
		c.url = RuntimeEnvironment.getApplication().getString(R.string.url_api) + "busca-video-tecnica.php";
		// Single-quoted JSON, which org.json accepts. Entry 2 lacks the optional fields, which
		// checks that the list tolerates their absence.
		c.busca = "[{'id':1,'titulo':'Um','url_youtube':'u1','estrelas':4,'resenha':'r','total_comentada':2,'url_curta':'c','img':'i'},"
				+ "{'id':2,'titulo':'Dois','url_youtube':'u2'},{'id':3,'titulo':'Tres','url_youtube':'u3','estrelas':3,'resenha':'r',"
				+ "'total_comentada':0,'url_curta':'c','img':'i'}]";
		new CacheBuscaDao(RuntimeEnvironment.getApplication()).salva(c);
		// Must run before Menu is built so the first load already sees no network.
		ResultadoTest.semRede();
		Menu menu = Robolectric.buildActivity(Menu.class, new Intent(RuntimeEnvironment.getApplication(), Menu.class)).setup().get();
		((TabHost) menu.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(2).performClick();
		// tapped while the list is still on its way
		menu.findViewById(R.id.resultadovideo_btOrdena1).performClick();
		menu.findViewById(R.id.resultadovideo_btOrdena2).performClick();
		// The wait starts only after both taps, so both taps land on a list that is still empty.
		espera(() -> texto(menu, R.id.resultadovideo_txtEncontrado).length() > 0);
		assertEquals("3 vídeos encontrados.", texto(menu, R.id.resultadovideo_txtEncontrado));
		// Cached order survives: the early sort taps leave no sort on the loaded list, which would
		// otherwise start with "Dois".
		assertEquals(Arrays.asList("Um", "Dois", "Tres"), titulos((ListView) menu.findViewById(R.id.resultadovideo_list)));
	}

	@Test
	public void mostraOsComentariosDoVideoEmPaginasEAbreOComentar() throws Exception {
		Menu menu = abreOsVideos();
		ListView lista = (ListView) menu.findViewById(R.id.resultadovideo_list);
		// "claras" leaves one video, at position 1 just below the search row. Its id, 101, is the
		// one the comment request below uses.
		busca(lista).setText("claras");
		lista.performItemClick(null, 1, lista.getItemIdAtPosition(1));
		// The first page holds 30 rows, the same por_pagina the request below asks for.
		espera(() -> comentarios(menu) == 30);
		// Read straight from the API, so the first row on screen can be compared with the server's
		// first comment.
		JSONObject primeiro = new JSONObject(http("video-tecnica-comentario.php?id=101&pagina=1&por_pagina=30", null)).getJSONArray("c").getJSONObject(0);
		LinearLayout linhas = (LinearLayout) menu.findViewById(R.id.video_layoutComentarios);
		assertEquals(primeiro.getString("t"), ((TextView) linhas.getChildAt(0).findViewById(R.id.receita_txtTituloComentario)).getText().toString());

		// Reaching the end asks for the next page; at least 32 rows means it has arrived.
		rolaAteOFim(menu);
		espera(() -> comentarios(menu) >= 32);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.video_textCarregarMais).getVisibility());
		// After a second scroll to the end the load-more text is GONE.
		rolaAteOFim(menu);
		assertEquals(View.GONE, menu.findViewById(R.id.video_textCarregarMais).getVisibility());

		menu.findViewById(R.id.video_btComentar).performClick();
		// Robolectric records started activities instead of launching them, so VideoComentar is
		// built from this Intent by hand.
		Intent comentar = shadowOf(menu).getNextStartedActivity();
		assertEquals(VideoComentar.class.getName(), comentar.getComponent().getClassName());
		assertEquals(101, comentar.getIntExtra("codVideo", 0));
		VideoComentar tela = Robolectric.buildActivity(VideoComentar.class, comentar).setup().get();
		assertEquals("Como bater claras em neve", texto(tela, R.id.video_comentar_txtTituloVideo));
	}

	@Test
	public void abertoSemRedeOVideoCarregaOsComentariosQuandoARedeVolta() throws Exception {
		Menu menu = abreOsVideos();
		ListView lista = (ListView) menu.findViewById(R.id.resultadovideo_list);
		busca(lista).setText("claras");
		ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored after the video has opened offline.
		NetworkInfo rede = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network, the video opens without its comments.
		lista.performItemClick(null, 1, lista.getItemIdAtPosition(1));
		espera(() -> menu.findViewById(R.id.video_scroll) != null);
		shadowOf(cm).setActiveNetworkInfo(rede);
		Video video = (Video) menu.getSupportFragmentManager().findFragmentById(R.id.resultadovideo_RelativeLayout);
		// A scroll callback, here with all zeros, is what retries the comment load once the
		// network is back.
		video.onScrollChanged((IxdeRelScrollView) menu.findViewById(R.id.video_scroll), 0, 0, 0, 0);
		espera(() -> comentarios(menu) == 30);
	}

	@Test
	public void validaEEnviaOComentarioDoVideo() throws Exception {
		criaBanco();
		// A new address on every run, so cadastra registers an account that does not exist yet.
		String email = "t" + System.nanoTime() + "@exemplo.com.br";
		entra(email, cadastra(email));
		VideoComentar tela = Robolectric.buildActivity(VideoComentar.class, comentar()).setup().get();
		assertEquals("O ponto do brigadeiro", texto(tela, R.id.video_comentar_txtTituloVideo));

		// Rating is checked first: with 0 stars that message comes even though the title is empty.
		assertEquals("É necessário avaliar o vídeo, selecionando ao menos 1 estrela.", envia(tela, 0, "", "Muito bom"));
		// "Ok" has 2 characters, under the 3 required, and this message wins over the filled
		// title.
		assertEquals("É necessário preencher o campo comentário com ao menos 3 caracteres", envia(tela, 4, "Gostei", "Ok"));
		assertEquals("Digite o título do comentário.", envia(tela, 4, "", "Muito bom"));
		String texto = "Ficou perfeito " + System.nanoTime();
		// The unique text lets the comment be found on the server afterwards.
		assertEquals("Comentário enviado com sucesso. Obrigado!", envia(tela, 4.5f, "Deu certo", texto));
		// Closing the success dialog finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		espera(tela::isFinishing);

		// Index 0 of page 1 for video 103 is expected to be the comment just sent, so newest comes
		// first.
		JSONObject c = new JSONObject(http("video-tecnica-comentario.php?id=103&pagina=1&por_pagina=30", null)).getJSONArray("c").getJSONObject(0);
		// Title, text, rating and author are joined into one string, so a failure shows all four
		// at once.
		assertEquals("Deu certo / " + texto + " / 4.5 / Teste Livro", c.getString("t") + " / " + c.getString("c") + " / " + c.getDouble("e") + " / " + c.getString("n"));
	}

	@Test
	public void semSessaoOuSemRedeOComentarioNaoVai() throws Exception {
		criaBanco();
		VideoComentar tela = Robolectric.buildActivity(VideoComentar.class, comentar()).setup().get();
		// With the database freshly created and no login made, the network is up but the send
		// still fails.
		assertEquals("Ocorreu um erro ao enviar o comentário. Tente novamente", envia(tela, 4, "Deu certo", "Muito bom"));
		ConnectivityManager cm = (ConnectivityManager) tela.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Without an active network, a different message comes.
		assertEquals("É necessário estar conectado à internet para enviar seu comentário.", envia(tela, 4, "Deu certo", "Muito bom"));
	}

	/** O pedido que o botão Comentar do Video manda, para o vídeo 103. */
	private static Intent comentar() {
		return new Intent(RuntimeEnvironment.getApplication(), VideoComentar.class).putExtra("tituloVideo", "O ponto do brigadeiro").putExtra("codVideo", 103);
	}

	/** Preenche, toca em Enviar e devolve a mensagem do aviso que aparece. */
	private static String envia(VideoComentar tela, float nota, String titulo, String comentario) throws Exception {
		// Remembering the previous dialog lets the wait below end only when a new one appears,
		// even if its message repeats.
		AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) tela.findViewById(R.id.video_comentar_ratingbar_nota)).setRating(nota);
		((EditText) tela.findViewById(R.id.video_comentar_edtAssuntoComentario)).setText(titulo);
		((EditText) tela.findViewById(R.id.video_comentar_edtComentario)).setText(comentario);
		tela.findViewById(R.id.video_comentar_btEnviarComentario).performClick();
		// Rating, title and text are set before the tap, so each call validates exactly the values
		// passed.
		espera(() -> ShadowAlertDialog.getLatestAlertDialog() != antes);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Also used by other tests; the third tab, index 2, is the video list.
	 */
	static Menu abreOsVideos() throws Exception {
		criaBanco();
		Menu menu = Robolectric.buildActivity(Menu.class, new Intent(RuntimeEnvironment.getApplication(), Menu.class)).setup().get();
		((TabHost) menu.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(2).performClick();
		// findViewById gives null until the list's view exists, so that check must come before
		// reading the text.
		espera(() -> menu.findViewById(R.id.resultadovideo_txtEncontrado) != null
				&& texto(menu, R.id.resultadovideo_txtEncontrado).length() > 0);
		return menu;
	}

	/**
	 * Rola até o fim com um arrasto rápido e avisa o Video da rolagem parada no limite (y igual ao anterior), que é o
	 * que o ScrollView antigo avisava ao arrastar no fim; o do SDK 35 não avisa mais (ver o relatório).
	 */
	private static void rolaAteOFim(Menu menu) {
		IxdeRelScrollView scroll = (IxdeRelScrollView) menu.findViewById(R.id.video_scroll);
		// A large velocity so the animation reaches the bottom within the 100 frames below.
		scroll.fling(20000);
		// 100 frames of 16 ms, about 1.6 s of animation. computeScroll is called by hand because
		// nothing draws in the test.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			scroll.computeScroll(); // um quadro da animação
		}
		// The bottom is child height minus viewport height; a 3000 px child in an 800 px view ends
		// at 2200.
		assertEquals(scroll.getChildAt(0).getHeight() - scroll.getHeight(), scroll.getScrollY());
		Video video = (Video) menu.getSupportFragmentManager().findFragmentById(R.id.resultadovideo_RelativeLayout);
		video.onScrollChanged(scroll, 0, scroll.getScrollY(), 0, scroll.getScrollY());
	}

	/**
	 * Gives -1 while the comments layout is not in the hierarchy yet, so waits for 30 or at least
	 * 32 keep going.
	 */
	private static int comentarios(Menu menu) {
		LinearLayout l = (LinearLayout) menu.findViewById(R.id.video_layoutComentarios);
		return l == null ? -1 : l.getChildCount();
	}

	/**
	 * Also used by other tests; it casts whatever view has the id to TextView.
	 */
	static String texto(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
