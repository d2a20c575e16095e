/*
 * Groups ad slots by category number and picks the group for a requested category, falling back to
 * category 0.
 */
package br.com.ixderel.persistencia;

import java.util.ArrayList;
import java.util.List;

public class AdUnitList {
	int categoria;
	ArrayList<AdUnit> adunit;
	
	public static List<AdUnit> getAdUnitByCategoria(List<AdUnitList> adUnitListList, int categoria) {
		ArrayList<AdUnit> result = null;
		ArrayList<AdUnit> padrao = null;
		if (adUnitListList != null) {
			for(AdUnitList aul: adUnitListList) {
				// A later matching group overrides an earlier one; e.g. groups for categories 0
				// and 5 with categoria 7 return the category 0 list.
				if (aul.categoria == categoria) {
					result = aul.adunit;
				} else if (aul.categoria == 0) {
					padrao = aul.adunit;
				}
			}
		}
		if (result != null) {
			return result;
		} else {
			return padrao;
		}
	}
}
