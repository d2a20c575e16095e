package br.com.ixderel.funcoes;

import android.content.Context;

import br.com.ixderel.receitas.R;

/**
 * Monta a url de uma imagem de receita.
 */
public class PegaUrlImagem {

	/**
	 * @param img     id da imagem (uma url já montada volta como está)
	 * @param tipo    'A', 'C' ou 'S' (destaques)
	 * @param tamanho "f2", "f3", "f4", "f8" ou "f9"
	 * @return a url, ou "" quando não há imagem
	 */
	public static String Pega(String img, char tipo, String tamanho, Context context) {
		if (img == null || img.length() == 0 || img.equals("null")) {
			return "";
		}
		if (img.startsWith("http")) {
			return img;
		}
		// Example: img "123", tipo 'A', tamanho "f3" gives url_imagem followed by "a/f3/123.jpg".
		return context.getString(R.string.url_imagem) + Character.toLowerCase(tipo) + "/" + tamanho + "/" + img + ".jpg";
	}
}
