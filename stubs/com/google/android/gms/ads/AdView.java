/*
 * Stand-in for Google Play services' AdView: the ad service is not rebuilt here. A plain view that
 * shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** An ad slot with no ad takes no height, leaving the room to the views above it. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
	}

	/**
	 * Empty here, while Google's AdView requests an ad and shows it.
	 */
	public void loadAd(AdRequest request) {
	}
}
