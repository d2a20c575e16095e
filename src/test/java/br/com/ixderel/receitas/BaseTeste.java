package br.com.ixderel.receitas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.persistencia.SQLiteHelper;
import servidor.ServidorApi;

/** Starts the API stand-in, and lets background work (threads, AsyncTasks, HTTP) and the main looper run. */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTeste {

	@BeforeClass
	public static void servidor() {
		// Runs once per test class, before any test; ConsultaApi reaches this server at localhost.
		ServidorApi.iniciar();
	}

	/** The database the app assembles from its assets, as SplashScreen does. */
	protected static void criaBanco() throws Exception {
		new SQLiteHelper(RuntimeEnvironment.getApplication()).createDataBase();
	}

	/** Runs the main looper until the condition holds (fails after 20 s). */
	protected static void espera(Callable<Boolean> condicao) throws Exception {
		// Deadline of 20000 ms from now.
		long fim = System.currentTimeMillis() + 20000;
		while (true) {
			// Posted callbacks run before each check, so a result delivered to the main thread is
			// seen.
			shadowOf(Looper.getMainLooper()).idle();
			if (condicao.call()) return;
			// The check comes before the deadline test, so a condition met on the last pass still
			// succeeds.
			assertTrue("esperou 20 s", System.currentTimeMillis() < fim);
			// Gives background threads time to progress between passes.
			Thread.sleep(50);
		}
	}

	/** Runs the main looper for a while, for work that has no visible end. */
	protected static void roda(long ms) throws Exception {
		long fim = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < fim) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last pass so work posted during the final sleep also runs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
