package br.com.ixderel.receitas;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run (see TabHostReal). */
@Implements(TabHost.TabSpec.class)
public class TabSpecReal {
}
