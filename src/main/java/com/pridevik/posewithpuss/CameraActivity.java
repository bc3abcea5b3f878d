/*
 * Lets the user place and pinch-zoom a character image over a live camera preview, then takes a
 * photo with the character and a logo drawn onto it. onCreate checks the camera, loads the
 * character drawable named by the "character" extra and centres it. onTouch edits the shared
 * matrix as the user drags or pinches, and onClick triggers the shot, after autofocus in some
 * focus modes. onPictureTaken decodes the photo, rotates it to portrait and scales it, maps the
 * matrix from preview to photo coordinates to place the larger character, adds the logo, then
 * hands the bitmap to the application object and starts PrintLabActivity.
 */
package com.pridevik.posewithpuss;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

public class CameraActivity extends Activity implements OnClickListener, PictureCallback, OnTouchListener
{

	/**
	 * Drawable base name taken from the "character" extra; "large" is appended to it when
	 * compositing.
	 */
	private String character;

	/**
	 * Decoded camera bitmap; it is set to null after compositing and recycled in onStop if it is
	 * still set.
	 */
	private Bitmap newPhoto;

	/**
	 * Whether the info overlay is visible; the info button toggles it and the first touch clears
	 * it.
	 */
	private boolean showingInfo;

	/**
	 * Transform shown on the character ImageView; onPictureTaken reads its translation and scale
	 * back to place the character on the photo.
	 */
	Matrix matrix = new Matrix();

	/**
	 * Copy of matrix taken when a drag or pinch begins, so each move is applied to that fixed base
	 * instead of piling up.
	 */
	Matrix savedMatrix = new Matrix();

	private static final int NONE = 0;

	private static final int DRAG = 1;

	private static final int ZOOM = 2;

	/**
	 * Current gesture state: NONE, DRAG (one finger) or ZOOM (two fingers).
	 */
	private int mode = NONE;

	/**
	 * Finger position when a drag began.
	 */
	private PointF start = new PointF();

	/**
	 * Midpoint of the two fingers, used as the pivot for scaling.
	 */
	private PointF mid = new PointF();

	/**
	 * Finger spacing when the pinch began; each move's spacing is divided by it.
	 */
	private float oldDist = 1f;

	/**
	 * Static, so it outlives the activity: the toString of the last Camera a picture was requested
	 * from. A repeat tap with the same Camera object is ignored, so only one capture runs per
	 * camera instance.
	 */
	private static String prevCamId = "";

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Camera mCamera = null;
		// Opening the camera and releasing it at once only tests whether it can be reached; on
		// failure a toast is shown and the activity finishes.
		try
		{
			mCamera = Camera.open();
			mCamera.release();
		}
		catch ( Exception e )
		{
			Toast.makeText( this, "Could not connect to Camera.\nPlease restart your device.", Toast.LENGTH_LONG ).show();
			this.finish();
		}
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		View camera = View.inflate( this, R.layout.camera, null );
		setContentView( camera );

		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		// The overlay shows only while the application-wide shownInfo flag is still false, and the
		// flag is set at once so later launches start with it hidden.
		if ( !PNBApplication.shownInfo )
		{
			PNBApplication.shownInfo = true;
			showingInfo = true;
		}
		else
		{
			showingInfo = false;
		}

		View infoView = this.findViewById( R.id.infoView );
		infoView.setVisibility( showingInfo ? View.VISIBLE : View.INVISIBLE );

		View button = camera.findViewById( R.id.take_photo_button );
		button.setOnClickListener( this );

		ImageView view = (ImageView) camera.findViewById( R.id.imageView1 );
		view.setOnTouchListener( this );

		// Keeps the text before the first dot and turns hyphens into underscores to form a
		// resource name, e.g. "a-b.png" becomes "a_b". If no such drawable exists, getIdentifier
		// returns 0 and the layout's own image stays.
		character = getIntent().getExtras().getString( "character" ).split( "\\." )[0];
		character = character.replace( '-', '_' );

		int imageResource = getResources().getIdentifier( character, "drawable", getPackageName() );
		if ( imageResource != 0 )
		{
			view.setImageResource( imageResource );
		}

		matrix = new Matrix();

		// Offsets that centre the drawable on screen: on a 480 px wide screen, a 200 px wide
		// drawable gets dx = 240 - 100 = 140.
		float dx = (float) ( ( screenWidth * 0.5 ) - ( view.getDrawable().getIntrinsicWidth() * 0.5 ) );
		float dy = (float) ( ( screenHeight * 0.5 ) - ( view.getDrawable().getIntrinsicHeight() * 0.5 ) );

		matrix.setTranslate( dx, dy );

		view.setImageMatrix( matrix );

		ImageButton infoButton = (ImageButton) camera.findViewById( R.id.cameraInfoButton );
		infoButton.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				showingInfo = !showingInfo;
				View infoView = CameraActivity.this.findViewById( R.id.infoView );
				infoView.setVisibility( !showingInfo ? View.INVISIBLE : View.VISIBLE );
			}
		} );

	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause ()
	{
		super.onPause();
	}

	/**
	 * Clears any composite held by the application each time the activity returns to the front.
	 */
	@Override
	protected void onResume ()
	{
		( (PNBApplication) this.getApplication() ).setCompositedImage( null );
		super.onResume();
	}

	@Override
	protected void onStart ()
	{
		super.onStart();

	}

	/**
	 * Frees the pixels of a photo that is still held when the activity stops.
	 */
	@Override
	protected void onStop ()
	{
		if ( newPhoto != null )
		{
			newPhoto.recycle();
		}
		super.onStop();
	}

	@Override
	public void onClick ( View v )
	{
		switch ( v.getId() )
		{
			case R.id.take_photo_button:
				Camera camera = ( (CLCameraPreview) this.findViewById( R.id.cameraView ) ).getCamera();
				// Proceeds only if a camera is present and it differs from the one recorded in
				// prevCamId.
				if ( camera != null && !camera.toString().equalsIgnoreCase( prevCamId ) )
				{
					prevCamId = camera.toString();
					Camera.Parameters cameraParameters = camera.getParameters();
					String focusMode = cameraParameters.getFocusMode();
					// In AUTO or MACRO focus mode the picture is taken from the autofocus
					// callback, whether or not focusing succeeded; other modes shoot at once.
					// Either way the JPEG data arrives in onPictureTaken.
					if ( focusMode != null && ( focusMode.equals( Camera.Parameters.FOCUS_MODE_AUTO ) || focusMode.equals( Camera.Parameters.FOCUS_MODE_MACRO ) ) )
					{

						camera.autoFocus( new Camera.AutoFocusCallback()
						{
							@Override
							public void onAutoFocus ( boolean success, Camera focusedCamera )
							{
								focusedCamera.takePicture( null, null, CameraActivity.this );
							}

						} );
					}
					else
					{
						camera.takePicture( null, null, this );
					}

				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onPictureTaken ( byte[] data, Camera camera )
	{
		// get dimensions
		float sampleSize = 1.f;
		{
			// The first pass decodes only the bounds, to compute sampleSize, the factor that
			// brings the longer side down to 1024 px. A 2048 x 1536 JPEG gives 1024 / 2048 = 0.5;
			// a photo already within 1024 px keeps 1.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray( data, 0, data.length, opt );
			if ( opt.outWidth > opt.outHeight && opt.outWidth > 1024 )
			{
				sampleSize = 1024.f / opt.outWidth;
			}
			else if ( opt.outHeight > 1024 )
			{
				sampleSize = 1024.f / opt.outHeight;
			}
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The check uses the camera's configured picture size. For example, 2048 x 1536 decodes as
		// 1024 x 768, and sampleSize becomes 0.5 * 2 = 1.
		if ( camera.getParameters().getPictureSize().height > 1024 || camera.getParameters().getPictureSize().width > 1024 )
		{
			Log.d( "BITMAP", "IMAGE getting downscaled" );
			opt.inSampleSize = 2;
			// The factor above is from the full size; the decode is already half of it.
			sampleSize *= opt.inSampleSize;
		}

		newPhoto = BitmapFactory.decodeByteArray( data, 0, data.length, opt );

		// check for decoding errors
		if ( newPhoto == null )
		{
			// finish the activity and show an error toast
			this.finish();
			Toast decodingError = Toast.makeText( getApplicationContext(), "An error occoured, please take the picture again.", Toast.LENGTH_LONG );
			decodingError.show();
			return;
		}

		// photoWidth is the shorter side and photoHeight the longer side after scaling, so the
		// output is always portrait: 1024 x 768 at factor 1 gives 768 x 1024.
		int photoWidth = (int) ( ( newPhoto.getWidth() > newPhoto.getHeight() ? newPhoto.getHeight() : newPhoto.getWidth() ) * sampleSize );
		int photoHeight = (int) ( ( newPhoto.getWidth() > newPhoto.getHeight() ? newPhoto.getWidth() : newPhoto.getHeight() ) * sampleSize );

		int previewHeight = this.findViewById( R.id.cameraView ).getHeight();
		int previewWidth = this.findViewById( R.id.cameraView ).getWidth();
		// Ratios from preview pixels to photo pixels: scale is the vertical ratio, scaleX the
		// horizontal one.
		float scale = (float) photoHeight / previewHeight;
		float scaleX = (float) photoWidth / previewWidth;

		// We need to composite the character onto a copy of the newPhoto
		Bitmap finished = Bitmap.createBitmap( photoWidth, photoHeight, newPhoto.getConfig() );
		Canvas canvas = new Canvas( finished );

		Matrix m = new Matrix();
		m.postScale( sampleSize, sampleSize );

		// A landscape bitmap is rotated 90 degrees about the origin, mapping (x, y) to (-y, x),
		// then shifted right by photoWidth, so each pixel lands at x = photoWidth - y inside the
		// portrait canvas.
		if ( newPhoto.getWidth() > newPhoto.getHeight() )
		{
			m.postRotate( 90f, 0f, 0f );
			m.postTranslate( photoWidth, 0 );
		}

		canvas.drawBitmap( newPhoto, m, null );
		newPhoto.recycle();
		newPhoto = null;

		ImageView characterImage = (ImageView) this.findViewById( R.id.imageView1 );
		// Size of the preview drawable; combined with the matrix scale, it sets the size of the
		// larger drawable on the photo.
		int charHeight = characterImage.getDrawable().getIntrinsicHeight();
		int charWidth = characterImage.getDrawable().getIntrinsicWidth();


		int imageResource = getResources().getIdentifier( character + "large", "drawable", getPackageName() );
		if ( imageResource != 0 )
		{
			Bitmap character = BitmapFactory.decodeResource( getResources(), imageResource );

			// Place the character where the user positioned it on the preview
			RectF rect = new RectF();
			float[] values = new float[9];
			// Indices 2 and 5 of the matrix values are its x and y translation; indices 0 and 4
			// are its x and y scale.
			matrix.getValues( values );
			Display display = getWindowManager().getDefaultDisplay();  
			int displayWidth = display.getWidth();   
			int displayHeight = display.getHeight();
			// These offsets treat the preview as centred on the display: half the size difference
			// is removed before preview coordinates are mapped to the photo.
			int xOffset = (int) ( 0.5 * Math.abs( displayWidth - previewWidth ) );
			int yOffset = (int) ( 0.5 * Math.abs( displayHeight - previewHeight ) );
			rect.left = ( values[2] - xOffset ) * scaleX;
			rect.top = ( values[5] - yOffset ) * scale;
			// Width and height both use the vertical ratio scale, so the character keeps its
			// aspect ratio while the larger drawable is scaled into the rect.
			rect.right = rect.left + charWidth * values[0] * scale;
			rect.bottom = rect.top + charHeight * values[4] * scale;

			canvas.drawBitmap( character, null, rect, null );
			character.recycle();

		}

		int logoResource = getResources().getIdentifier( "pib_logo", "drawable", getPackageName() );
		if ( logoResource != 0 )
		{
			Bitmap logo = BitmapFactory.decodeResource( getResources(), logoResource );

			// The logo is 20% of the photo width, with its height keeping the logo's aspect ratio;
			// a 768 px wide photo gives a 153.6 px logo. It sits at the bottom-left, with an 8
			// preview-pixel margin converted to photo pixels.
			double logoWidth = ( photoWidth * 0.2 );
			double logoHeight = ( logoWidth / logo.getScaledWidth( canvas ) ) * logo.getScaledHeight( canvas );

			RectF rectLogo = new RectF();
			rectLogo.left = 8 * scale;
			rectLogo.right = (float) logoWidth + 8 * scale;
			rectLogo.bottom = canvas.getHeight() - 8 * scale;
			rectLogo.top = (float) ( canvas.getHeight() - logoHeight - 8 * scale );

			canvas.drawBitmap( logo, null, rectLogo, null );
			logo.recycle();

		}

		System.gc();

		// pass the image to the next Activity
		PNBApplication app = (PNBApplication) this.getApplication();
		// The bitmap travels through the application object, not the intent; "ratio" carries
		// height over width, e.g. 1024 / 768 ≈ 1.33.
		app.setCompositedImage( finished );

		// start next Activity
		Intent myIntent = new Intent( this, PrintLabActivity.class );
		myIntent.putExtra( "ratio", (double) photoHeight / photoWidth );
		this.startActivity( myIntent );

	}

	@Override
	public boolean onTouch ( View v, MotionEvent event )
	{
		// Any touch first hides the info overlay; the event is still handled as a gesture
		// afterwards.
		if ( showingInfo )
		{
			showingInfo = !showingInfo;
			View infoView = this.findViewById( R.id.infoView );
			infoView.setVisibility( showingInfo ? View.VISIBLE : View.INVISIBLE );
		}

		ImageView view = (ImageView) v;
		// ACTION_MASK strips the pointer index bits, so a second finger's down and up events match
		// POINTER_DOWN and POINTER_UP.
		switch ( event.getAction() & MotionEvent.ACTION_MASK )
		{
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set( matrix );
			start.set( event.getX(), event.getY() );
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing( event );
			// A pinch starts only when the fingers are more than 10 px apart, which keeps the
			// spacing ratio away from tiny divisors.
			if ( oldDist > 10f )
			{
				savedMatrix.set( matrix );
				midPoint( mid, event );
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; a finger still down does nothing until a new
		// ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if ( mode == DRAG )
			{
				matrix.set( savedMatrix );
				// create the transformation in the matrix of points
				matrix.postTranslate( event.getX() - start.x, event.getY() - start.y );
			}
			else if ( mode == ZOOM )
			{
				float newDist = spacing( event );
				if ( newDist > 10f )
				{
					matrix.set( savedMatrix );

					// setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1
					// means zoom out
					float scale = ( newDist / oldDist );
					float[] values = new float[9];
					matrix.getValues( values );

					// Keeps the resulting scale between 0.5 and 3. With a current scale of 2 and a
					// spread ratio of 2, the product 4 is cut back with scale = 3 / 2 = 1.5.
					// Checking x alone is enough, since the matrix only ever gets translations and
					// uniform scales.
					if ( values[0] * scale > 3 )
					{
						scale = 3f / values[0];
					}
					if ( values[0] * scale < 0.5 )
					{
						scale = 0.5f / values[0];
					}
					matrix.postScale( scale, scale, mid.x, mid.y );
				}
			}
			break;
		}

		view.setImageMatrix( matrix ); // display the transformation on screen

		return true;
	}

	// Determine the space between the first two fingers
	private float spacing ( MotionEvent event )
	{
		// Straight-line distance between pointers 0 and 1; the event must hold at least two
		// pointers.
		float x = event.getX( 0 ) - event.getX( 1 );
		float y = event.getY( 0 ) - event.getY( 1 );
		return FloatMath.sqrt( x * x + y * y );
	}

	// Calculate the mid point of the first two fingers
	private void midPoint ( PointF point, MotionEvent event )
	{
		// Writes the midpoint of pointers 0 and 1 into the given point.
		float x = event.getX( 0 ) + event.getX( 1 );
		float y = event.getY( 0 ) + event.getY( 1 );
		point.set( x / 2, y / 2 );
	}

}
