/*
 * List adapter that wraps another BaseAdapter and inserts a full-banner ad row at every tenth
 * position. Positions are shifted so the wrapped rows keep their order around the ad rows. Change
 * notifications from the wrapped adapter are forwarded so the list refreshes with it. Ad views
 * come from Ads.setAd with an ad unit chosen by the category given to the constructor.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import br.com.ixderel.funcoes.Ads;
import br.com.ixderel.persistencia.AdUnit;
import br.com.ixderel.persistencia.AdUnitList;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class DfpAdapter extends BaseAdapter {
    /**
     * Ad rows sit at positions 10, 20, 30 and so on.
     */
    private final static int PUB_EVERY = 10;
    private String target;
    private SharedPreferences prefs;
    private int categoriaPublicidade;
    private final BaseAdapter delegate;
    private final Activity activity;

    public DfpAdapter(final Activity activity, final BaseAdapter delegate) {
        // Category 0 is used when none is given.
        this(activity, delegate, 0);
    }
    
    public DfpAdapter(final Activity activity, final BaseAdapter delegate, int cat) {
        this.activity = activity;
        this.delegate = delegate;
        this.categoriaPublicidade = cat;
        this.prefs = activity.getSharedPreferences("ixderel", Activity.MODE_PRIVATE);
        this.target = prefs.getString("target", null);
        // Without this observer, changes to the wrapped data would not refresh a list bound to
        // this adapter.
        this.delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                DfpAdapter.this.notifyDataSetChanged();
            }
            @Override
            public void onInvalidated() {
                DfpAdapter.this.notifyDataSetInvalidated();
            }
        });
    }
    @Override
    public int getCount() {
        // One hidden row at 0 plus an ad at every 10th position: 25 rows give 25 + 1 + 2 = 28.
        return (delegate.getCount() + 1 + (delegate.getCount() - 1) / (PUB_EVERY - 1));
    }
    @Override
    public Object getItem(final int position) {
        // The division is integer division, so the index is position minus position/10 minus 1.
        // For example, position 13 maps to 13 - 1 - 1 = 11, and position 9 maps to 8.
        return delegate.getItemId(position - (int) (Math.ceil(position / PUB_EVERY)) - 1);
    }
    @Override
    public long getItemId(final int position) {
        return delegate.getItemId(position - (int) (Math.ceil(position / PUB_EVERY)) - 1);
    }
    @Override
    public int getViewTypeCount() {
        // The extra type is reserved for ad rows so the list never recycles an ad view as a
        // wrapped row or the reverse.
        return delegate.getViewTypeCount() + 1;
    }
    @Override
    public int getItemViewType(final int position) {
        // Position 0 and the ad positions get the extra view type; every other position uses the
        // wrapped type of the row getView shows there.
        return position % PUB_EVERY == 0 ? delegate.getViewTypeCount() : delegate.getItemViewType(position - (int) (Math.ceil(position / PUB_EVERY)) - 1);
    }
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    @Override
    public boolean isEnabled(final int position) {
        // Ad positions cannot be clicked; other positions ask the wrapped adapter after the same
        // index shift used by getView.
        return position % PUB_EVERY == 0 ? false : delegate.isEnabled(position - (int) (Math.ceil(position / PUB_EVERY)) - 1);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        if (position != 0 && position % PUB_EVERY == 0) {
            // Each call builds a new ad view and ignores convertView for ad rows. The ad unit is
            // looked up by category in Menu.adUnits with the "fullbanner" key.
            final PublisherAdView adView = Ads.setAd(AdUnit.getAdUnit(AdUnitList.getAdUnitByCategoria(Menu.adUnits, categoriaPublicidade), "fullbanner"), null, activity);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Don't steal the focus from the view.
                    adView.setFocusable(false);
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                	// Assume all other problems are an issue with the ad, and take up no space.
                	AdSize asize = new AdSize(0, 0);
                	// A zero size plus GONE removes the row's visible space when the ad fails.
                	adView.setAdSizes(asize);
                	adView.setVisibility(View.GONE);
                }
            });
            return adView;
        } else {
            return delegate.getView(position - (int) (Math.ceil(position / PUB_EVERY)) - 1, convertView, parent);
        }
    }
}
