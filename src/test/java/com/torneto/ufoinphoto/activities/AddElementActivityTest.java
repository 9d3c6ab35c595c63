/*
 * Checks the element picker opened with no caller. It fills its strip with one view per thumbnail
 * and previews the first image. It then follows a tapped thumbnail, returns the chosen resource id
 * as the result, and starts a new instance on that same choice.
 */
package com.torneto.ufoinphoto.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torneto.ufoinphoto.ElementImages;
import com.torneto.ufoinphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddElementActivityTest {

	/**
	 * Reads back which drawable resource the preview was inflated from, using the shadow's record,
	 * so tests compare resource ids rather than pixels.
	 */
	private static int previewResource(Activity picker) {
		ImageView preview = (ImageView) picker.findViewById(R.id.iv_preview);
		return shadowOf(preview.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void standalonePickerShowsTheStripAndRemembersTheChoice() {
		AddElementActivity picker = Robolectric.buildActivity(AddElementActivity.class).setup().get();
		LinearLayout strip = (LinearLayout) picker.findViewById(R.id.gallery_element_to_add);
		assertEquals(ElementImages.thumbnails.length, strip.getChildCount());
		assertEquals(ElementImages.images[0], previewResource(picker));

		// Tapping the third child is expected to move the preview to images[2], so strip order
		// matches the images array.
		strip.getChildAt(2).performClick();
		assertEquals(ElementImages.images[2], previewResource(picker));
		picker.selectImage(null);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(ElementImages.images[2], shadowOf(picker).getResultIntent().getIntExtra("RESID", 0));

		// A fresh instance with no extras must open on index 2, so the choice outlives the
		// activity that made it.
		AddElementActivity again = Robolectric.buildActivity(AddElementActivity.class).setup().get();
		assertEquals(ElementImages.images[2], previewResource(again));
	}
}
