// Stand-in for the Google Mobile Ads SDK's AdMobExtras: takes the extras bundle and keeps nothing.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
    public AdMobExtras(Bundle extras) {}
}
