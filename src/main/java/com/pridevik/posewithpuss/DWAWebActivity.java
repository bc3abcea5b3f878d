/*
 * Shows a fixed web page in an embedded WebView with an on-screen back button. The WebViewClient
 * keeps link navigation inside the view. After each page finishes loading, it shows the back
 * button only if there is history to return to, and pressing the button steps back one page.
 */
package com.pridevik.posewithpuss;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.github.droidfu.activities.BetterDefaultActivity;

public class DWAWebActivity extends BetterDefaultActivity implements OnClickListener
{

	/**
	 * Left empty; the back button gets its own listener below.
	 */
	@Override
	public void onClick ( View vw )
	{

	}

	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );

		View dwaweb = View.inflate( this, R.layout.dwa_web, null );
		setContentView( dwaweb );

		WebView myWebView = (WebView) this.findViewById( R.id.myWebView );

		final Button backButton = (Button) this.findViewById( R.id.web_back );
		// Stays hidden until a page finishes loading with history behind it.
		backButton.setVisibility( View.INVISIBLE );
		backButton.setOnClickListener( new OnClickListener()
		{
			final WebView myWebView = (WebView) DWAWebActivity.this.findViewById( R.id.myWebView );

			@Override
			public void onClick ( View clickedView )
			{
				if ( myWebView.canGoBack() == true )
				{
					myWebView.goBack();
				}

			}
		} );

		myWebView.setWebViewClient( new WebViewClient()
		{

			@Override
			public void onPageFinished ( WebView view, String url )
			{

				boolean canGoBack = view.canGoBack();

				if ( canGoBack == true )
				{
					backButton.setVisibility( View.VISIBLE );
				}
				else
				{
					backButton.setVisibility( View.INVISIBLE );
				}
			}
		} );

		myWebView.loadUrl( "http://studio.example/mobile/itunes-apps.html" );

	}
}
