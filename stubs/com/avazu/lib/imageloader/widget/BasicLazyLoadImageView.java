/*
 * Stand-in for the avazu library's BasicLazyLoadImageView: the plain lazy-loading image view.
 */
package com.avazu.lib.imageloader.widget;

import android.content.Context;

public class BasicLazyLoadImageView extends BaseLazyLoadImageView {

	public BasicLazyLoadImageView(Context context) {
		super(context);
	}
}
