package br.com.ixderel.funcoes;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import br.com.ixderel.receitas.R;

/**
 * Carrega imagens fora da thread da tela: cache em memória, depois CarregaImagem (disco, depois
 * internet). A imagem de espera fica no ImageView até o bitmap chegar.
 */
public class ImageLoader {
	/**
	 * Shared by every ImageLoader and only ever added to, so each bitmap stays in memory until the
	 * process ends.
	 */
	private static final Map<String, Bitmap> memoria = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * At most three downloads run at once across all loaders; later requests wait in the queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * Keeps the last url asked for each view, with weak keys so views can still be collected. It
	 * is checked on arrival so a reused view never gets an older image.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CarregaImagem carregaImagem;
	private volatile boolean carregado = false;

	public ImageLoader(Context context) {
		carregaImagem = new CarregaImagem(context);
	}

	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, R.drawable.receita_stub_75, 0, false);
	}

	public void DisplayImage(String url, ImageView imageView, int stubId, int tamanho) {
		DisplayImage(url, imageView, stubId, tamanho, false);
	}

	/**
	 * @param tamanho lado máximo em pixels do bitmap mostrado (0: o original)
	 * @param salvar  guarda no disco a imagem baixada
	 */
	public void DisplayImage(final String url, final ImageView imageView, final int stubId, final int tamanho, final boolean salvar) {
		carregado = false;
		// String.valueOf stores "null" for a null url, so an earlier download for this view no
		// longer matches it.
		imageViews.put(imageView, String.valueOf(url));
		Bitmap bitmap = url == null ? null : memoria.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			carregado = true;
			return;
		}
		if (stubId != 0) {
			imageView.setImageResource(stubId);
		}
		// With no url, the stub stays and no task is queued.
		if (url == null || url.length() == 0) {
			carregado = true;
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread. memoria keeps the full-size bitmap; only the copy shown
				// here is reduced.
				final Bitmap bmp = reduz(getBitmap(url, salvar), tamanho);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bmp != null && url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
						// Set even when nothing was shown, whether from a null bitmap or because
						// the view now wants another url.
						carregado = true;
					}
				});
			}
		});
	}

	public Bitmap getBitmap(String url) {
		return getBitmap(url, false);
	}

	/** Busca na thread de quem chama: memória, disco e internet. */
	public Bitmap getBitmap(String url, boolean salvar) {
		Bitmap bitmap = memoria.get(url);
		if (bitmap == null) {
			try {
				bitmap = carregaImagem.pegarImagem(url, salvar);
			} catch (Exception e) {
				return null;
			}
			if (bitmap != null) {
				memoria.put(url, bitmap);
			}
		}
		return bitmap;
	}

	/** true quando a última imagem pedida a DisplayImage terminou de carregar (ou falhou). */
	public boolean getLoadedStatus() {
		return carregado;
	}

	/**
	 * Keeps the aspect ratio with the longer side equal to tamanho: 800x600 with tamanho 200 gives
	 * 200x150.
	 */
	private static Bitmap reduz(Bitmap bitmap, int tamanho) {
		if (bitmap == null || tamanho <= 0 || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= tamanho) {
			return bitmap;
		}
		float escala = (float) tamanho / Math.max(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * escala), Math.round(bitmap.getHeight() * escala), true);
	}
}
