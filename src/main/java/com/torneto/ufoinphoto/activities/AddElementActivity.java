/*
 * Lets the user pick an element image from a row of thumbnails, shows the full image in a preview,
 * and returns the chosen image's resource id as the activity result under "RESID" when the preview
 * is tapped. The selected index is the shared state. Thumbnail clicks set it and
 * onSaveInstanceState keeps it. onCreate restores it from saved state, or from the stored
 * wallpaper index in standalone mode. Thumbnails and images are indexed in parallel, so every
 * thumbnail index must also be valid in the images array.
 */
package com.torneto.ufoinphoto.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torneto.ufoinphoto.ElementImages;
import com.torneto.ufoinphoto.ImageUtils;
import com.torneto.ufoinphoto.PhotoPrefs;
import com.torneto.ufoinphoto.R;

public class AddElementActivity extends Activity {

	Resources resources;
	Context context;
	ImageView previewImage;
	LinearLayout galleryLayout;
    
	private int selection;
	private int previewPadding;

	private boolean standalone = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_element);
        
        context = this;
        resources = this.getResources();
        
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			// Missing extras or a missing key read as false, so the activity stays standalone
			// unless the caller passes RUNFROMACTIVITY as true.
			standalone = !extras.getBoolean("RUNFROMACTIVITY");
		}
		
		selection = 0;
		if (standalone) {
			// Standalone mode never reads savedInstanceState, so after a rotation the stored index
			// wins over an unconfirmed pick; a stored 0 simply leaves selection at 0.
			int lastIndex = PhotoPrefs.getWallpaperLiveIndex(this);
			if (lastIndex != 0) {
				selection = lastIndex;
			}
		} else if (savedInstanceState != null) {
			selection = savedInstanceState.getInt("SELECTION");
		}
		
    	previewImage = (ImageView) findViewById(R.id.iv_preview);
    	previewImage.setImageResource(ElementImages.images[selection]);
    	previewImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the preview confirms the current pick; selectImage does not use its view
				// argument, so null is fine here.
				selectImage(null);
			}
		});
		
		// The same value is used as the left and right margin of every thumbnail.
		previewPadding = (int) resources.getDimension(R.dimen.ufoinphoto_bottom_preview_padding);
		galleryLayout = (LinearLayout) findViewById(R.id.gallery_element_to_add); 
        for (int i = 0; i < ElementImages.thumbnails.length; i++) {
    		galleryLayout.addView(createItemView(i)); 
    	}
	}

    
    // save the current savedInstanceState
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("SELECTION", selection);
    }    
    
    
    /**
     * Returns images[selection] with RESULT_OK and closes; in standalone mode the index is saved
     * first so the next launch preselects it.
     */
    public void selectImage(View view) {
		if (standalone) {
			PhotoPrefs.setWallpaperLiveIndex(context, selection);
		}
		Intent i = new Intent();
		i.putExtra("RESID", ElementImages.images[selection]); // selected resource image
		this.setResult(Activity.RESULT_OK, i);
		finish();    	
    }
    
	private ImageView createItemView(final int index) {		
		ImageView imageView = new ImageView(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		layoutParams.setMargins(previewPadding, 0, previewPadding, 0);
		layoutParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);			
		imageView.setAdjustViewBounds(true);
		
		imageView.setImageResource(ElementImages.thumbnails[index]);
		imageView.setClickable(true);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only changes the preview; nothing is returned until the preview is tapped.
				selection = index;
		    	previewImage.setImageResource(ElementImages.images[selection]);
			}
		});
		return imageView;
	}    
}
