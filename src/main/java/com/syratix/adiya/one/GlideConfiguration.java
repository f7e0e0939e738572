/*
 * Glide module that sets image decoding to prefer 32-bit ARGB_8888 bitmaps.
 */
package com.syratix.adiya.one;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}
	
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
	
}
