/*
 * Runs the real start-up path after ServidorApi.iniciar(). It launches SplashScreen and polls for
 * up to a minute of wall-clock time for the activity the splash starts. It then builds that
 * activity from the same intent, prints its visible texts and asserts the activity is Home.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorApi;

/**
 * The app's start under its host: the launcher intent opens SplashScreen, whose own thread opens the next screen,
 * which is then started with that very intent and its visible texts printed. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void inicia() throws Exception {
		ServidorApi.iniciar();
		Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("br.com.ixderel.receitas", SplashScreen.class.getName());
		Activity splash = Robolectric.buildActivity(SplashScreen.class, lancador).setup().get();

		Intent proxima = null;
		// Real sleeps let the splash thread run, and idling the main looper runs what it posted,
		// until an intent appears or 60 s pass.
		for (long fim = System.currentTimeMillis() + 60000; proxima == null && System.currentTimeMillis() < fim; ) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			proxima = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("SplashScreen abriu nenhuma tela", proxima);

		// asSubclass throws if the named class is not an Activity.
		Class<? extends Activity> classe = Class.forName(proxima.getComponent().getClassName()).asSubclass(Activity.class);
		Activity tela = Robolectric.buildActivity(classe, proxima).setup().get();
		// About three seconds of sleeps and idles let the screen's own loading finish before
		// printing.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + classe.getSimpleName() + " ==");
		imprime(tela.getWindow().getDecorView());
		assertTrue("a tela alcançada não é a Home", tela instanceof Home);
	}

	/**
	 * Depth-first walk; an invisible view hides its whole subtree, and every non-empty TextView,
	 * buttons included, is printed.
	 */
	private static void imprime(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprime(((ViewGroup) v).getChildAt(i));
		}
	}
}
