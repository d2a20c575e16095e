package br.com.ixderel.receitas;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's fake TabHost with nothing, so the real one puts its tab views in the TabWidget. */
@Implements(TabHost.class)
public class TabHostReal extends ShadowViewGroup {
}
