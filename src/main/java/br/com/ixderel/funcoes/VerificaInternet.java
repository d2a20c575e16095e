/*
 * Reports whether the device has a usable network, in general or over Wi-Fi, by asking the system
 * connectivity service afresh on each call through the stored Context.
 */
package br.com.ixderel.funcoes;

import android.content.Context;
import android.net.ConnectivityManager;

public class VerificaInternet {
	
	private Context _context;
	
	public VerificaInternet(Context context) {
		_context = context;
	} 

	/**
	 * True only when an active network exists and reports both available and connected; a missing
	 * service or no active network gives false.
	 */
	public boolean estaConectado(){
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connectivity != null) {
              // Checked first because the later calls dereference the active network info.
              if(connectivity.getActiveNetworkInfo() == null)
                  return false;
              if(connectivity.getActiveNetworkInfo().isAvailable() &&
                  connectivity.getActiveNetworkInfo().isConnected()) {
                  return true;
              } else {
                  return false;
              }
          } else {
              return false;
        }
    }
	
	/**
	 * Needs an available active network plus a connected Wi-Fi network; the active network itself
	 * need not be the Wi-Fi one.
	 */
	public boolean estaConectadoWifi(){
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connectivity != null) {
              if(connectivity.getActiveNetworkInfo() == null)
                  return false;
              if(connectivity.getActiveNetworkInfo().isAvailable() &&
            	connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
            	connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                  return true;
              } else {
                  return false;
              }
          } else {
              return false;
        }
    }
}
