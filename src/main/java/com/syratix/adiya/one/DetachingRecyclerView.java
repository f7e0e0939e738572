/*
 * Keeps a RecyclerView that releases its adapter whenever it is detached from its window, so the
 * adapter and its item views are dropped on detach.
 */
package com.syratix.adiya.one;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The true argument recycles the current item views while the adapter is set to null.
		swapAdapter(null, true);
	}
	
}
