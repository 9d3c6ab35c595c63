/*
 * Decodes the photo named by extra IMG_PATH against the screen's pixel size and gives it to the
 * PhotoEditorView, then follows the view through three callbacks. Selection changes and restores
 * push the selected element's adjustments back into the five SeekBars through levelIndex. A user
 * move on a bar maps its progress to a value in the matching ElementImages level array. New
 * elements come from AddElementActivity as extra RESID, and the view's state goes to PhotoPrefs on
 * every pause. Done saves the composed image and its thumbnail, then opens BitmapReadyActivity.
 */
package com.torneto.ufoinphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.SeekBar;

import com.torneto.ufoinphoto.ElementImages;
import com.torneto.ufoinphoto.ImageUtils;
import com.torneto.ufoinphoto.PhotoEditorView;
import com.torneto.ufoinphoto.PhotoPrefs;
import com.torneto.ufoinphoto.R;
import com.torneto.ufoinphoto.listeners.OnDragListener;
import com.torneto.ufoinphoto.listeners.OnElementSelectedListener;
import com.torneto.ufoinphoto.listeners.OnLoadInstanceDone;
import com.torneto.ufoinphoto.tasks.ThumbnailSaver;

/**
 * The editor screen: the photo from extra IMG_PATH in a PhotoEditorView, with a button for each of
 * the view's operations and a SeekBar for each adjustment of the selected element.
 */
public class PhotoEditorActivity extends Activity
		implements OnElementSelectedListener, OnLoadInstanceDone, OnDragListener {

	/**
	 * This is the request code for the picker. onActivityResult acts only on this code together
	 * with RESULT_OK and non-null data.
	 */
	private static final int ADD_ELEMENT = 1;
	/** Index of the default level in each ElementImages level array. */
	private static final int PARAM_DEFAULT = 2;

	/**
	 * The field is set in onCreate before the bitmap check, so onPause and the callbacks can
	 * always reach the view, even when the photo failed to load.
	 */
	PhotoEditorView editorView;
	private SeekBar hueBar;
	private SeekBar saturationBar;
	private SeekBar brightnessBar;
	private SeekBar contrastBar;
	private SeekBar transparencyBar;

	/**
	 * One listener serves all five bars and tells them apart by view id. Progress is used directly
	 * as an index into a five-entry level array, so it must stay in 0..4. For example, progress 4
	 * on the hue bar sets hue 120, and progress 0 on the transparency bar sets 55.
	 */
	private final SeekBar.OnSeekBarChangeListener levelListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Bars set to follow the selection change nothing.
			if (!fromUser) {
				return;
			}
			switch (seekBar.getId()) {
				case R.id.sb_hue:
					editorView.setSelectedHue(ElementImages.HUE_LEVELS[progress]);
					break;
				case R.id.sb_saturation:
					editorView.setSelectedSaturation(ElementImages.SATURATION_LEVELS[progress]);
					break;
				case R.id.sb_brightness:
					editorView.setSelectedBrightness(ElementImages.BRIGHTNESS_LEVELS[progress]);
					break;
				case R.id.sb_contrast:
					editorView.setSelectedContrast(ElementImages.CONTRAST_LEVELS[progress]);
					break;
				case R.id.sb_transparency:
					editorView.setSelectedTransparency(ElementImages.TRANSPARENCY_LEVELS[progress]);
					break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_editor);
		editorView = (PhotoEditorView) findViewById(R.id.photo_editor_view);
		editorView.setOnElementSelectedListener(this);
		editorView.setOnLoadInstanceDone(this);
		editorView.setOnDragListener(this);
		hueBar = findSeekBar(R.id.sb_hue);
		saturationBar = findSeekBar(R.id.sb_saturation);
		brightnessBar = findSeekBar(R.id.sb_brightness);
		contrastBar = findSeekBar(R.id.sb_contrast);
		transparencyBar = findSeekBar(R.id.sb_transparency);

		// A missing extra, a null path and a file that does not decode all end in the same way:
		// the error toast, then finish.
		String path = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			path = extras.getString("IMG_PATH");
		}
		Bitmap bitmap = null;
		if (path != null) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The screen's width and height in pixels are passed to ImageUtils as the size for
			// sampling the decoded photo.
			bitmap = ImageUtils.decodeSampledBitmap(this, path, 0, metrics.widthPixels, metrics.heightPixels, true);
		}
		if (bitmap == null) {
			ImageUtils.showToastAndFinish(this, R.string.error_no_file_path);
			return;
		}
		editorView.setBitmap(bitmap);
	}

	/**
	 * This wires each bar to the shared levelListener. A new bar also needs its id added as a case
	 * in that listener.
	 */
	private SeekBar findSeekBar(int id) {
		SeekBar seekBar = (SeekBar) findViewById(id);
		seekBar.setOnSeekBarChangeListener(levelListener);
		return seekBar;
	}

	@Override
	public void onPause() {
		super.onPause();
		// State is saved on every pause, including when the picker or the result screen opens. A
		// recreated editor restores from this saved state.
		PhotoPrefs.saveViewState(editorView, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADD_ELEMENT && resultCode == Activity.RESULT_OK && data != null) {
			// The extra defaults to 0 when it is absent. The value is captured as final so that
			// the posted Runnable can use it.
			final int resourceId = data.getIntExtra("RESID", 0);
			// Posted, so that the element is placed once the view has been measured.
			editorView.post(new Runnable() {
				@Override
				public void run() {
					editorView.addElement(resourceId);
				}
			});
		}
	}

	@Override
	public void onElementSelected(PhotoEditorView.ImageElement element) {
		// The element argument is not used. updateSeekBars reads the selection back from the view,
		// and the OrDefault getters cover the null passed when nothing is selected.
		updateSeekBars();
	}

	@Override
	public void onLoadInstanceDone() {
		// After a restore, the bars are brought into line with the restored selected element.
		updateSeekBars();
	}

	@Override
	public void onDrag(int gestureType) {
		// The gesture type is not checked, so every gesture end that the view reports adds one to
		// the counter.
		PhotoPrefs.incrementDragCounter(this);
	}

	/**
	 * Progress set from code reports fromUser false, so levelListener ignores these calls and
	 * writes nothing back to the element. With no selection, each getter returns the default
	 * passed here, which puts every bar at index 2.
	 */
	private void updateSeekBars() {
		hueBar.setProgress(levelIndex(ElementImages.HUE_LEVELS,
				editorView.getSelectedHueOrDefault(ElementImages.HUE_LEVELS[PARAM_DEFAULT])));
		saturationBar.setProgress(levelIndex(ElementImages.SATURATION_LEVELS,
				editorView.getSelectedSaturationOrDefault(ElementImages.SATURATION_LEVELS[PARAM_DEFAULT])));
		brightnessBar.setProgress(levelIndex(ElementImages.BRIGHTNESS_LEVELS,
				editorView.getSelectedBrightnessOrDefault(ElementImages.BRIGHTNESS_LEVELS[PARAM_DEFAULT])));
		contrastBar.setProgress(levelIndex(ElementImages.CONTRAST_LEVELS,
				editorView.getSelectedContrastOrDefault(ElementImages.CONTRAST_LEVELS[PARAM_DEFAULT])));
		transparencyBar.setProgress(levelIndex(ElementImages.TRANSPARENCY_LEVELS,
				editorView.getSelectedTransparencyOrDefault(ElementImages.TRANSPARENCY_LEVELS[PARAM_DEFAULT])));
	}

	/** The index of value in levels, or the default level's index when it is none of them. */
	private static int levelIndex(int[] levels, int value) {
		// This is a linear search over five entries. For example, hue 60 gives index 3, and a
		// value between levels, such as 45, falls back to index 2.
		for (int i = 0; i < levels.length; i++) {
			if (levels[i] == value) {
				return i;
			}
		}
		return PARAM_DEFAULT;
	}

	/**
	 * RUNFROMACTIVITY marks a start from the editor. The chosen element comes back in
	 * onActivityResult.
	 */
	public void onClickAddElement(View v) {
		Intent intent = new Intent(this, AddElementActivity.class);
		intent.putExtra("RUNFROMACTIVITY", true);
		startActivityForResult(intent, ADD_ELEMENT);
	}

	public void onClickRemoveElement(View v) {
		editorView.removeSelectedElement();
	}

	/**
	 * Like the element handlers around it, this forwards to the view, which acts on its selected
	 * element. The two photo-rotation handlers turn the photo itself instead.
	 */
	public void onClickMoveUp(View v) {
		editorView.moveSelectedUp();
	}

	public void onClickMoveDown(View v) {
		editorView.moveSelectedDown();
	}

	public void onClickMoveLeft(View v) {
		editorView.moveSelectedLeft();
	}

	public void onClickMoveRight(View v) {
		editorView.moveSelectedRight();
	}

	public void onClickRotateLeft(View v) {
		editorView.rotateSelectedLeft();
	}

	public void onClickRotateRight(View v) {
		editorView.rotateSelectedRight();
	}

	public void onClickGrow(View v) {
		editorView.growSelectedElement();
	}

	public void onClickShrink(View v) {
		editorView.shrinkSelectedElement();
	}

	public void onClickFlipHorizontal(View v) {
		editorView.flipSelectedHorizontal();
	}

	public void onClickFlipVertical(View v) {
		editorView.flipSelectedVertical();
	}

	public void onClickRotatePhotoLeft(View v) {
		editorView.rotateBitmapLeft();
	}

	public void onClickRotatePhotoRight(View v) {
		editorView.rotateBitmapRight();
	}

	/**
	 * Saves the composed image and its thumbnail, records the thumbnail for the main menu's strip
	 * and opens the result screen on the image.
	 */
	public void onClickDone(View v) {
		Bitmap readyBitmap = editorView.getReadyBitmap();
		// The file name carries a time stamp from ImageUtils, and the JPEG is written at quality
		// 95.
		String path = ImageUtils.saveBitmapToAppDir(this, readyBitmap,
				"IMG_" + ImageUtils.createTimeStamp() + ".jpg", 95);
		// Saving failed: the editor stays open with the work in it.
		if (path == null) {
			return;
		}
		// The thumbnail size is a fifth of ImageUtils.getLongSide. For example, 1920 gives 384.
		String thumbnailPath = ImageUtils.saveThumbnail(this, path, readyBitmap, ImageUtils.getLongSide(this) / 5);
		if (thumbnailPath != null) {
			// The row is written on the AsyncTask executor, so it may land after the result screen
			// opens. When the thumbnail fails, the image gets no row.
			new ThumbnailSaver(this).execute(thumbnailPath, path);
		}
		Intent intent = new Intent(this, BitmapReadyActivity.class);
		// The editor is not finished here, so Back from the result screen returns to it.
		intent.putExtra("IMG_PATH", path);
		startActivity(intent);
	}
}
