/*
 * Exercises MyFcmListenerService by calling its callbacks directly. A new token must be stored and
 * registered with the server only once, and a data message must become a notification only when it
 * carries a title and a text. The application and the service are fields, so each test gets its
 * own service instance.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends BaseTeste {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created with create() only, never started; the tests call its callbacks themselves.
	 */
	private final MyFcmListenerService servico = Robolectric.buildService(MyFcmListenerService.class).create().get();

	@Test
	public void registraONovoTokenNoServidorUmaVezSo() throws Exception {
		SharedPreferences gcm = app.getSharedPreferences("gcm_regid", Context.MODE_PRIVATE);
		SharedPreferences prefs = app.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
		String token = "token" + System.nanoTime();

		servico.onNewToken(token);
		// Registration is done once the token is stored in gcm_regid and the device_registrado
		// flag is set in the "ixderel" preferences.
		espera(() -> token.equals(gcm.getString("registration_id", null)) && prefs.getBoolean("device_registrado", false));

		// the same token again sends nothing: the registration task would mark the device again
		prefs.edit().remove("device_registrado").commit();
		servico.onNewToken(token);
		// A marker task on AsyncTask's serial executor runs after anything queued before it, so
		// once it has run, any registration task from the second call would have finished.
		AtomicBoolean antesConcluidas = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> antesConcluidas.set(true));
		espera(antesConcluidas::get);
		// The removed flag is still absent, so nothing was sent for the repeated token.
		assertFalse(prefs.contains("device_registrado"));
	}

	@Test
	public void mensagemComAvisoViraNotificacaoQueAbreAReceita() {
		ShadowNotificationManager notificacoes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		// With data but no title and text, no notification is made.
		servico.onMessageReceived(new RemoteMessage("servidor", Collections.singletonMap("abre_receita", "27"), null, null));
		assertEquals(0, notificacoes.size());

		servico.onMessageReceived(new RemoteMessage("servidor", Collections.singletonMap("abre_receita", "27"),
				"Receita do dia", "Pudim de leite condensado"));
		assertEquals(1, notificacoes.size());
		Notification aviso = notificacoes.getAllNotifications().get(0);
		assertEquals("Receita do dia", shadowOf(aviso).getContentTitle().toString());
		assertEquals("Pudim de leite condensado", shadowOf(aviso).getContentText().toString());

		// The notification's PendingIntent holds a stack of intents; the last is the Menu,
		// carrying the recipe id as an int read from the string "27".
		Intent[] abre = shadowOf(aviso.contentIntent).getSavedIntents();
		Intent menu = abre[abre.length - 1];
		assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
		assertEquals(27, menu.getIntExtra("abre_receita", 0));
	}
}
