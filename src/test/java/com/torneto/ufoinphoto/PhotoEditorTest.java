/*
 * Drives PhotoEditorActivity end to end under Robolectric on a real 300x900 blue JPEG written
 * before each test. open starts the activity on a path, and attach and render idle the main looper
 * and draw a frame. addElement goes through the real AddElementActivity and feeds its result back
 * into the editor. touch sends hand-built multi-pointer MotionEvents straight to the view, and
 * savedScale reads the photo scale back through PhotoPrefs. The assertions check drawn pixels,
 * mapped element bounds, matrix values, SeekBar progress and the thumbnail database.
 */
package com.torneto.ufoinphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torneto.ufoinphoto.activities.AddElementActivity;
import com.torneto.ufoinphoto.activities.BitmapReadyActivity;
import com.torneto.ufoinphoto.activities.PhotoEditorActivity;
import com.torneto.ufoinphoto.db.ThumbnailDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes drawing produce real pixels, which the getPixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {

	/**
	 * This is the action for a second finger going down: pointer index 1 is packed into the
	 * action's pointer-index bits, as MotionEvent decodes them.
	 */
	private static final int SECOND_POINTER_DOWN =
			MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	private Application app;
	private File photo;
	private ActivityController<PhotoEditorActivity> controller;
	private PhotoEditorActivity editor;
	private PhotoEditorView view;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Storage is mounted and FileProvider's root cache is emptied before each test, so saving
		// from onClickDone works in every test.
		TestSupport.setUpDeviceStorage();
		// The photo is portrait and solid blue, which isPhoto recognises in a rendered frame.
		photo = TestSupport.writeJpeg(new File(app.getFilesDir(), "photo.jpg"), 300, 900);
	}

	private void open(String path) {
		Intent intent = new Intent(app, PhotoEditorActivity.class).putExtra("IMG_PATH", path);
		// setup takes the activity through create, start, resume and visible, so onCreate has
		// already decoded the photo.
		controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
		attach();
	}

	private void attach() {
		editor = controller.get();
		view = (PhotoEditorView) editor.findViewById(R.id.photo_editor_view);
		render();
	}

	/** Draws the view as a frame would; the first frame fits the photo and restores saved state. */
	private Bitmap render() {
		// Idling runs posted Runnables first, such as the element add that onActivityResult posts.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(frame));
		return frame;
	}

	private PhotoEditorView.ImageElement addElement(int index) {
		editor.onClickAddElement(null);
		// This takes the intent the editor started for a result, so the picker is built with the
		// editor's extras.
		Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
		AddElementActivity picker = Robolectric.buildActivity(AddElementActivity.class, request).setup().get();
		((LinearLayout) picker.findViewById(R.id.gallery_element_to_add)).getChildAt(index).performClick();
		picker.findViewById(R.id.iv_preview).performClick();
		// receiveResult calls onActivityResult with the picker's recorded result code and intent.
		// The render then runs the posted addElement.
		shadowOf(editor).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		render();
		return view.getActualSelectedElement();
	}

	private void touch(int action, float... xy) {
		// Coordinates come as x,y pairs, and each pointer's id is its pair index, so the first
		// pair is pointer 0.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// The event goes straight to onTouchEvent without view dispatch, and it is recycled
		// afterwards.
		view.onTouchEvent(event);
		event.recycle();
	}

	private static float centreX(PhotoEditorView.ImageElement element) {
		return element.getMappedLeft() + element.getMappedWidth() / 2f;
	}

	private static float centreY(PhotoEditorView.ImageElement element) {
		return element.getMappedTop() + element.getMappedHeight() / 2f;
	}

	private static boolean isPhoto(int pixel) {
		// The JPEG's blue decodes to high blue and low red. The black around a fitted photo fails
		// the blue test.
		return Color.blue(pixel) > 180 && Color.red(pixel) < 60;
	}

	private SeekBar bar(int id) {
		return (SeekBar) editor.findViewById(id);
	}

	private void moveBar(int id, int progress) {
		// This calls the bar's own listener with fromUser true, as a finger drag would.
		// setProgress would report false, and the editor would ignore it.
		shadowOf(bar(id)).getOnSeekBarChangeListener().onProgressChanged(bar(id), progress, true);
	}

	private float savedScale() {
		// The scale is only readable from saved preferences, so the state is saved first. The read
		// gives 0 if the key is absent.
		PhotoPrefs.saveViewState(view, editor);
		return PhotoPrefs.getPreferences(app).getFloat("BITMAP_SCALE", 0);
	}

	@Test
	public void opensThePhotoFittedAndCentred() {
		open(photo.getPath());
		Bitmap frame = render();
		// The portrait photo, fitted to the view, fills its height, so the top and bottom rows
		// show photo while both side columns stay black.
		int middle = frame.getHeight() / 2;
		assertTrue(isPhoto(frame.getPixel(frame.getWidth() / 2, middle)));
		assertTrue(isPhoto(frame.getPixel(frame.getWidth() / 2, 1)));
		assertTrue(isPhoto(frame.getPixel(frame.getWidth() / 2, frame.getHeight() - 2)));
		assertEquals(Color.BLACK, frame.getPixel(1, middle));
		assertEquals(Color.BLACK, frame.getPixel(frame.getWidth() - 2, middle));
	}

	@Test
	public void missingOrUnreadablePhotoClosesWithTheError() throws Exception {
		open(null);
		assertTrue(editor.isFinishing());
		assertEquals(app.getString(R.string.error_no_file_path), ShadowToast.getTextOfLatestToast());

		File broken = new File(app.getFilesDir(), "broken.jpg");
		try (FileOutputStream out = new FileOutputStream(broken)) {
			out.write("not an image".getBytes());
		}
		// The toast is reset so that the second check cannot pass on the first open's toast.
		ShadowToast.reset();
		open(broken.getPath());
		assertTrue(editor.isFinishing());
		assertEquals(app.getString(R.string.error_no_file_path), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addedElementIsCentredAndSelected() {
		open(photo.getPath());
		PhotoEditorView.ImageElement element = addElement(1);
		assertEquals(ElementImages.images[1], element.resourceId);
		assertTrue(element.selected);
		// A tolerance of one pixel allows for rounding of the mapped bounds.
		assertEquals(view.getWidth() / 2f, centreX(element), 1);
		assertEquals(view.getHeight() / 2f, centreY(element), 1);
		// Started from the editor, the picker does not remember the choice.
		assertEquals(0, PhotoPrefs.getWallpaperLiveIndex(app));
	}

	@Test
	public void buttonsAndLevelsChangeTheSelectedElement() {
		open(photo.getPath());
		PhotoEditorView.ImageElement element = addElement(0);
		// Progress 4 selects hue 120, and transparency progress 0 selects 55.
		moveBar(R.id.sb_hue, 4);
		moveBar(R.id.sb_transparency, 0);
		assertEquals(ElementImages.HUE_LEVELS[4], element.getHue());
		assertEquals(ElementImages.TRANSPARENCY_LEVELS[0], element.getTransparency());

		int top = element.getMappedTop();
		editor.onClickMoveUp(null);
		// One press of move up shifts the element up by one pixel.
		assertEquals(top - 1, element.getMappedTop());
		float[] values = new float[9];
		editor.onClickFlipHorizontal(null);
		element.matrix.getValues(values);
		// A horizontal flip makes the x scale negative.
		assertTrue(values[Matrix.MSCALE_X] < 0);

		editor.onClickRemoveElement(null);
		assertEquals(0, view.getMyElementsCount());
		// With nothing selected, both bars return to the default index 2.
		assertEquals(2, bar(R.id.sb_hue).getProgress());
		assertEquals(2, bar(R.id.sb_transparency).getProgress());
	}

	@Test
	public void touchSelectsAndDragsAnElementAndTheLevelsFollow() {
		open(photo.getPath());
		PhotoEditorView.ImageElement first = addElement(1);
		moveBar(R.id.sb_hue, 4);
		float x = centreX(first);
		float y = centreY(first);
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Dragging left by one element width moves the centre by that width, within a pixel. The
		// gesture end adds one to the drag counter.
		touch(MotionEvent.ACTION_MOVE, x - first.getMappedWidth(), y);
		touch(MotionEvent.ACTION_UP, x - first.getMappedWidth(), y);
		assertEquals(x - first.getMappedWidth(), centreX(first), 1);
		assertEquals(1, PhotoPrefs.getDragCounter(app));

		addElement(2);
		// The new element is selected with default levels, so the hue bar goes back to 2.
		assertEquals(2, bar(R.id.sb_hue).getProgress());
		touch(MotionEvent.ACTION_DOWN, centreX(first), centreY(first));
		touch(MotionEvent.ACTION_UP, centreX(first), centreY(first));
		assertEquals(first, view.getActualSelectedElement());
		// Tapping the first element's centre selects it again, and the bar shows its stored hue
		// index 4.
		assertEquals(4, bar(R.id.sb_hue).getProgress());
	}

	@Test
	public void twoFingersScaleAndRotateTheElement() {
		open(photo.getPath());
		PhotoEditorView.ImageElement element = addElement(1);
		int width = element.getMappedWidth();
		float x = centreX(element);
		float y = centreY(element);
		touch(MotionEvent.ACTION_DOWN, x - 10, y);
		touch(SECOND_POINTER_DOWN, x - 10, y, x + 10, y);
		// The fingers are 20 apart and spread to 40, a factor of 2, so the mapped width doubles
		// within 2 pixels.
		touch(MotionEvent.ACTION_MOVE, x - 20, y, x + 20, y);
		assertEquals(2 * width, element.getMappedWidth(), 2);

		// The second finger moves from beside the first to 40 below it, a quarter turn. The x
		// scale becomes about 0, and the skew term carries the rotation.
		touch(MotionEvent.ACTION_MOVE, x - 20, y, x - 20, y + 40);
		float[] values = new float[9];
		element.matrix.getValues(values);
		assertEquals(0, values[Matrix.MSCALE_X], 0.001);
		assertTrue(Math.abs(values[Matrix.MSKEW_Y]) > 0.1);
	}

	@Test
	public void pinchZoomAndPanStayWithinTheLimits() {
		open(photo.getPath());
		// Right after opening, the photo is fitted, so this saved scale is the lowest zoom.
		float minZoom = savedScale();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y - 10);
		touch(SECOND_POINTER_DOWN, x, y - 10, x, y + 10);
		// Spreading from 20 to 2000 asks for a factor of 100, but the scale stops at 4.
		touch(MotionEvent.ACTION_MOVE, x, y - 1000, x, y + 1000);
		touch(MotionEvent.ACTION_UP, x, y - 1000);
		assertEquals(4.0f, savedScale(), 0.0001);

		touch(MotionEvent.ACTION_DOWN, x, y);
		// A far pan to the right is clamped so that the photo still covers the view's left edge.
		// The pan to the left below keeps the right edge covered.
		touch(MotionEvent.ACTION_MOVE, x + 5000, y);
		touch(MotionEvent.ACTION_UP, x + 5000, y);
		assertTrue(isPhoto(render().getPixel(1, (int) y)));
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x - 10000, y);
		touch(MotionEvent.ACTION_UP, x - 10000, y);
		assertTrue(isPhoto(render().getPixel(view.getWidth() - 2, (int) y)));

		touch(MotionEvent.ACTION_DOWN, x, y - 100);
		touch(SECOND_POINTER_DOWN, x, y - 100, x, y + 100);
		// Pinching from 200 to 2 asks for far below the fitted scale. The scale returns to
		// minZoom, and the sides are black again.
		touch(MotionEvent.ACTION_MOVE, x, y - 1, x, y + 1);
		touch(MotionEvent.ACTION_UP, x, y - 1);
		assertEquals(minZoom, savedScale(), 0.0001);
		assertEquals(Color.BLACK, render().getPixel(1, (int) y));
	}

	@Test
	public void rotatePhotoTurnsItByNinetyDegrees() {
		open(photo.getPath());
		editor.onClickRotatePhotoRight(null);
		render();
		// A quarter turn swaps the bitmap's width and height, from 300x900 to 900x300. Turning
		// back restores rotation 0.
		assertEquals(900, view.getBitmap().getWidth());
		assertEquals(300, view.getBitmap().getHeight());
		editor.onClickRotatePhotoLeft(null);
		render();
		assertEquals(0, view.getBitmapRotation());
		assertEquals(300, view.getBitmap().getWidth());
	}

	@Test
	public void stateSurvivesRecreationWithElementsInPlace() {
		open(photo.getPath());
		// Photo rotation, an element with hue level 3 and a drag are all set before recreation, so
		// each can be checked after it.
		editor.onClickRotatePhotoRight(null);
		render();
		PhotoEditorView.ImageElement element = addElement(0);
		moveBar(R.id.sb_hue, 3);
		touch(MotionEvent.ACTION_DOWN, centreX(element), centreY(element));
		touch(MotionEvent.ACTION_MOVE, centreX(element) + 30, centreY(element) + 20);
		touch(MotionEvent.ACTION_UP, centreX(element) + 30, centreY(element) + 20);
		int left = element.getMappedLeft();
		int top = element.getMappedTop();

		// Recreation pauses the editor, which saves through PhotoPrefs. attach then picks up the
		// new activity, and its first frame restores the saved state.
		controller.recreate();
		attach();

		assertEquals(90, view.getBitmapRotation());
		assertEquals(900, view.getBitmap().getWidth());
		assertEquals(1, view.getMyElementsCount());
		PhotoEditorView.ImageElement restored = view.getActualSelectedElement();
		assertEquals(ElementImages.HUE_LEVELS[3], restored.getHue());
		assertEquals(left, restored.getMappedLeft(), 1);
		assertEquals(top, restored.getMappedTop(), 1);
		// The bar follows the restored selection through onLoadInstanceDone.
		assertEquals(3, bar(R.id.sb_hue).getProgress());
	}

	@Test
	public void doneSavesTheImageRecordsItAndOpensTheResult() throws Exception {
		open(photo.getPath());
		addElement(2);
		editor.onClickDone(null);
		// The thumbnail row is written on the AsyncTask executor, so the test waits for it before
		// querying.
		TestSupport.finishBackgroundTasks();

		Intent result = shadowOf(editor).getNextStartedActivity();
		assertEquals(BitmapReadyActivity.class.getName(), result.getComponent().getClassName());
		String path = result.getStringExtra("IMG_PATH");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		// The saved image keeps the photo's 300x900 size.
		assertEquals(300, bounds.outWidth);
		assertEquals(900, bounds.outHeight);
		SQLiteDatabase db = new ThumbnailDbHelper(app).getReadableDatabase();
		Cursor row = db.query("last_images", new String[]{"paththb"}, "pathfile = ?", new String[]{path},
				null, null, null);
		assertTrue(row.moveToFirst());
		// The thumbnail is its own file, separate from the image, and it exists on disk.
		assertNotEquals(path, row.getString(0));
		assertTrue(new File(row.getString(0)).isFile());
		row.close();
		db.close();
	}

	@Test
	public void negativeBrightnessDarkensAndPositiveBrightens() {
		android.graphics.ColorMatrix darker = new android.graphics.ColorMatrix();
		// The matrix is applied to grey 128: m[0] is the red scale and m[4] the red offset. Red
		// output for mid grey must fall below 120 at -30 and rise above 136 at +30.
		ImageUtils.applyBrightness(darker, -30);
		float[] m = darker.getArray();
		assertTrue(m[0] * 128 + m[4] < 120);
		android.graphics.ColorMatrix brighter = new android.graphics.ColorMatrix();
		ImageUtils.applyBrightness(brighter, 30);
		m = brighter.getArray();
		assertTrue(m[0] * 128 + m[4] > 136);
	}
}
