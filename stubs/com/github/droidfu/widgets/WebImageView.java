package com.github.droidfu.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.github.droidfu.imageloader.ImageLoader;

/**
 * Stand-in for droid-fu's WebImageView, which no package registry serves: an ImageView that shows
 * the image at its URL once ImageLoader has fetched it.
 */
public class WebImageView extends ImageView {

	private String imageUrl;

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void loadImage() {
		setImageDrawable(null);
		ImageLoader.start(imageUrl, this);
	}

	/**
	 * Shows the bitmap unless the view was given another URL meanwhile, as a recycled grid cell is.
	 */
	public void showImage(String url, Bitmap bitmap) {
		if (url.equals(imageUrl)) {
			setImageBitmap(bitmap);
		}
	}
}
