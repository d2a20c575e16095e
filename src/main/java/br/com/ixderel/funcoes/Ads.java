/*
 * Builds a Google banner ad view for an ad unit, can attach it to a container, and starts loading
 * it. The four-argument setAd does the work, and the three-argument one calls it with no extra
 * request bundle.
 */
package br.com.ixderel.funcoes;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import br.com.ixderel.persistencia.AdUnit;
import br.com.ixderel.receitas.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class Ads {

    private static final String TAG = "IXDEREL-ADS";
    private static final String TEST_DEVICE = "";
    public static boolean interstitialStatus = false;

    /**
     * Returns null only when context is null. With a null unit, the view is returned without a
     * size, ID or request, and it is neither added to the layout nor loaded.
     */
    public static PublisherAdView setAd(AdUnit unit,final ViewGroup layout,Context context, Bundle bundle) {


        if(context==null){
            return null;
        }
        final PublisherAdView adView = new PublisherAdView(context);

        if(unit==null){
            Log.e(TAG, "ADUnit inválido");
        }else {
            adView.setAdSizes(AdSize.BANNER);

            // Define o ID da unidade de anúncio.
            adView.setAdUnitId(context.getString(R.string.ad_publisher_id) + unit.posicao);

            //Monta a requisição do anúncio
            PublisherAdRequest adRequest = null;

            if (bundle == null) {
                adRequest = new PublisherAdRequest.Builder().build();
            } else {
                // A bundle is passed to the ad network as AdMob extras; without one, a plain
                // request is built.
                adRequest = new PublisherAdRequest.Builder().addNetworkExtras(new AdMobExtras(bundle)).build();
            }

            // With no layout, the caller must place the returned view itself. With a layout, a
            // load failure hides the whole container.
            if (layout != null) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Erro em carregar o anúncio
                        // Oculta o layout que guarda o anúncio.
                        layout.setVisibility(View.GONE);
                    }
                });

                // Adiciona o AdView no layout.
                layout.addView(adView);

            }

            //Carrega o anúncio.
            adView.loadAd(adRequest);
        }

        return adView;
    }

    public static PublisherAdView setAd(AdUnit unit,final ViewGroup layout,Context context) {
        return setAd(unit,layout,context,null);
    }
}
