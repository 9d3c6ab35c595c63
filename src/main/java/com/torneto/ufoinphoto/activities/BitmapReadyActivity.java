/*
 * Shows a finished picture read from a file path and offers saving, sharing, starting over, a rate
 * prompt and an ad-removal purchase. The path comes from the IMG_PATH extra and is also stored in
 * preferences, so a launch without the extra reopens the last file; with neither, a toast is shown
 * and the activity finishes. The decoded bitmap is handed across configuration changes through
 * onRetainNonConfigurationInstance, so it is not decoded again. Saving shows a loading overlay.
 * The overlay is hidden when the media scan completes, when the export fails, when a canceled
 * result arrives, or on resume if a preference flag asks for it. AdsManager callbacks show or hide
 * the remove-ads row.
 */
package com.torneto.ufoinphoto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.core.content.FileProvider;

import com.torneto.ufoinphoto.AppLog;
import com.torneto.ufoinphoto.PhotoPrefs;
import com.torneto.ufoinphoto.ImageUtils;
import com.torneto.ufoinphoto.R;
import com.torneto.ufoinphoto.RateDialog;
import com.torneto.ufoinphoto.billing.AdsListener;
import com.torneto.ufoinphoto.billing.AdsManager;
import com.torneto.ufoinphoto.promo.AppUtils;
import com.torneto.ufoinphoto.promo.ShareLauncher;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class BitmapReadyActivity extends Activity implements AdsListener {
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_IMAGE_SAVED = 4;

    private String imagePath = null;
    Bitmap bitmap;

	private ImageView previewImage;
    
    private LinearLayout socialLayout;
    private Animation fadeIn;
    
    private String language;
	/**
	 * Per-instance guard so repeated saves offer the rate dialog at most once while this activity
	 * lives.
	 */
	private boolean rateShown;

	ShareLauncher shareLauncher;

	
	private AdsManager billing;
    private TableRow removeAdsRow;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bitmap_ready);
        
        language = Locale.getDefault().getLanguage();
		shareLauncher = ShareLauncher.getInstance(this);
		
        previewImage = (ImageView) findViewById(R.id.iv_readybitmap);

        removeAdsRow = (TableRow) findViewById(R.id.button_removeAds);
		// The show callbacks check the same version, so below Jelly Bean the row never becomes
		// visible.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
       		removeAdsRow.setVisibility(View.GONE); // hide; jellybean or newer needed
		}
		
		billing = AdsManager.getInstance(this);
        // The listener is set before start so callbacks raised during startup reach this activity.
        billing.setListener(this);
        billing.start();
        
        String imgFilePath = null;
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			imgFilePath = extras.getString("IMG_PATH");
	        AppLog.log("BitmapReadyActivity: got file path = " + imgFilePath);
	        if(null!=imgFilePath) {
	        	PhotoPrefs.setPathToImg(this, imgFilePath);
	        }
		}
        // The extra takes precedence; the stored path is only a fallback for launches without it.
        imagePath = (null==imgFilePath) ? PhotoPrefs.getPathToImg(this) : imgFilePath;
        if(null==imagePath) {
        	ImageUtils.showToastAndFinish(this, R.string.error_no_file_path);
        } else {
			// Non-null only when a previous instance retained its bitmap across a configuration
			// change; otherwise the file is decoded again.
			bitmap = (Bitmap) getLastNonConfigurationInstance();            
        	if (null==bitmap) {
	            bitmap = BitmapFactory.decodeFile(imagePath);        	            	
        	}
            previewImage.setImageBitmap(bitmap);
		}
        
		// define anim
		fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
		fadeIn.setDuration(150);
		
		socialLayout = (LinearLayout) findViewById(R.id.lay_loading_social);      
		
		AppUtils.setupOtherApps(this, otherButtonIds);
	}


    
    public void onClick_Share(View v) {
    	shareImage(getResources().getString(R.string.email_subject),
    			buildShareText(), 
    			imagePath, 
    			getResources().getString(R.string.email_share_title));		
	}
    
	private String buildShareText() {
		String shareText = "https://play.google.com/store/apps/details?id="+getPackageName();
		if (language!=null && (language.compareTo("ar") == 0)) {
			shareText += " " + getResources().getString(R.string.email_footer);
		} else {
			shareText = getResources().getString(R.string.email_footer) + " " + shareText;
		}
		return shareText;
	}


    public void onClick_Button_Save(View v) {
    	showSocialLayout();
    	
    	// The scan callback may arrive off the UI thread, so the view and dialog work is posted
    	// with runOnUiThread and skipped if the activity is already finishing.
    	MediaScannerConnection.OnScanCompletedListener scanCompleteListener = new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
			   runOnUiThread(new Runnable() { 
				   public void run() {
					   if(isFinishing()==false) {
				           socialLayout.setVisibility(View.GONE);        	                                
				           showDialog(DIALOG_IMAGE_SAVED);
					   }
				   } 
			   });			
			}
    	};
    	
    	// A failed export gives null and no scan, so the overlay is hidden here instead.
    	if (null==ImageUtils.exportToPictures(BitmapReadyActivity.this, imagePath, 
    			getResources().getString(R.string.app_name), 
    			scanCompleteListener)) {
    		socialLayout.setVisibility(View.GONE);
    	}
    }
    
    public void onClick_Button_StartOver(View view) {
    	
		Intent intent = new Intent(this, LoadingActivity.class);
		// Clearing the task means Back cannot return to this screen after starting over.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("com.just4funmobile.ufoinphoto.extra.dialog", true);
		startActivity(intent);
		finish();
    }


	@Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
        case DIALOG_IMAGE_SAVED:
            builder.setMessage(R.string.image_saved)
                   .setPositiveButton(R.string.buton_ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   // Confirming the saved message leads into the one-time rate prompt.
                    	   maybeShowRateDialog();
                       }
                   });
            return builder.create();
        }
		return super.onCreateDialog(id);
	}

	
    
	 @Override 
	 protected void onDestroy() { // life-cycle call
		 super.onDestroy();
	 }  

	 
	
	 @Override
	 protected void onNewIntent(Intent intent) {
		    super.onNewIntent(intent);
	 }
	 
	
	@Override 
	public void onPause() {
		super.onPause();
	}
	
	 
	@Override 
	protected void onResume() {
		super.onResume();
		
		// One-shot flag: it is reset before hiding, so the overlay is hidden only on the first
		// resume after the flag was set.
		if (PhotoPrefs.isHideLoadingOnResume(this)) {
			PhotoPrefs.setHideLoadingOnResume(this, false);
    		socialLayout.setVisibility(View.GONE); // hide it
		}
		
		AppUtils.refreshOtherApps(this);
	}
	
	@Override 
	public Object onRetainNonConfigurationInstance () {
		if (null!=bitmap) return bitmap;
		else return null;
	}
	

    private void showSocialLayout() {
    	socialLayout.startAnimation(fadeIn);
    	socialLayout.setVisibility(View.VISIBLE);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any canceled result from a launched activity also removes the loading overlay.
		if (Activity.RESULT_CANCELED==resultCode) { 
    		socialLayout.setVisibility(View.GONE);
    	}  
	}


	@Override
	public void showAdsButton() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			removeAdsRow.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void hideAdsButton() {
		removeAdsRow.setVisibility(View.GONE);
	}


	@Override
	public void showAdsButtonOnLoad() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			removeAdsRow.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void hideAdsButtonOnError() {
		removeAdsRow.setVisibility(View.GONE);
	}


	@Override
	public void hideAdsButtonOnPurchase() {
		removeAdsRow.setVisibility(View.GONE);
	}


	@Override
	public void onPurchaseFailed(String errorMessage) {
	}


	@Override
	public void onBillingReady() {
	}


	public void onClick_RemoveAds(View view) {
		// When billing is not ready yet, the tap does nothing.
		if (billing.isReady()) {
			billing.purchase("com.just4funmobile.ufoinphoto.purchase.removeads");
		}    	
	}

	
	RateDialog rateDialog;
	
	public void showRateDialog() {
		// The dialog is built once on first use and reused for later calls.
		if (null==rateDialog) {
			rateDialog = new RateDialog(this);
			rateDialog.setOkButton(getString(R.string.rate_ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// OK opens the store link and records the app as rated, which stops
					// maybeShowRateDialog from offering it again.
					shareLauncher.openLink(BitmapReadyActivity.this, 
							AppUtils.getMarketLink(26), AppUtils.getWebLink(26));
					PhotoPrefs.setAppRated(BitmapReadyActivity.this);
				}
			});
			rateDialog.setCancelButton(getString(R.string.rate_cancel), null);
			rateDialog.setMessageText(getResources().getString(R.string.rate_msg, ImageUtils.getStoreName()));
		}
		rateDialog.show();
	}

	
	public void maybeShowRateDialog() {
		// The persistent rated flag and the per-instance rateShown flag must both allow it.
		if (!PhotoPrefs.isAppRated(this) && !rateShown) {
			showRateDialog();
			rateShown = true;
		}
	}



	private static final int[] otherButtonIds = new int[]{ 
		R.id.other_0, R.id.other_1, R.id.other_2, R.id.other_3, R.id.other_4 };
		
	/**
	 * Derives the type from the path's extension, for example "/x/photo.jpg" gives "jpg" and then
	 * "image/jpeg"; an unknown extension yields null.
	 */
	private static String getMimeType(String url) {
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	    }
	    return type;
	}

	public void shareImage(String subject, String extraText, String filePath, String title) {			
		File shareFile = new File(filePath);
		
		Uri fileUri = null;
		try {
	    	// The authority is the package name plus ".fileprovider"; if the file cannot be
	    	// mapped, the exception is caught and the raw path is parsed as a URI instead.
	    	fileUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", shareFile);
		} catch (Exception e) {
		}
		if (null==fileUri) fileUri = Uri.parse(filePath);	
		
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType(getMimeType(filePath));
	    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 

	    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
	    if(subject!=null) shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    if(extraText!=null) shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);

		// Read and write access is granted to every app that can handle the send intent, because
		// whichever target the chooser picks must be able to open the URI.
		List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
	   for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			this.grantUriPermission(packageName, fileUri, 
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	    // Failures to start the chooser are swallowed, so sharing silently does nothing instead of
	    // crashing.
	    try {
	    	startActivity( Intent.createChooser(shareIntent, title) );
	    } catch(Exception ex) {
	    }
	}
}
