package com.pridevik.posewithpuss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.github.droidfu.activities.BetterDefaultActivity;
import com.github.droidfu.imageloader.ImageLoader;
import com.github.droidfu.widgets.WebImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VideoActivity
 * This activity shows a grid of thumbnails and allow the user to pick one to watch
 * Clicking the thumbnail will trigger the video play app if it's available.
 */
public class VideoActivity extends BetterDefaultActivity implements View.OnClickListener {

	private JSONArray videos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(View.inflate(this, R.layout.video, null));

		GridView gridview = (GridView) findViewById(R.id.gridview);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A missing key or no app able to view the URL is caught and printed, so the tap
				// does nothing.
				try {
					// The videos field is assigned by the ImageAdapter constructor, so clicks
					// index the same array the grid displays.
					String url = videos.getJSONObject(position).getString("videoURL");
					Log.d("", "About to play video " + url);
					Intent intentToPlayVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intentToPlayVideo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		
		// The adapter is created before the download call, so the grid shows the file as it stands
		// at this point.
		ImageAdapter adapter = new ImageAdapter(this, loadVideos());
		gridview.setAdapter(adapter);
		
		((PNBApplication)getApplication()).downloadVideoJSONIfNeeded();
	}
	
	/**
	 * Loads the video json array from the local json file provided
	 * by PNBApplication.
	 * @return the "videos" array, or an empty array if the file can't be read or parsed
	 */
	private JSONArray loadVideos() {
		try {
			InputStream is =((PNBApplication)getApplication()).getVideoJSONInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			String line = null;
			StringBuilder sb = new StringBuilder();

			while ((line=br.readLine()) != null) {
				// readLine strips line endings; the newline is added back, which JSON treats as
				// whitespace.
				sb.append(line+"\n");
			}
			is.close();
			String response = sb.toString();
			JSONObject result = new JSONObject(response);
			// A missing "videos" key throws JSONException and falls through to the empty array.
			return (JSONArray)result.get("videos");
		} catch (IOException e) {
			Log.d("LOADING JSON", "Failed to load file: " + e.getLocalizedMessage());
		} catch (JSONException e) {
			Log.d("LOADING JSON", "Failed to parse file: " + e.getLocalizedMessage());
		}
		
		// An empty array gives the grid zero cells rather than failing.
		return new JSONArray();
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * A custom android.widget.Adapter which displays a View with a remotely
	 * located image and a caption.
	 * 
	 */
	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		
		public ImageAdapter(Activity context, JSONArray vids) {
			videos = vids;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Must be initialized before getView calls loadImage.
			ImageLoader.initialize(context);
		}

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return videos.length();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			Object toReturn = null;
			try {
				toReturn = videos.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return toReturn;
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null)
				vi = inflater.inflate(R.layout.video_cell, null);
			WebImageView imageView = (WebImageView) vi.findViewById(R.id.videoWebImageView);
			TextView videoTitle = (TextView) vi.findViewById(R.id.videoTitle);
			// Recycled cells may keep an old title or a hidden thumbnail from an earlier entry, so
			// both are reset.
			videoTitle.setText("");
			imageView.setVisibility(View.VISIBLE);
			
			try {
				JSONObject video = videos.getJSONObject(position);
				String title = video.getString("title");
				videoTitle.setText(title);
				String imageURL = video.getString("thumbnailURL");
				imageView.setImageUrl(imageURL);
				imageView.loadImage();
			} catch (Exception e) {
				// hide the thumbnail when the entry can't be loaded
		    	Log.d("IMAGELOADING","Could not find default image");
		    	// INVISIBLE keeps the cell's space; a title set before the failure stays shown.
		    	imageView.setVisibility(View.INVISIBLE);
			} 
			return vi;
		}

	}
}
