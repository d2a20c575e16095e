/*
 * Base activity that stores itself as context in onCreate and offers a one-button alert and an
 * info log under a fixed tag.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

/**
 * Base das telas: o contexto, o alerta com um botão e o log, como em BaseFragment.
 */
public class BaseActivity extends Activity {
	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	/**
	 * The dialog is built on the context passed in, not the field; its neutral button only cancels
	 * it.
	 */
	public void msgAlerta(String titulo, String msg, int icone, String botao, Context context) {
		AlertDialog.Builder alerta = new AlertDialog.Builder(context);
		alerta.setTitle(titulo);
		alerta.setMessage(msg);
		alerta.setNeutralButton(botao, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alerta.create().show();
	}

	public void log(String msg) {
		Log.i("ixderel", msg);
	}
}
