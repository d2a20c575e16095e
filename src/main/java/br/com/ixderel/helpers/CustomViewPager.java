/*
 * A ViewPager whose swipe paging can be switched off for every instance at once through one shared
 * static flag.
 */
package br.com.ixderel.helpers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CustomViewPager extends ViewPager {
	public static boolean permitirScroll = true;
	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Returning true claims a child can scroll, so the pager leaves the drag to its children
		// instead of paging.
		if (permitirScroll) {
			return super.canScroll(v, checkV, dx, x, y);
		} else {
			return true;
		}
	}  

}
