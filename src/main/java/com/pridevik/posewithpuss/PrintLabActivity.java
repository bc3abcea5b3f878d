/*
 * Shows a scaled preview of the composited image held by the application object and lets the user
 * pick a plain, greyscale or sepia look for it. The user can then send the full-size filtered
 * image by e-mail, upload it to Facebook, or save it to the media store. The chosen filter exists
 * only as the selected flag on the three buttons, which applySelectedFilterToImage reads on every
 * call, so the preview and each export use whatever button is selected at that moment. Choosing a
 * filter slides the preview out, swaps in the filtered preview when that slide ends, and slides it
 * back in. Facebook posting first logs in through authorize and onActivityResult when no session
 * is valid. It then runs an asynchronous request whose listener reports back on the UI thread and
 * dismisses the shared progress dialog.
 */
package com.pridevik.posewithpuss;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.github.droidfu.activities.BetterDefaultActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class PrintLabActivity extends BetterDefaultActivity {

	// Width of the small preview sample built from the composited image
	private static final int SAMPLE_SIZE = 240; 
	 	
	private ImageButton plainButton;	
	private ImageButton greyscaleButton;
	private ImageButton sepiaButton;
	private ImageView sampleView;
	private RelativeLayout animationContainer;
	private AnimationDrawable printLights;
	/**
	 * Progress dialog shown while a Facebook upload runs; it is set in sendFacebook and set back
	 * to null once postSuccessDialog or postFailDialog dismisses it.
	 */
	ProgressDialog dialog;
	/**
	 * Unfiltered preview; filters are always applied to this bitmap, never to the one on screen,
	 * so switching from greyscale to sepia does not stack the two effects.
	 */
	private Bitmap sampleImage = null;
	
	
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View contentView = View.inflate(this, R.layout.print_lab, null);
		setContentView(contentView);
        ImageView stageLights = (ImageView)findViewById(R.id.metal_top);
        // The layout's metal_top image must hold an AnimationDrawable for this cast to work;
        // animateOut runs it.
        printLights = (AnimationDrawable)stageLights.getDrawable();
        
        animationContainer = (RelativeLayout)findViewById(R.id.animation_container);
         
        PNBApplication app = (PNBApplication)getApplication();
		Bitmap img = app.getCompositedImage();
		// Without a composited image there is nothing to preview or export, so the activity
		// closes, and the return keeps the code below from scaling a null bitmap.
		if (img == null) {
			finish();
			return;
		}
		
		// The caller passes height over width as "ratio"; with 1.5 the sample is 240 wide and
		// (int)(240 * 1.5) = 360 high, with any fraction of the height dropped by the cast.
		double ratio = getIntent().getExtras().getDouble("ratio");
		sampleImage = Bitmap.createScaledBitmap(img, SAMPLE_SIZE, (int)(SAMPLE_SIZE * ratio), true);
		
		sampleView = (ImageView)animationContainer.findViewById(R.id.sampleImage);
		sampleView.setImageBitmap(sampleImage);
		plainButton = (ImageButton)findViewById(R.id.plainButton);
		plainButton.setOnClickListener(new OnClickListener() { 
			public void onClick(View arg0) {
				unselectAllButtonsExcept(plainButton);
				animateOut();
			}
		});
		
		greyscaleButton = (ImageButton)findViewById(R.id.greyscaleButton);
		greyscaleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				unselectAllButtonsExcept(greyscaleButton);
				animateOut();
			}
		});
		
		sepiaButton = (ImageButton)findViewById(R.id.sepiaButton);
		sepiaButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View arg0) {
				unselectAllButtonsExcept(sepiaButton);
				animateOut();
			}
		});
		// Start with plain selected so the first preview and any export before a choice use the
		// unfiltered image.
		unselectAllButtonsExcept(plainButton);
		
		Button shareButton = (Button)findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sharePressed();		
			}
		});
		
		Button saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				savePressed();
			}
		});
		
	}

	// -------- Animation Out
	private void animateOut()
	{		
		// A negative top margin of one container height moves the container up by its own height.
		// The animation then starts offset by +height, so it appears to begin where it was and
		// slides up out of view. With height 400 the margin is -400 and the offset runs from +400
		// to 0.
		int height = animationContainer.getHeight();
		LayoutParams parms = (LayoutParams)animationContainer.getLayoutParams();
		parms.setMargins(0, -height, 0, 0);
		animationContainer.setLayoutParams(parms);
		
		Animation a = new TranslateAnimation(0,0,height,0);
		a.setDuration(1000);
		a.setInterpolator(this,android.R.anim.accelerate_interpolator);
		a.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// Runs the stage-light frame animation for as long as the container is moving.
				printLights.run();
			}			
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				// Replace the sample version
				runOnUiThread(new Runnable() {					
					public void run() {
						sampleView.setImageBitmap(applySelectedFilterToImage(sampleImage));
					}
				});
				animateIn();
			}
		});
		animationContainer.startAnimation(a);
	}
	
	// -------- Animation In
	private void animateIn()
	{
		// Resets the margin to zero and starts the drop at -height. The container therefore falls
		// from the spot where animateOut left it back to its normal place, slowing down as it
		// lands.
		int height = animationContainer.getHeight();
		LayoutParams parms = (LayoutParams)animationContainer.getLayoutParams();
		parms.setMargins(0, 0, 0, 0);
		animationContainer.setLayoutParams(parms);				
		Animation a = new TranslateAnimation(0,0,-height,0);
		a.setDuration(1000);
		a.setInterpolator(this,android.R.anim.decelerate_interpolator);
		animationContainer.startAnimation(a);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// The login started by facebook.authorize in loginOrSendToFaceBook comes back as an
    	// activity result, and only this call lets the SDK finish that login.
    	facebook.authorizeCallback(requestCode, resultCode, data);
    }
	
    /**
     * The logout entry exists only while a session is valid, so index 0 is e-mail, 1 is post, and
     * 2 is either logout or cancel; sharePressed depends on this order.
     */
    private CharSequence[] shareMenuItems()
    {
        CharSequence items[];
        if (facebook.isSessionValid())
        	 items = new CharSequence[] {getResources().getString(R.string.email), 
                       getResources().getString(R.string.facebook_post), 
                       getResources().getString(R.string.facebook_logout), 
                       getResources().getString(R.string.cancel)};
        else        
        	 items = new CharSequence[] {getResources().getString(R.string.email), 
                       getResources().getString(R.string.facebook_post), 
                       getResources().getString(R.string.cancel)};
        return items;
    }
    
	private void sharePressed()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.share_message));
        
        builder.setItems(shareMenuItems(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {				
                if (item == 0)
                	sendEmail();
                else if (item == 1)
                	loginOrSendToFaceBook();
                else if (item == 2)
                {
                	// Without a session, index 2 is Cancel, so this check lets Cancel simply fall
                	// through to closing the list.
                	if (facebook.isSessionValid())
                	{
                    	try {
							facebook.logout(PrintLabActivity.this);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
                	}
                }                    
                // Here dialog is the DialogInterface parameter, which hides the ProgressDialog
                // field, so this closes the share list itself.
                if (dialog != null)
                	dialog.dismiss(); 
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	// --------------------------------------------------
	
	
	private void loginOrSendToFaceBook()
	{
		// A valid session posts at once. Otherwise authorize asks for publish_stream, and the
		// upload starts only from onComplete once login succeeds.
		if (facebook.isSessionValid())
			sendFacebook();
		else
		{
			facebook.authorize(this, new String[] { "publish_stream" },
					new DialogListener() {
				public void onComplete(Bundle values) {
					sendFacebook();
				}
				
				public void onFacebookError(FacebookError e) {
					// Nothing has been uploaded on this path, so only a progress dialog still held
					// in the field, if any, is closed.
					if (dialog != null) dialog.dismiss();
				}
				
				public void onError(DialogError e) {
					if (dialog != null) dialog.dismiss();
				}

				public void onCancel() {
					if (dialog != null) dialog.dismiss();
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void sendEmail()
	{
        Resources res = getResources();

        String subject = res.getString(R.string.email_subject);
        String body1 = res.getString(R.string.email_message);
        String dwaAppLink= res.getString(R.string.dwa_app_link);
        String body =  body1 + dwaAppLink;
        
        
        Uri imageUri = null;
        try {
			String extstorage = Environment.getExternalStorageState();
			// Writing to external app storage needs mounted media; otherwise the user gets the
			// error toast and no e-mail starts.
			if (!Environment.MEDIA_MOUNTED.equals(extstorage)) {
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.sd_image_error), Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			// The file name is fixed, so each e-mail overwrites the JPEG written for the previous
			// one in this app's pictures directory.
			File sampleDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// Create directories if needed, otherwise opening the output file
			//  fails since its path won't exist.
			File targetFileName = new File(sampleDir, "pose_with_puss.jpg");
			// Creates the directories before the stream opens, so the output file's path exists.
			sampleDir.mkdirs();
			FileOutputStream fout = new FileOutputStream(targetFileName);
			Bitmap image = getFullResFilteredImage();			
			// Compresses the full-size filtered image, not the 240-wide sample, at JPEG quality
			// 80.
			image.compress(CompressFormat.JPEG, 80, fout);
			fout.flush();
			fout.close();
			imageUri = Uri.fromFile(targetFileName);
			targetFileName.deleteOnExit();
		} catch (Exception e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.sd_image_error), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/jpg");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_STREAM, imageUri);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The body string is parsed as HTML, so markup in the message and app-link resources is
        // rendered, not shown as raw tags.
        i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        startActivity(Intent.createChooser(i, "Send Image To:"));
	}
	
	private void sendFacebook()
	{
		// The whole image is compressed into memory and sent as the picture bytes together with
		// the message string. AsyncFacebookRunner makes the request off the UI thread and calls
		// MyRequestListener from there, which is why the result dialogs go through runOnUiThread.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		getFullResFilteredImage().compress(CompressFormat.JPEG, 80, baos);
		byte[] data = baos.toByteArray();
		Bundle params = new Bundle();
	    params.putByteArray("method", "photos.upload".getBytes());
	    params.putByteArray("picture", data);
	    params.putString("message", getResources().getString(R.string.facebook_message));
		
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
	    mAsyncRunner.request("me/photos",params,"POST",new MyRequestListener(), null);		
	    // The progress dialog appears only after the request is queued and stays up until the
	    // listener reports success or failure.
	    dialog = ProgressDialog.show(PrintLabActivity.this, "",
                "Loading. Please wait...", true);
	}
	
    private void postSuccessDialog()
    {
        runOnUiThread(new Runnable() {
        	public void run() {
				// Setting the field to null after dismissing keeps a later success or failure path
				// from dismissing the same dialog twice.
				if (dialog != null)
				{
					dialog.dismiss();
					dialog = null;
				}
        		Toast toast = Toast.makeText(getApplicationContext(), "Successfully posted to facebook", Toast.LENGTH_SHORT);
        		toast.show();
        		return;
        	}
        });
    }
    
	/**
	 * Each failure callback logs the error, logs out so the next share must authorize again, and
	 * then reports failure; success only reports.
	 */
	private class MyRequestListener implements RequestListener {

		public void onComplete(String response, Object state) {
			Log.d("", "Complete");
			postSuccessDialog();
		}
				
		public void onIOException(IOException e, Object state) {
			Log.d("", "IO "+ e.getMessage());
			// Clear out the session so the next attempt logs in again.
        	try {
				facebook.logout(PrintLabActivity.this);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			postFailDialog();
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			Log.d("", "FILE " + e.getMessage());
			// Clear out the session so the next attempt logs in again.
        	try {
				facebook.logout(PrintLabActivity.this);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			postFailDialog();
		}
		
		public void onMalformedURLException(MalformedURLException e, Object state) {
			Log.d("", "URL " + e.getMessage());
			// Clear out the session so the next attempt logs in again.
        	try {
				facebook.logout(PrintLabActivity.this);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			postFailDialog();
		}
		
		public void onFacebookError(FacebookError e, Object state) {
			Log.d("", "FB " + e.getMessage());
			// Clear out the session so the next attempt logs in again.
        	try {
				facebook.logout(PrintLabActivity.this);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			postFailDialog();
		}
	} 	

	private void postFailDialog()
    {
        // Mirrors postSuccessDialog: it dismisses and clears the progress dialog on the UI thread,
        // then shows the failure toast.
        runOnUiThread(new Runnable() {
        	public void run() {
				if (dialog != null)
				{
					dialog.dismiss();
					dialog = null;
				}
        		Toast toast = Toast.makeText(getApplicationContext(), "There was a problem posting to facebook.  Please try again soon.", Toast.LENGTH_SHORT);
        		toast.show();
        		return;
        	}
        });
    }
	
	@Override
	protected void onDestroy() {
		Log.d("PNB","Destroying PrintLab");
		super.onDestroy();
	}

	private void savePressed()
	{
		Log.d("", "Save pressed");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		String message = getResources().getString(R.string.save_message);
				
        // The dialog cannot be cancelled by Back or an outside tap, so the user must choose OK,
        // which saves, or Cancel, which does nothing.
        builder.setMessage(message)
        		.setCancelable(false)
        		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				saveImage();
        			}
        		})
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();						
					}
				});
        
        AlertDialog alert = builder.create();
        alert.show();
	}
		
	private Bitmap getFullResImage()
	{
        PNBApplication app = (PNBApplication)getApplication();
		return app.getCompositedImage();
	}
	
	private void saveImage()
	{
		Bitmap img = getFullResFilteredImage();
		
		// insertImage returns the new content URI as a string, or null when the store rejects the
		// image, which leads to the error toast.
		String url = Images.Media.insertImage(getContentResolver(), img, "Pose with Puss", null);
		if (url == null) {
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.sd_image_error), Toast.LENGTH_SHORT);
			toast.show();
		} else {
            // The scanner is given the file path looked up from that content URI; the callback
            // only logs the scanned path and URI.
            MediaScannerConnection.scanFile(this, new String[] { this.getRealPathFromURI(Uri.parse(url)) }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                	Log.i("PNB", "Scanned " + path + ":");
                    Log.i("PNB", "-> uri=" + uri);
                }
            });
		}
	
	}
	
	private String getRealPathFromURI(Uri contentUri) {
        // Reads the DATA column of the first row the content URI matches. managedQuery ties the
        // cursor to the activity's lifecycle, so it is not closed here.
        String[] proj = { Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
		
	// Applies the selected filter to the full resolution image.
	private Bitmap getFullResFilteredImage()
	{
		// Re-filters the full composited image on every call. Plain returns the very bitmap the
		// application holds, while the other filters return a fresh copy.
		Bitmap original = getFullResImage();	
		return applySelectedFilterToImage(original);
	}
	
	private Bitmap applySelectedFilterToImage(Bitmap inputImage)
	{
		// The filter is chosen from the buttons' selected state; if none is selected, the image
		// comes back unchanged.
		if (plainButton.isSelected())
			inputImage = applyPlainFilter(inputImage);
		else if (greyscaleButton.isSelected())
			inputImage = applyGreyscaleFilter(inputImage);
		else if (sepiaButton.isSelected())
			inputImage = applySepiaFilter(inputImage);
		return inputImage;
	}
		
	private Bitmap applySepiaFilter(Bitmap inputImage)
	{
		if (inputImage == null)
			return null;
		
		ColorMatrix sepiaMatrix = new ColorMatrix(); 
        // Rows one to three give the new red, green and blue as weighted sums of the old values,
        // and row four keeps alpha. Mid grey (128,128,128) becomes about (173,154,120), a warm
        // brown, while white (255,255,255) gives red 255, green 255 (both at their cap) and blue
        // 239.
        float[] sepmat = new float[] {
                     0.3930000f,0.7690000f,0.1890000f,0,0,
                     0.3490000f,0.6860000f,0.1680000f,0,0,
                     0.2720000f,0.5340000f,0.1310000f,0,0,
                     0,0,0,1,0,
                     0,0,0,0,1};
		sepiaMatrix.set(sepmat);

	    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(sepiaMatrix);        
		// A mutable ARGB_8888 copy can back a Canvas and leaves the input bitmap untouched. The
		// copy is then drawn back over itself through the color-filtered paint.
		Bitmap rBitmap = inputImage.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setColorFilter(colorFilter);
		Canvas myCanvas = new Canvas(rBitmap);
		myCanvas.drawBitmap(rBitmap, 0, 0, paint);
		return rBitmap;
	}
	
	private Bitmap applyGreyscaleFilter(Bitmap inputImage)
	{			
		if (inputImage == null)
			return null;
		
		ColorMatrix cm = new ColorMatrix(); 
		Bitmap rBitmap = inputImage.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		
		// Saturation 0 weights the channels by luminance and writes the same value to red, green
		// and blue, which gives grey.
		cm.setSaturation(0);
		
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		Canvas canvas = new Canvas(rBitmap);
		canvas.drawBitmap(rBitmap, 0, 0, paint);
		return rBitmap;
	}
	
	private Bitmap applyPlainFilter(Bitmap inputImage)
	{
		return inputImage;
	}
	
	private void unselectAllButtonsExcept(ImageButton toSelect) {
		// Each button's flag is set from an identity test, so when the argument is one of the
		// three buttons, exactly that one ends up selected.
		plainButton.setSelected(toSelect == plainButton);
		greyscaleButton.setSelected(toSelect == greyscaleButton);
		sepiaButton.setSelected(toSelect == sepiaButton);
	}

}
