/*
 * Holds one ad slot's title, size and position, with static lookups by title over a list of slots.
 */
package br.com.ixderel.persistencia;

import java.util.List;

public class AdUnit {
	public String titulo;
	public int width;
	public int height;
	public String posicao;
	
	/**
	 * Stops at the first title match; a null list gives false.
	 */
	public static boolean adUnitExists(List<AdUnit> adUnitList, String adUnitTitle) {
		boolean result = false;
		if (adUnitList != null) {
			for (AdUnit au : adUnitList) {
				if (au != null && au.titulo.equals(adUnitTitle)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	
	public static AdUnit getAdUnit(List<AdUnit> adUnitList, String adUnitTitle) {
		AdUnit result = null;
		if (adUnitList != null) {
			for (AdUnit au : adUnitList) {
				// No break here, so when titles repeat the last matching entry is returned, unlike
				// the first-match stop above.
				if (au != null && au.titulo.equals(adUnitTitle)) result = au;
			}
		}
		return result;
	}
}
