/*
 * Shared base for the app's fragments. It keeps the host activity as context from onAttach, resets
 * the interstitial ad flag on every stop, and offers helpers for a one-button alert, info logging
 * under the ixderel tag and applying the bundled font to a TextView. onCreate reads preferences
 * through context, so it relies on onAttach running first, as the fragment lifecycle guarantees.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import br.com.ixderel.funcoes.Ads;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class BaseFragment extends Fragment{
	/**
	 * Set in onAttach; the helpers use it, and subclasses read it as well.
	 */
	Context context;
	public PublisherAdView mPublisherAdView;
	
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);		
		SharedPreferences prefs = context.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
		
		if(prefs.contains("receber_notificacoes")){
			prefs.getBoolean("receber_notificacoes", false);
		}
		
		// Teste do Ad do Google
		new PublisherAdRequest.Builder().addTestDevice("2CE008F88B71306EB00652135905A5FA").build();
	}
	
	
	public void onAttach(Activity activity){
		super.onAttach(activity);
		context = activity;
		
		
	}
	
	
	public void onStop(){		
		super.onStop();
		
		// Clears the shared static flag in Ads whenever any fragment built on this class stops.
		Ads.interstitialStatus = false;
	}
	
	public void msgAlerta(String titulo,String msg, int icone, String botao){
		msgAlerta(titulo, msg, icone, botao, context);
	}
	
	/**
	 * The neutral button only cancels the dialog; the four-argument form passes the attached
	 * activity as the context.
	 */
	public void msgAlerta(String titulo,String msg, int icone, String botao, Context context){
		AlertDialog.Builder alerta = new AlertDialog.Builder(context);
        alerta.setTitle(titulo);
        alerta.setMessage(msg);
        alerta.setNeutralButton(botao, new DialogInterface.OnClickListener() {   
        	@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}); 
        
        AlertDialog alert = alerta.create();
        alert.show();
	}
	
	public void log(String msg){
		Log.i("ixderel", msg);
	}
	
	public void setaIxdeRel(int id, View v){
		TextView txt = (TextView) v.findViewById(id);
		// The typeface is loaded from assets again on every call.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/kabelu_0.ttf");
		txt.setTypeface(font);
	}
	
	
}
