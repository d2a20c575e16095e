/*
 * A ScrollView that forwards each scroll position change, with the new and old offsets, to one
 * optional listener set by the caller.
 */
package br.com.ixderel.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class IxdeRelScrollView extends ScrollView {
	/**
	 * Holds at most one listener; setting another replaces it, and null stops forwarding.
	 */
	private ScrollViewListener scrollViewListener = null;
	
	public IxdeRelScrollView(Context context) {
        super(context);        
    }
 
    public IxdeRelScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);        
    }
 
    public IxdeRelScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);        
    }
    
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}
 
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The superclass runs first so the view's own scroll handling is finished before the
		// listener sees the change.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
	
	
}
