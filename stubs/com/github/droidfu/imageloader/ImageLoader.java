package com.github.droidfu.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;

import com.github.droidfu.widgets.WebImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for droid-fu's ImageLoader, which no package registry serves: fetches an image URL on a
 * background thread, decodes it, keeps it in a small in-memory cache and hands the bitmap to the
 * view on the main thread.
 */
public class ImageLoader implements Runnable {

	private static final int CACHE_ENTRIES = 32;

	private static ExecutorService executor;
	private static LruCache<String, Bitmap> cache;
	private static Handler mainHandler;

	private final String imageUrl;
	private final WebImageView view;

	private ImageLoader(String imageUrl, WebImageView view) {
		this.imageUrl = imageUrl;
		this.view = view;
	}

	public static synchronized void initialize(Context context) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(2);
			cache = new LruCache<String, Bitmap>(CACHE_ENTRIES);
			mainHandler = new Handler(context.getMainLooper());
		}
	}

	public static void start(String imageUrl, WebImageView view) {
		initialize(view.getContext());
		Bitmap cached = cache.get(imageUrl);
		if (cached != null) {
			view.showImage(imageUrl, cached);
		} else {
			executor.execute(new ImageLoader(imageUrl, view));
		}
	}

	public void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
			InputStream in = connection.getInputStream();
			final Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap == null) {
				throw new IOException("Not an image: " + imageUrl);
			}
			cache.put(imageUrl, bitmap);
			mainHandler.post(new Runnable() {
				public void run() {
					view.showImage(imageUrl, bitmap);
				}
			});
		} catch (IOException e) {
			Log.e("ImageLoader", "Could not load " + imageUrl, e);
		}
	}
}
