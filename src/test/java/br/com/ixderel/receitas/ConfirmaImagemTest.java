/*
 * Follows a photo upload from a recipe. It is refused while logged out; after login, choosing the
 * camera opens ConfirmaImagem, which asks the camera to write into a file. The test plays the
 * camera itself: it first returns OK with no file written, which gives the unknown-error alert. It
 * then writes a small JPEG and returns again, so the photo shows and the upload succeeds.
 */
package br.com.ixderel.receitas;

import static br.com.ixderel.receitas.ReceitaTest.abreReceita;
import static br.com.ixderel.receitas.ReceitaTest.entra;
import static br.com.ixderel.receitas.ReceitaTest.mensagemDoUltimoAlerta;
import static br.com.ixderel.receitas.ReceitaTest.proximaTela;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConfirmaImagemTest extends BaseTeste {

	@Test
	public void enviaAFotoDaCameraSoComLogin() throws Exception {
		Menu menu = abreReceita(1);
		menu.findViewById(R.id.receita_bt_upload).performClick();
		// Logged out, the upload button only shows an alert.
		assertEquals("É necessário estar logado para enviar uma foto ao IxdeRel", mensagemDoUltimoAlerta());

		entra(menu);
		menu.findViewById(R.id.receita_bt_upload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Câmera
		shadowOf(Looper.getMainLooper()).idle(); // o clique no botão do alerta chega pelo looper
		// The screen is built from the intent Menu started, so it gets the same extras.
		final ConfirmaImagem confirma = Robolectric.buildActivity(ConfirmaImagem.class, proximaTela(menu, ConfirmaImagem.class)).setup().get();

		// a câmera grava a foto no arquivo que a tela pediu
		ShadowActivity.IntentForResult camera;
		// Other activities may be started for a result first, so the loop skips them until it
		// reaches the capture intent, whose EXTRA_OUTPUT names the target file.
		do {
			camera = shadowOf(confirma).getNextStartedActivityForResult();
		} while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction()));
		File arquivo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The folder is created so the JPEG can be written later; the file itself stays absent for
		// now.
		arquivo.getParentFile().mkdirs();
		shadowOf(confirma).receiveResult(camera.intent, Activity.RESULT_OK, null); // a câmera não gravou a foto
		confirma.findViewById(R.id.confirma_imagem_btConfirmar).performClick();
		// With no file on disk, confirming ends in the generic error alert.
		espera(() -> "Ocorreu um erro desconhecido ao enviar a foto.".equals(mensagemDoUltimoAlerta()));
		FileOutputStream saida = new FileOutputStream(arquivo);
		// A 40 by 30 bitmap, so the width check below can tell this image from any other.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, saida);
		saida.close();
		// The same capture result is delivered again, and now the screen loads the written file.
		shadowOf(confirma).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Bitmap mostrada = ((BitmapDrawable) ((ImageView) confirma.findViewById(R.id.confirma_imagem_imgFoto)).getDrawable()).getBitmap();
		assertEquals(40, mostrada.getWidth());

		confirma.findViewById(R.id.confirma_imagem_btConfirmar).performClick();
		espera(() -> "Foto enviada com sucesso! Ela será publicada depois de aprovada.".equals(mensagemDoUltimoAlerta()));
	}
}
