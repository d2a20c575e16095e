package br.com.ixderel.funcoes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodifica imagens do disco reduzidas ao tamanho pedido.
 */
public class Imagem {

	/** A imagem reduzida por potências de dois até caber em reqWidth x reqHeight; null se o arquivo não decodifica. */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int inSampleSize = 1;
		// Doubles while the halved image still covers both requested sides: 2000x1500 asked as
		// 400x300 gives 4, decoded as 500x375.
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
