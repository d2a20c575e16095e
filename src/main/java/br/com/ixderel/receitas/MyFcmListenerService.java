/*
 * Handles Firebase Cloud Messaging. onNewToken sends a changed token to the backend through
 * sendRegistrationToServer, which stores the token under "registration_id" only after the server
 * answers status "ok", so a token counts as registered only once the server has accepted it.
 * onMessageReceived turns a message that has a notification part into a system notification;
 * tapping it opens Menu with extras taken from the data payload.
 */
package br.com.ixderel.receitas;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.ixderel.funcoes.Json;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

	protected static final String TAG = "[FCM]";
    
    /**
     * Key in the "gcm_regid" preferences that holds the last token the server accepted.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
	
	@Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
		
		SharedPreferences prefs = getSharedPreferences("gcm_regid", MODE_PRIVATE);
		
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		
		// A token equal to the stored one is not sent again.
		if (!registrationId.equals(token)) {
			// Registrar no servidor
			new sendRegistrationToServer().execute(token);
		}
		
    }
	
	@Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
		 
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Messages without a notification part are only logged below and produce no notification.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData().containsKey("abre_receita"));
        }
 
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        	RemoteMessage.Notification nd = remoteMessage.getNotification();
        	
    			Intent i;
        	
    			i = new Intent(this, Menu.class);
    		
    			if (remoteMessage.getData().containsKey("abre_receita")) {
    				// The value goes through Integer.parseInt, so it must be decimal integer text,
    				// or a NumberFormatException ends the method.
    				i.putExtra("abre_receita", Integer.parseInt(remoteMessage.getData().get("abre_receita")));	
    			}
    			
    			if (remoteMessage.getData().containsKey("busca")) {
    				// The "busca" value is appended directly after "busca.php", so "?q=bolo" gives
    				// "busca.php?q=bolo".
    				i.putExtra("abre_url_busca", "busca.php"+remoteMessage.getData().get("busca"));
    				
    			}
    			
    			if (remoteMessage.getData().containsKey("abre_url")) {
    				i.putExtra("abre_url", remoteMessage.getData().get("abre_url"));	
    			}
    			
    			// The back stack comes from Menu's declared parents. With request code 0 and
    			// FLAG_UPDATE_CURRENT, a newer notification replaces the extras of the earlier
    			// pending intent.
    			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    			// Add the intent, which inflates the back stack
    			stackBuilder.addNextIntentWithParentStack(i);
    			// Get the PendingIntent containing the entire back stack
    			PendingIntent resPendingIntent =
    			        stackBuilder.getPendingIntent(0,
    			            PendingIntent.FLAG_UPDATE_CURRENT);
    		
    			NotificationCompat.Builder mBuilder =
    					new NotificationCompat.Builder(this)
    					.setSmallIcon(R.drawable.ico_notificacao)
    					.setTicker(nd.getTitle())
    					.setContentTitle(nd.getTitle())
    					.setContentText(nd.getBody())
    					.setAutoCancel(true);
    		
    			mBuilder.setContentIntent(resPendingIntent);
    			
    			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, mBuilder.getNotification());
        }
		
    }
	
	/**
	 * Registers the device on the backend's web service.
	 * The registration token is sent along with device characteristics.
	 */
	public class sendRegistrationToServer extends AsyncTask<String, Integer, String> {

		/**
		 * Posts the token, the device model and the app version as a form body. On status "ok" it
		 * sets "device_registrado" in the "ixderel" preferences and stores the token; any other
		 * answer only logs a warning.
		 */
		@Override
		protected String doInBackground(String... params) {
			
			String idDispositivo = params.length > 0 ? params[0] : null;
			
			SharedPreferences prefs = getSharedPreferences("ixderel", MODE_PRIVATE);
			
			// Obter dados de aparelho e versao da aplicacao
			String aparelho = Build.MODEL;
			// Stays "N/D" when the package info lookup fails.
			String versao = "N/D";
			try {
				PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				
				// Obter informacoes de versao
				versao = packInfo.versionName;
				
			} catch (PackageManager.NameNotFoundException e) {
				// Nao era para entrar nestas condicoes aqui
			}
			
			Json json = new Json(getBaseContext());
	        
			// Preparar uri
	        Uri.Builder uri = Uri.parse(getString(R.string.url_api)+"gcm_actions.php").
			buildUpon();
							
			// Enviar parametros de requisicao
	        String parametros = "gcm_regid="+idDispositivo+"&registrar=true&status_ativo=true&aparelho="+aparelho+"&versao="+versao;
	        
			json.pegarJson(uri.build().toString(), parametros);
			
			try {
				JSONObject jobj = json.retornaJsonObject();
				
				// A reply without a "status" key makes getString throw, which the catch below
				// logs.
				if ((jobj != null) && (jobj.getString("status").equals("ok"))){
					
					SharedPreferences.Editor ed = prefs.edit();
					
					ed.putBoolean("device_registrado", true);
					getSharedPreferences("gcm_regid", MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, idDispositivo).apply();
					ed.apply();
					
				} else  {
					Log.w(TAG, "Dispositivo não registrado no servidor.");		
				}
				

			} catch (JSONException e) {
				
				Log.e("[FCM]", "Erro ao enviar os dados de registro do dispositivo: "+e.getMessage());

			}
			
			return null;
			
		}
		
	}

}
