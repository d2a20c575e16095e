package br.com.ixderel.helpers;

/**
 * Receives each scroll position change of a IxdeRelScrollView.
 */
public interface ScrollViewListener {
	void onScrollChanged(IxdeRelScrollView scrollView, int x, int y, int oldx, int oldy);
}
