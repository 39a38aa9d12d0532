package com.welsano.free;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measures that ColumnGridLayoutManager picks its column count by.
 */
public
class ScreenUtils {

	// True for a large screen or bigger, from the configuration's screen size.
	public static
	boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits of screenLayout; LARGE and XLARGE pass.
		final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// The width in pixels that the requested column count is laid out for.
	public static
	int getReferenceWidth(Context context) {
		// A dimension resource, so it can differ per configuration; given in whole pixels.
		return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
	}
}
