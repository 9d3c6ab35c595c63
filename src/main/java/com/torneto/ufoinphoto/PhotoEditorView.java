/*
 * Shows a photo and lets the user place, move, scale, rotate, flip and recolor sticker images over
 * it, then export the result at full resolution or persist it to preferences. The photo's
 * placement lives in viewMatrix, while each ImageElement has its own matrix in view coordinates,
 * so every pan or zoom of the photo is copied onto all elements through translateElements and
 * scaleElements. Touch handling picks either the photo or the topmost element under the finger,
 * and two-finger gestures rebuild matrices from snapshots taken when the second finger lands.
 * onDraw composes everything into an offscreen bitmap sized in onMeasure, fits the photo on the
 * first draw or after a rotation, and then restores saved elements. saveState and restoreState
 * store elements relative to the photo's corner and rescale them by the ratio of old to new zoom.
 */
package com.torneto.ufoinphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torneto.ufoinphoto.listeners.OnElementSelectedListener;
import com.torneto.ufoinphoto.listeners.OnLoadInstanceDone;

import java.util.ArrayList;

public class PhotoEditorView extends View {

	/**
	 * A sticker drawn over the photo: a bitmap decoded from a resource, a matrix mapping bitmap
	 * pixels to view coordinates, and a paint whose color filter carries the hue, saturation,
	 * brightness, contrast and transparency settings. bounds holds the unmapped bitmap rectangle,
	 * and tmpRect is scratch space reused by every mapped-box query, so those queries must not
	 * overlap.
	 */
	public class ImageElement {
		/**
		 * Kept as a float. saveTo writes it with putFloat, and getTransparency truncates it to
		 * int.
		 */
		private float transparency = 155;
		public int id;
		public int resourceId;
		protected int width;
		protected int height;
		protected Bitmap bitmap = null;
		protected Matrix matrix;
		/**
		 * Snapshot taken when a two-finger gesture starts. Each move event rebuilds matrix from
		 * it, so scale and rotation are applied as totals since the gesture began rather than
		 * compounding per event.
		 */
		protected Matrix savedMatrix = new Matrix();
		protected boolean selected = false;
		protected RectF tmpRect = new RectF();
		protected RectF bounds = new RectF();
		protected Paint paint = new Paint();
		protected ColorMatrix colorMatrix = new ColorMatrix();
		/**
		 * Each color parameter starts at the PARAM_DEFAULT entry of its level table. A parameter
		 * equal to that entry adds nothing to the color matrix.
		 */
		protected int hue = ElementImages.HUE_LEVELS[PARAM_DEFAULT];
		protected int saturation = ElementImages.SATURATION_LEVELS[PARAM_DEFAULT];
		protected int brightness = ElementImages.BRIGHTNESS_LEVELS[PARAM_DEFAULT];
		protected int contrast = ElementImages.CONTRAST_LEVELS[PARAM_DEFAULT];


		/**
		 * Resets the color matrix and applies only the adjustments that differ from their default
		 * levels, in the order hue, saturation, brightness, contrast, alpha. It then installs a
		 * fresh filter on paint. Because it starts from a reset, calling it twice does not stack
		 * effects. Code that writes a parameter field directly must call it afterwards, as
		 * loadElement does.
		 */
		private void updateColorFilter() {
			colorMatrix.reset();
			if (hue != ElementImages.HUE_LEVELS[PARAM_DEFAULT])
				ImageUtils.applyHueRotation (colorMatrix, hue);
			if (saturation != ElementImages.SATURATION_LEVELS[PARAM_DEFAULT])
				ImageUtils.applySaturation (colorMatrix, saturation);
			if (brightness != ElementImages.BRIGHTNESS_LEVELS[PARAM_DEFAULT])
				ImageUtils.applyBrightness (colorMatrix, brightness);
			if (contrast != ElementImages.CONTRAST_LEVELS[PARAM_DEFAULT])
				ImageUtils.applyContrast (colorMatrix, contrast);
			if (transparency != ElementImages.TRANSPARENCY_LEVELS[PARAM_DEFAULT])
				ImageUtils.applyAlpha (colorMatrix, transparency);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}

		public int getContrast() {
			return contrast;
		}

		public int getHue() {
			return hue;
		}

		public int getSaturation() {
			return saturation;
		}
		
		public int getTransparency() {
			return (int)transparency;
		}

		/**
		 * Rebuilds the filter only when the value actually changes, so repeated slider events with
		 * the same level cost nothing. The brightness, contrast and saturation setters follow the
		 * same pattern.
		 */
		protected void setHue(int hue) {
			AppLog.log("Setting hue=" + hue);
			if (hue != this.hue) {
				this.hue= hue;
				updateColorFilter();
			}
		}
		
		/**
		 * Maps the unmapped bitmap rectangle through matrix and returns the width of the
		 * axis-aligned box that covers the result, truncated to int. After a rotation this box is
		 * larger than the image itself. For example, a 100x50 bitmap rotated by 45 degrees gives a
		 * width of about 106.
		 */
		protected int getMappedWidth() {
			tmpRect.set(bounds);
			matrix.mapRect(tmpRect);
			return (int) tmpRect.width();
		}

		protected int getMappedLeft() {
			tmpRect.set(bounds);
			matrix.mapRect(tmpRect);
			return (int) tmpRect.left;
		}

		protected int getMappedTop() {
			tmpRect.set(bounds);
			matrix.mapRect(tmpRect);
			return (int) tmpRect.top;
		}

		/**
		 * preScale applies the mirror in bitmap space before the existing transform, pivoting on
		 * the integer half of width and height. The element therefore flips in place along its own
		 * axis even when it is rotated or scaled.
		 */
		protected void flipHorizontal() {
			matrix.preScale(-1, 1, width / 2, height / 2);
		}

		protected void flipVertical() {
			matrix.preScale(1, -1, width / 2, height / 2);
		}


		/**
		 * A post-translation moves the element one pixel on screen, whatever its rotation or
		 * scale.
		 */
		protected void moveDown() {
			matrix.postTranslate(0, 1);
		}

		protected void moveLeft() {
			matrix.postTranslate(-1, 0);
		}

		protected void moveRight() {
			matrix.postTranslate(1, 0);
		}


		protected void moveUp() {
			matrix.postTranslate(0, -1);
		}

		/**
		 * Rotates by one degree in screen space around the center of the mapped bounding box. All
		 * four mapping calls read the matrix before it is changed.
		 */
		protected void rotateCounterClockwise() {
			matrix.postRotate(-1, getMappedLeft() + (getMappedWidth()/2), getMappedTop() + (getMappedHeight()/2));
		}

		protected void rotateClockwise() {
			matrix.postRotate(1, getMappedLeft() + (getMappedWidth()/2), getMappedTop() + (getMappedHeight()/2));
		}

		/**
		 * Shrinks by 0.5 percent around the mapped box center. Repeated calls compound: 100
		 * presses give 0.995^100, about 0.61 of the size.
		 */
		protected void scaleDown() {
			matrix.postScale(0.995f,0.995f, getMappedLeft() + (getMappedWidth()/2), getMappedTop() + (getMappedHeight()/2));
		}

		protected void scaleUp() {
			matrix.postScale(1.005f,1.005f, getMappedLeft() + (getMappedWidth()/2), getMappedTop() + (getMappedHeight()/2));
		}

		protected void setBrightness(int brightness) {
			AppLog.log("Setting brightness="+ brightness);
			if (brightness != this.brightness) {
				this.brightness= brightness;
				updateColorFilter();
			}
		}
		
		protected void setContrast(int contrast) {
			AppLog.log("Setting contrast=" + contrast);
			if (contrast != this.contrast) {
				this.contrast= contrast;
				updateColorFilter();
			}
		}

		protected void setSaturation(int saturation) {
			AppLog.log("Setting saturation=" + saturation);
			if (saturation != this.saturation) {
				this.saturation= saturation;
				updateColorFilter();
			}
		}

		/**
		 * Unlike the other setters, this always rebuilds the filter, even when the value is
		 * unchanged.
		 */
		protected void setTransparency(int transparency) {
			this.transparency= transparency;
			updateColorFilter();
		}


		/**
		 * Writes every setting under keys prefixed "array_<i>_", where i is the list position
		 * rather than id. This lets restoreState rebuild the list in the same drawing order. The
		 * matrix is stored as nine separate floats, MATRIX_0 to MATRIX_8.
		 */
		protected void saveTo(Editor editor, int i, float offsetX, float offsetY) {
			editor.putInt("array_" + i + "_RESID", resourceId);
			editor.putInt("array_" + i + "_ELEMENTID", id);
			editor.putFloat("array_"+i+"_TRANSPARENT", transparency);
			editor.putInt("array_"+i+"_HUE", hue);
			editor.putInt("array_"+i+"_BRIGHTNESS", brightness);
			editor.putInt("array_"+i+"_CONTRAST", contrast);
			editor.putInt("array_"+i+"_SATURATION", saturation);
			float[] matrixData = new float[9];
			matrix.getValues(matrixData);
			float value;
			// Translation entries (MTRANS_X and MTRANS_Y) are stored shifted by the offsets.
			// saveState passes the negated view translation, so the stored position
			// is relative to the photo's top-left corner on screen rather than to the view.
			for (int j=0; j<matrixData.length; j++) {
				value = matrixData[j];
				if (j==Matrix.MTRANS_X)
					value += offsetX;
				if (j==Matrix.MTRANS_Y)
					value += offsetY;
				editor.putFloat("array_"+i+"_MATRIX_"+j, value);				
			}
			// matrixData still holds the unshifted values, because the offsets were added only to
			// the copy in value.
			AppLog.log("X,Y elementu=" + matrixData[Matrix.MTRANS_X] + ", " + matrixData[Matrix.MTRANS_Y]);
					
		}

		protected int getMappedHeight() {
			tmpRect.set(bounds);
			matrix.mapRect(tmpRect);
			return (int) tmpRect.height();
		}

		/**
		 * Hit test against the mapped axis-aligned box. For a rotated element, touches in the box
		 * corners outside the drawn image still count.
		 */
		protected boolean containsPoint(PointF point) {
			tmpRect.set(bounds);
			matrix.mapRect(tmpRect);

			if (tmpRect.contains(point.x, point.y)) {
				return true;
			}
			return false;
		}

		public int getBrightness() {
			return brightness;
		}

		/**
		 * Drawing through paint applies the element's color filter. The frame outlines the mapped
		 * box twice: white dashes with phase 0, then black dashes with phase 10, which fill the
		 * gaps left by the white ones.
		 */
		protected void draw(Canvas canvas) {
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, matrix, paint);
				// dashed frame around the selected element
				if (selected) {
					tmpRect.set(bounds);
					matrix.mapRect(tmpRect);
					canvas.drawRect(tmpRect, highlightPaint);
					canvas.drawRect(tmpRect, borderPaint);
				}
			}
		}

		/**
		 * An elementID of -1 marks a new element, which takes the next value of the shared
		 * counter; any other value reuses a saved id. The first decode reads only the dimensions
		 * (inJustDecodeBounds). A bitmap wider than tall and wider than half the screen is decoded
		 * downsampled toward half the screen width, and a tall one toward half the screen height.
		 * Square or small images, or a null result from the sampled decode, fall back to a full
		 * decode.
		 */
		protected ImageElement(int resourceId, int elementID) {
			if (elementID==-1)
				this.id = elementCounter++;
			else
				this.id = elementID;
			this.resourceId = resourceId;
			this.matrix = new Matrix();

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(resources, resourceId, options);
			int originalWidth = options.outWidth;
			int originalHeight = options.outHeight;
			AppLog.log("Oryginalna wielko\ufffd\ufffd=" + originalWidth + "," + originalHeight);

			// stickers larger than half the screen are decoded downscaled
			if (originalWidth>originalHeight && originalWidth>screenWidth/2)
				this.bitmap= ImageUtils.decodeSampledBitmap(context, null, resourceId, screenWidth/2, -1, false);
			if (originalHeight>originalWidth && originalHeight>screenHeight/2)
				this.bitmap= ImageUtils.decodeSampledBitmap(context, null, resourceId, -1, screenHeight/2, false);

			if (bitmap==null)
				this.bitmap = BitmapFactory.decodeResource(resources, resourceId);

			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
			AppLog.log("Zmienion na=" + width + "," + height);
			
			// Scales the longer side to half the viewport's width, or for tall and square images
			// half its height, then centers it. Example: viewport 1080x1920 and bitmap 400x300
			// give fit 540/400 = 1.35 and size 540x405, placed at ((1080-540)/2, (1920-405)/2) =
			// (270, 757) after integer division.
			float fit;
			if (width>height)
				fit = (viewport.width() / 2f) / width;
			else
				fit = (viewport.height() / 2f) / height;

			matrix.postScale(fit, fit);
			int elementWidth = (int) (width * fit);
			int elementHeight = (int) (height * fit);

			matrix.postTranslate((viewport.width()-elementWidth) / 2, (viewport.height()-elementHeight)/2);

			// bounds stays in unscaled bitmap pixels; every mapped query passes it through matrix.
			bounds.set(0, 0, width, height);
			updateColorFilter();

		}

	} // class ImageElement

	/**
	 * Index into the ElementImages level tables that selects each adjustment's neutral value.
	 */
	private static final int PARAM_DEFAULT=2;
	/**
	 * Static, so it is shared by every instance in the process. It supplies ids for new elements
	 * and is saved and restored with the state, so new ids continue after restored ones.
	 */
	private static int elementCounter = 0;
	/**
	 * Offscreen buffer the size of viewport. Each frame is composed here and then copied to the
	 * view's canvas in one call.
	 */
	private Bitmap overlayBitmap;
	Canvas overlayCanvas;
	private long touchStartTime;
	/**
	 * Finger distance and angle recorded when the second pointer went down, used as the baseline
	 * for pinch scale and rotation.
	 */
	private float previousSpan;
	private float previousAngle;
	private int bitmapRotation;
	/**
	 * Scale at which the whole photo fits, set by fitBitmapToViewport. It is the lower bound for
	 * pinch zoom.
	 */
	private float minZoom = 1.0f;
	/**
	 * The measured view size with origin 0,0, set in onMeasure.
	 */
	private Rect viewport = new Rect();
	/**
	 * Maps photo pixels to view coordinates using only scale and translation. savedViewMatrix is
	 * its snapshot at the start of a pinch.
	 */
	private Matrix viewMatrix = new Matrix();
	private Matrix savedViewMatrix = new Matrix();
	public boolean touchBlocked;
	private Bitmap bitmap;
	private int bitmapWidth, bitmapHeight;
	private ArrayList<ImageElement> elements = new ArrayList<ImageElement>();
	private OnElementSelectedListener onElementSelectedListener = null;
	private OnLoadInstanceDone loadInstanceDoneListener = null; 
	/**
	 * elementsLock is held while iterating in onDraw, getReadyBitmap and findElementAt, and while
	 * adding or removing in restoreState and removeSelectedElement. bitmapLock pairs the photo
	 * swap in rotateBitmap with drawing it in onDraw.
	 */
	private final Object elementsLock = new Object();
	private final Object bitmapLock = new Object();
	private Paint borderPaint;
	private Paint highlightPaint;
	private Resources resources;
	private com.torneto.ufoinphoto.listeners.OnDragListener dragListener = null;
	private boolean acceptTouchEvents = true;
	/**
	 * Pointer ids from MotionEvent. A value of -1 means no pointer is tracked in that slot.
	 */
	private int primaryPointerId = -1;
	private int secondaryPointerId = -1;
	private PointF touchPoint1 = new PointF();
	private PointF touchPoint2 = new PointF();
	private int touchMode = TouchAction.NONE;
	private int dragMode = DragMode.NONE;
	private ImageElement selectedElement = null;
	private boolean multiTouch = false;
	/**
	 * Movement gathered during the first 350 ms of a drag. It is undone if a second finger lands
	 * within that window, so a pinch starts from where the first finger went down.
	 */
	private float accumulatedDx = 0;
	private float accumulatedDy = 0;
	/**
	 * -1 means no gesture yet, 0 a drag, 1 a zoom and 2 a rotation. The value is passed to
	 * dragListener when the touch ends.
	 */
	private int gestureType = -1;
	private Context context;
	private int screenWidth;
	private int screenHeight;
	private float[] matrixValues = new float[9];	
	/**
	 * Set when the photo must be refitted to the viewport. It is cleared by fitBitmapToViewport on
	 * the next draw.
	 */
	boolean needsFit = true;
	/**
	 * Remaining pan distance, set by centerSelectedElement and used up step by step in onDraw.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	
	public PhotoEditorView(Context context, OnElementSelectedListener listener) {
		super(context, null);
	}

	/**
	 * When the selected element's mapped box is not fully inside the viewport, computes the pan
	 * that would move the box's top-left corner to the spot that centers it, and stores it for
	 * onDraw to animate. Example: viewport 1000 wide and a box 200 wide at left 1200 give desireX
	 * 400 and offsetX -800.
	 */
	private void centerSelectedElement() {
		if (selectedElement==null)
			return;
		Rect rect = new Rect(selectedElement.getMappedLeft(), selectedElement.getMappedTop(), selectedElement.getMappedLeft()+selectedElement.getMappedWidth(), selectedElement.getMappedTop()+selectedElement.getMappedHeight());
		AppLog.log("Wybrany element znajduje sie na=" + rect.toShortString() + " a viewport jest="+viewport.toShortString());
		if (!viewport.contains(rect)) {
			int desireX = (viewport.width() - rect.width()) / 2;
			int desireY = (viewport.height() - rect.height()) / 2;
			AppLog.log("Desire=" + desireX+ "(" + viewport.width() +"-" + rect.width() + ")," + desireY + "(" + viewport.height() +"-" + rect.height() + ")");
			offsetX = desireX - rect.left;
			offsetY = desireY - rect.top;
			AppLog.log("Roznica wynosi=" + offsetX + "," + offsetY);
		}
		
	}

	@SuppressLint("FloatMath")
	private void centerBitmap() {
		float offsetX = clampHorizontalOffset(0);
		float offsetY = clampVerticalOffset(0);
		viewMatrix.postTranslate(offsetX, offsetY);
		translateElements(offsetX, offsetY);
	}

	/**
	 * Returns the horizontal shift to apply in place of the proposed dx. If the zoomed photo fits
	 * the width, dx is ignored and the shift that centers it is returned. Otherwise a move that
	 * would open a gap on the left returns the shift that puts the left edge at 0, and a gap on
	 * the right aligns the right edge with the viewport. Example: viewport 1000, photo 2000 wide
	 * at left -100, dx 150 gives 50 > 0, so the result is 100. Reads MSCALE_X as the zoom and
	 * overwrites matrixValues.
	 */
	private float clampHorizontalOffset(float dx) {
		viewMatrix.getValues(matrixValues);
		float offsetX = matrixValues[Matrix.MTRANS_X];
		float zoomScale = matrixValues[Matrix.MSCALE_X];
		int viewWidth = viewport.width();
		float zoomedImageWidth = bitmapWidth * zoomScale;
		offsetX += dx;
		if (zoomedImageWidth <= viewWidth) {
			if (matrixValues[Matrix.MTRANS_X] == (viewWidth - zoomedImageWidth) / 2)
				dx = 0;
			else
				dx = (viewWidth - zoomedImageWidth) / 2 - matrixValues[Matrix.MTRANS_X];
		} else if (offsetX > 0) {
			dx = -matrixValues[Matrix.MTRANS_X];
		} else if (offsetX + zoomedImageWidth < viewWidth) {
			dx = viewWidth - (matrixValues[Matrix.MTRANS_X] + zoomedImageWidth);
		}
		return dx;
	}
	
	/**
	 * Vertical counterpart of clampHorizontalOffset, with the same three cases applied to the
	 * height.
	 */
	private float clampVerticalOffset(float dy) {
		viewMatrix.getValues(matrixValues);
		float offsetY = matrixValues[Matrix.MTRANS_Y];
		float zoomScale = matrixValues[Matrix.MSCALE_Y];
		int viewHeight = viewport.height();
		float zoomedImageHeight = bitmapHeight * zoomScale;
		offsetY += dy;
		if (zoomedImageHeight <= viewHeight) {
			if (matrixValues[Matrix.MTRANS_Y] == (viewHeight - zoomedImageHeight) / 2)
				dy = 0;
			else
				dy = (viewHeight - zoomedImageHeight) / 2 - matrixValues[Matrix.MTRANS_Y];
		} else
		if (offsetY > 0) {
				dy = -matrixValues[Matrix.MTRANS_Y];
		} else {
			if (offsetY + zoomedImageHeight < viewHeight) {
				dy = viewHeight - (matrixValues[Matrix.MTRANS_Y] + zoomedImageHeight);
			}
		}
		return dy;
	}
	/**
	 * Returns the factor to multiply the current scale by so the result stays between minZoom and
	 * 4. Example: current 0.5, minZoom 0.4 and requested 0.5 give 0.25 < 0.4, so the factor
	 * becomes 0.8. During a pinch the matrix has just been reset, so current means the scale at
	 * the gesture start.
	 */
	private float clampZoom(float zoom) {
		viewMatrix.getValues(matrixValues);
		
		float currentZoomScale = matrixValues[Matrix.MSCALE_X];
		float newZoomScale = currentZoomScale * zoom;
		// if an image is smaller than the view, don't shrink it further
		if (newZoomScale < minZoom)
			zoom = minZoom / currentZoomScale;
		// don't let an image blow up too much
		else if (newZoomScale > 4.0f)
			zoom = 4.0f / currentZoomScale;
		return zoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until both a photo and the offscreen canvas exist.
		super.onDraw(canvas);		
		
		boolean needInvalidate=false;
		
		if (bitmap != null && overlayCanvas != null) {
			// Przesuwanie zdjêcia, je¿eli jest zaznaczony element
			if (offsetX!=0 || offsetY!=0) {
				needInvalidate=true;
				// Each frame moves half of the remaining pan, at least one pixel, and requests
				// another frame. Example: offsetX -800 moves -400, then -200, then -100, and so
				// on, until the offset reaches 0.
				int ox = Math.max(Math.abs(offsetX) / 2, 1);
				if (offsetX>0)
					offsetX -= ox;
				else if (offsetX<0) {
					offsetX +=ox;
					ox = - ox;
				} else
					ox = 0;

				int oy = Math.max(Math.abs(offsetY) / 2, 1);
				if (offsetY>0)
					offsetY -= oy;
				else if (offsetY<0) {
					offsetY +=oy;
					oy = - oy;
				} else
					oy = 0;

				// When the photo cannot move further in a direction, the clamped step is 0 and the
				// rest of that offset is dropped, which ends the animation.
				ox = (int) clampHorizontalOffset(ox);
				oy = (int) clampVerticalOffset(oy);
				
				if (ox==0)
					offsetX=0;
				if (oy==0)
					offsetY=0;
				
				viewMatrix.postTranslate(ox, oy);
				translateElements(ox, oy);
			}

			overlayCanvas.drawColor(Color.BLACK);
			
			// Fitting happens here because the viewport size is known only after measuring. The
			// fit may also restore saved elements before they are drawn.
			if (needsFit)
				fitBitmapToViewport();

			
			synchronized(bitmapLock) {
				overlayCanvas.drawBitmap(bitmap, viewMatrix, null);
			}
		
			synchronized(elementsLock) {
				// Elements are drawn in list order, so later ones appear on top. findElementAt
				// relies on this order.
				for (ImageElement element: elements) {
					element.draw(overlayCanvas);
				}
			}
			
			canvas.drawBitmap(overlayBitmap, 0,  0, null);
		}
		if (needInvalidate)
			invalidate();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		AppLog.log("PhotoEditorView.onMeasure: widthMeasureSpec="+MeasureSpec.toString(widthMeasureSpec) + " heightMeasureSpec=" +MeasureSpec.toString(heightMeasureSpec));

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (width > 0 && height > 0) {
			if (width != viewport.width() || height != viewport.height()) {
				viewport.set(0, 0, width, height);

				overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				overlayCanvas = new Canvas(overlayBitmap);
				
			}
		}
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	public void setAcceptTouchEvents(boolean value) {
		acceptTouchEvents = value;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		AppLog.log("PhotoEditorView.onSizeChanged: w="+w + " h="+h + " oldw=" +oldw + " oldh=" + oldh);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int primaryPointerIndex;
		if (touchBlocked || !acceptTouchEvents)
			return true;
		
		int action = event.getActionMasked();
		switch (action) {

		// move
		case MotionEvent.ACTION_MOVE:
			// When the primary pointer is not in this event, findPointerIndex gives -1, and the
			// exception from getX ends handling of the event.
			primaryPointerIndex = event.findPointerIndex(primaryPointerId);
			float x1=0;
			float y1=0;
			try {
 				x1 = event.getX(primaryPointerIndex);
				y1 = event.getY(primaryPointerIndex);
			} catch (IllegalArgumentException ex) {
				return true;
			}

			// A one-finger drag moves the photo (clamped, with elements following) or only the
			// selected element, by the delta since the last event. After a pinch, multiTouch stops
			// further movement until every finger is lifted. touchPoint1 is still updated so there
			// is no jump.
			if (touchMode == TouchAction.DRAG) {
				gestureType=0;
				if (!multiTouch) {
					float dx = x1 - touchPoint1.x;
					float dy = y1 - touchPoint1.y;
					if (System.currentTimeMillis() - touchStartTime < 350) {
						accumulatedDx += dx;
						accumulatedDy += dy;
					}
					if (dragMode == DragMode.BITMAP) {
						dx = clampHorizontalOffset(dx);
						dy = clampVerticalOffset(dy);
						viewMatrix.postTranslate(dx, dy);
						translateElements(dx, dy);
					} else if (selectedElement != null) {
						if (selectedElement.matrix != null) {
							selectedElement.matrix.postTranslate(dx, dy);

						}
					}
				}
				touchPoint1.set(x1, y1);
			} else if (touchMode == TouchAction.ZOOM) {
				// Both the photo and element paths restore the saved matrix and apply the total
				// scale since the gesture start, span/previousSpan, around the finger midpoint.
				// Example: fingers starting 200 px apart and now 300 apart give 1.5. A change
				// beyond 20 percent marks the gesture as a zoom.
				int secondaryPointerIndex= event.findPointerIndex(secondaryPointerId);
				
				float x2 = event.getX(secondaryPointerIndex);
				float y2 = event.getY(secondaryPointerIndex);
				float midPointX = (x1+x2)/2;
				float midPointY = (y1+y2)/2;
				touchPoint1.set(x1, y1);
				touchPoint2.set(x2, y2);

				float span = distanceBetween(touchPoint1, touchPoint2);
				float scale = span / previousSpan;
				if (scale> 1.2 || scale< 0.8)
					gestureType=1;	// Zoom
				
				// Zooming the photo clamps the factor, rebuilds every element from its snapshot
				// with the same scale and pivot, and then re-clamps the position.
				if (dragMode == DragMode.BITMAP) {
					viewMatrix.set(savedViewMatrix);
					
					scale = clampZoom(scale);
					viewMatrix.postScale(scale, scale, midPointX, midPointY);
					scaleElements(scale, midPointX, midPointY);
					centerBitmap();
				} else if (selectedElement != null ) {
					if (selectedElement.matrix != null) {
						selectedElement.matrix.set(selectedElement.savedMatrix);
						selectedElement.matrix.postScale(scale, scale, midPointX, midPointY);

						// The element also rotates by the change in finger angle. Example: fingers
						// starting at 0 degrees and now at 30 degrees rotate it 30 degrees around
						// the midpoint.
						float angle = angleBetween(touchPoint1, touchPoint2);
						float rotate = angle - previousAngle;
						selectedElement.matrix.postRotate(rotate, midPointX, midPointY);
						// scale is reused for the rotation change relative to the starting angle.
						// Example: a start of 50 degrees and a change of 15 give 0.3, which marks
						// a rotation.
						scale=(rotate / previousAngle);
						if (scale>0.2 || scale<-0.2)
							gestureType = 2;	// Rotate
					}
				}

			}

			invalidate();
			break;

		// The first finger selects the topmost element under it. If there is none, the photo is
		// panned instead. Selection is reported even when null so listeners see a deselection. The
		// timer and gathered drift restart for the 350 ms window.
		case MotionEvent.ACTION_DOWN:
			gestureType=-1;
			int index = event.getActionIndex();
			touchPoint1.set(event.getX(index), event.getY(index));
			primaryPointerId = event.getPointerId(index);
			touchMode = TouchAction.DRAG;
			selectedElement = findElementAt(touchPoint1);
			if (selectedElement == null)
				dragMode = DragMode.BITMAP;
			else
				dragMode = DragMode.IMAGE_ELEMENT;

			notifySelectionChanged();
			touchStartTime = System.currentTimeMillis();
			accumulatedDx = 0;
			accumulatedDy = 0;
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:

			// Only the first extra finger during a drag starts a pinch. Further fingers are
			// ignored while a secondary pointer is tracked.
			if (touchMode == TouchAction.DRAG && secondaryPointerId == -1) {
				index = event.getActionIndex();

				touchPoint2.set(event.getX(index), event.getY(index));
				previousSpan = distanceBetween(touchPoint1, touchPoint2);
				previousAngle = angleBetween(touchPoint1, touchPoint2);
				secondaryPointerId = event.getPointerId(index);
				double timeSinceDown = System.currentTimeMillis()-touchStartTime;
				// Undoes the drift from the first 350 ms, then backdates the start time so the
				// drift cannot be undone a second time.
				if (timeSinceDown <=350) {
					// if accumulated dx,dy is 0, ignore
					if (accumulatedDx!=0 || accumulatedDy!=0) {
						if (dragMode == DragMode.BITMAP) {
							accumulatedDx = clampHorizontalOffset(accumulatedDx);
							accumulatedDy = clampVerticalOffset(accumulatedDy);
							viewMatrix.postTranslate(-accumulatedDx, -accumulatedDy);
							translateElements(-accumulatedDx, -accumulatedDy);
						} else if (selectedElement != null) {
							if (selectedElement.matrix != null) {
								selectedElement.matrix.postTranslate(-accumulatedDx, -accumulatedDy);
							}
						}
						accumulatedDx = 0;
						accumulatedDy = 0;
					}
					touchStartTime = System.currentTimeMillis() - 350;
				}

				
				// A pinch that started on the photo switches to an element if the second finger
				// lands on one.
				if (dragMode == DragMode.BITMAP) {
					selectedElement = findElementAt(touchPoint2);
					if (selectedElement != null) {
						dragMode = DragMode.IMAGE_ELEMENT;
						notifySelectionChanged();
					}
				}
					
				// Snapshots are taken only now, after any drift has been undone. Zooming the photo
				// also snapshots every element, because scaleElements rebuilds them all.
				if (dragMode == DragMode.BITMAP) {
					savedViewMatrix.set(viewMatrix);
					backupElementMatrices();
				} else if (selectedElement != null) {
					if (selectedElement.matrix != null) {
						selectedElement.savedMatrix.set(selectedElement.matrix);
					}
				}
				touchMode = TouchAction.ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:

			int pointerId = event.getPointerId(event.getActionIndex());
			// The count still includes the finger being lifted, so 2 means one finger will remain.
			int pointerCount = event.getPointerCount();

			// Ma zostac tylko jdne okno, zatem ustaw punkt prymarny dla ostatniego wskaznika
			if (pointerCount == 2) {
				// The remaining pointer is index 1 when index 0 lifted, and 0 otherwise. It
				// becomes the primary pointer and the gesture drops back to a drag.
				int index1 = (event.getActionIndex() == 0) ? 1: 0;
				touchPoint1.set(event.getX(index1), event.getY(index1));
				primaryPointerId = event.getPointerId(index1);
				secondaryPointerId = -1;

				touchMode = TouchAction.DRAG;
				multiTouch = true;
				break;
			}

			// With three or more fingers down, the lifted tracked pointer is replaced by the first
			// untracked one. The span and snapshots are then reset so the pinch continues from the
			// current state without a jump.
			if (pointerId == primaryPointerId) {
				primaryPointerId = -1;
				int index1 = 0;
				for (int i = 0; i < pointerCount; i++) {
					int tempPointerId = event.getPointerId(i);
					if (tempPointerId != pointerId && tempPointerId != secondaryPointerId) {
						index1 = i;
						break;
					}
				}

				touchPoint1.set(event.getX(index1), event.getY(index1));
				primaryPointerId = event.getPointerId(index1);
				previousSpan = distanceBetween(touchPoint1, touchPoint2);
				if (dragMode == DragMode.BITMAP) {
					savedViewMatrix.set(viewMatrix);
				}
				else if (selectedElement != null) {
					if (selectedElement.matrix != null) {
						selectedElement.savedMatrix.set(selectedElement.matrix);
					}
				}
			} else if (pointerId == secondaryPointerId) {
				secondaryPointerId = -1;
				int index1 = 0;
				for (int i = 0; i < pointerCount; ++i) {
					int tempPointerId = event.getPointerId(i);
					if (tempPointerId != pointerId && tempPointerId != primaryPointerId) {
						index1 = i;
						break;
					}
				}

				touchPoint2.set(event.getX(index1), event.getY(index1));
				secondaryPointerId = event.getPointerId(index1);
				previousSpan = distanceBetween(touchPoint1, touchPoint2);
				if (dragMode == DragMode.BITMAP) {
					savedViewMatrix.set(viewMatrix);
				} else if (selectedElement != null) {
					if (selectedElement.matrix != null) {
						selectedElement.savedMatrix.set(selectedElement.matrix);
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// touchMode is not reset here; the next ACTION_DOWN sets it. A pinch that ends one
			// finger at a time has already returned to DRAG, so it is reported too.
			primaryPointerId = secondaryPointerId = -1;
			multiTouch = false;
			if (dragListener != null && touchMode == TouchAction.DRAG)
				dragListener.onDrag(gestureType);
			break;
		}
		return true;
	}

	/**
	 * Snapshots every element before a photo zoom. scaleElements depends on this having been done.
	 */
	private void backupElementMatrices() {
		for (ImageElement element : elements) {
			element.savedMatrix.set(element.matrix);
		}
	}

	@SuppressLint("FloatMath")
	private float distanceBetween(PointF p1, PointF p2) {
		float xCord = p2.x - p1.x;
		float yCord = p2.y - p1.y;
		return (float) Math.sqrt(xCord*xCord + yCord*yCord);
	}

	/**
	 * Direction from p1 to p2 in degrees, between -180 and 180. Screen y grows downward, so
	 * positive angles turn clockwise on screen.
	 */
	private float angleBetween(PointF p1, PointF p2) {
		float xx= p2.x-p1.x;
		float yy= p2.y-p1.y;
		double angle = Math.atan2(yy, xx);
		return (float)Math.toDegrees(angle);
	}

	/**
	 * Clears every highlight, marks the current selection, and informs the listener, even when the
	 * selection is null.
	 */
	private void notifySelectionChanged() {

		// Usuwam wszystki zaznaczenia
		for (ImageElement element:elements)
			element.selected=false;
		
		if (selectedElement != null)
			selectedElement.selected = true;

		if (onElementSelectedListener != null) 
			onElementSelectedListener.onElementSelected(selectedElement);
	}

	/**
	 * The flag is cleared first. If a rotation was saved and none has been applied yet, the photo
	 * is rotated once before fitting. minZoom takes the smaller ratio so the whole photo fits:
	 * viewport 1080x1920 and photo 4000x3000 give 0.27 and 0.64, so 0.27. setScale discards any
	 * earlier translation, then the photo is centered and restoreState runs; restoreState does
	 * nothing if elements already exist.
	 */
	private void fitBitmapToViewport() {
		needsFit=false;
		final int correctSavedRotation = PhotoPrefs.getBitmapRotation(context);
		if (correctSavedRotation!=0 && bitmapRotation==0) {
			bitmapRotation= correctSavedRotation;
			rotateBitmap(bitmapRotation);
		}
		
		float fitw = (float) viewport.width() / bitmapWidth;
		float fith = (float) viewport.height() / bitmapHeight;
		minZoom = (fitw < fith) ? fitw : fith;
		viewMatrix.setScale(minZoom, minZoom);
		AppLog.log("PhotoEditorView: mZoomScaleMin= " + minZoom);
		centerBitmap();
		restoreState(PhotoPrefs.getPreferences(context));
	}

	public ImageElement getActualSelectedElement() {
		return selectedElement;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getBitmapRotation() {
		return bitmapRotation;
	}
	

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ImageElement> getMyElements() {
		return elements;
	}

	public int getMyElementsCount() {
		return elements.size();
	}

	/**
	 * Renders at the photo's full resolution. Each element's view matrix is shifted by the photo's
	 * negated translation and scaled by the inverse zoom, which converts view coordinates into
	 * photo pixels. Example: photo at (100,50) with scale 0.5 and an element corner at view
	 * (300,250) give (200,200), then (400,400). This works because rotation is baked into the
	 * bitmap, so viewMatrix holds only scale and translation.
	 */
	public Bitmap getReadyBitmap() {
		Bitmap readyBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(readyBitmap);
		// Rysuje tlo
		bitmapCanvas.drawBitmap(bitmap, 0, 0, null);
		// Narysuj elementy
	
		viewMatrix.getValues(matrixValues);
		
		float scale = 1 / matrixValues[Matrix.MSCALE_X];
		float offsetX = -matrixValues[Matrix.MTRANS_X];
		float offsetY = -matrixValues[Matrix.MTRANS_Y];

		AppLog.log("Aktualny matrix tla to x="+matrixValues[Matrix.MTRANS_X] + " y="+matrixValues[Matrix.MTRANS_Y] + " scale="+matrixValues[Matrix.MSCALE_X] + " zoomratio="+scale);
		synchronized(elementsLock) {
			Matrix matrix = new Matrix();
			for (ImageElement element: elements) {
				matrix.set(element.matrix);
				matrix.postTranslate(offsetX,offsetY);
				matrix.postScale(scale, scale);
				bitmapCanvas.drawBitmap(element.bitmap, matrix, element.paint);
			}
		}
			
		return readyBitmap;
	}

	/**
	 * The color setters do nothing without a selection and redraw after a change.
	 */
	public void setSelectedBrightness(int level) {
		if (selectedElement != null) {
			selectedElement.setBrightness(level);
			invalidate();
		}
	}

	public void setSelectedContrast(int level) {
		if (selectedElement != null) {
			selectedElement.setContrast(level);
			invalidate();
		}
	}

	public void setSelectedHue(int level) {
		if (selectedElement != null) {
			selectedElement.setHue(level);
			invalidate();
		}
	}

	public void setSelectedSaturation(int level) {
		if (selectedElement != null) {
			selectedElement.setSaturation(level);
			invalidate();
		}
	}

	public void setSelectedTransparency(int level) {
		if (selectedElement != null) {
			selectedElement.setTransparency(level);
			invalidate();
		}
	}
	
	/**
	 * Does not set needsFit itself; its initial true value makes the first draw fit the photo.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		AppLog.log("PhotoEditorView.setBitmap: size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
		invalidate();
	}
	
	/**
	 * Only records the angle, which fitBitmapToViewport and saveState read; the pixels are not
	 * rotated.
	 */
	public void setBitmapRotation(int degrees) {
		this.bitmapRotation=degrees;
	}

	public void setOnDragListener(com.torneto.ufoinphoto.listeners.OnDragListener listener) {
		this.dragListener = listener;
	}

	public void setOnElementSelectedListener(OnElementSelectedListener listener) {
		this.onElementSelectedListener = listener;
	}
	
	public void setOnLoadInstanceDone(OnLoadInstanceDone listener) {
		this.loadInstanceDoneListener = listener;
	}

	
	/**
	 * Replaces the photo with a rotated copy whose width and height swap for 90-degree turns. The
	 * lock keeps onDraw from drawing while the photo is being swapped. Elements are not moved.
	 */
	public void rotateBitmap(int angle) {
		synchronized(bitmapLock) {
			Matrix matrix = new Matrix();
			matrix.setRotate(angle, bitmapWidth/2, bitmapHeight/2);
			bitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}
	}
	
	 
	/**
	 * Rebuilds each element from its snapshot, so backupElementMatrices must have run at the
	 * gesture start.
	 */
	private void scaleElements(float scale, float midPointX, float midPointY) {
		for (ImageElement elem : elements) {
			elem.matrix.set(elem.savedMatrix);
			elem.matrix.postScale(scale, scale, midPointX, midPointY);
		}

	}

	/**
	 * Moves every element by the same delta as the photo so they stay attached to it.
	 */
	private void translateElements(float dx, float dy) {
		for (ImageElement element : elements) {
			element.matrix.postTranslate(dx, dy);
		}
	}

	/**
	 * Searches from the end because later elements are drawn on top, so the visually topmost
	 * element wins.
	 */
	private ImageElement findElementAt(PointF point) {
		synchronized(elementsLock) {
			for (int i = elements.size()-1; i>=0; i--) {
				ImageElement element = elements.get(i);
				if (element.containsPoint(point))
					return element;
			}
			return null;
		}
	}

	static final class TouchAction {
		final static int DRAG = 1;
		final static int NONE = 0;
		final static int ZOOM = 2;
	}

	static final class DragMode {
		final static int BITMAP = 1;
		// brtmap cal³y ma byæ przeciagniêty
		final static int IMAGE_ELEMENT = 2;
		// przeciadam element nad zdjêciem
		final static int NONE = 0;
		// nic nie przeciadam (ani zdjêcia ani elementu)
	}

	/**
	 * Returns null when no resource id is stored at index i. The element is built as an inner
	 * instance of the given editor, so it uses that editor's viewport and screen size for its
	 * default placement. The color fields are written directly and then applied together by one
	 * updateColorFilter call.
	 */
	protected static ImageElement loadElement(PhotoEditorView editor, SharedPreferences prefs, int i) {
		// Czy ten element istnieje
		int resId = prefs.getInt("array_"+i+"_RESID", -1);
		if (resId!=-1) {
			int elementID = prefs.getInt("array_"+i+"_ELEMENTID", elementCounter);
			ImageElement element =editor.new ImageElement(resId, elementID);
			element.transparency=prefs.getFloat("array_"+i+"_TRANSPARENT", ElementImages.TRANSPARENCY_LEVELS[PARAM_DEFAULT]);
			element.hue=prefs.getInt("array_"+i+"_HUE", ElementImages.HUE_LEVELS[PARAM_DEFAULT]);
			element.brightness=prefs.getInt("array_"+i+"_BRIGHTNESS", ElementImages.TRANSPARENCY_LEVELS[PARAM_DEFAULT]);
			element.contrast=prefs.getInt("array_"+i+"_CONTRAST", ElementImages.CONTRAST_LEVELS[PARAM_DEFAULT]);
			element.saturation=prefs.getInt("array_"+i+"_SATURATION", ElementImages.SATURATION_LEVELS[PARAM_DEFAULT]);
			element.updateColorFilter();
			float[] matrixData = new float[9];
			boolean someDataMissing = false;
			// Float.MIN_VALUE marks a missing entry. If any entry is missing, the default centered
			// placement from the constructor is kept.
			for (int j=0; j<matrixData.length; j++) {
				matrixData[j]= prefs.getFloat("array_"+i+"_MATRIX_"+j, Float.MIN_VALUE);
				if (matrixData[j]==Float.MIN_VALUE) {
					someDataMissing = true;
					break;
				}
			}
			if (!someDataMissing)
				element.matrix.setValues(matrixData);
			AppLog.log("Po X,Y elementu=" + matrixData[Matrix.MTRANS_X] + ", " + matrixData[Matrix.MTRANS_Y]);

			return element;
		} else
			return null;
	}
	/**
	 * The move methods nudge the selection one pixel and do nothing when nothing is selected.
	 */
	public void moveSelectedUp() {
		if (selectedElement!=null) {
			selectedElement.moveUp();
			invalidate();
			
		}
	}
	public void moveSelectedRight() {
		if (selectedElement!=null) {
			selectedElement.moveRight();
			invalidate();
			
		}
	}
	public void moveSelectedDown() {
		if (selectedElement!=null) {
			selectedElement.moveDown();
			invalidate();
			
		}
	}
	public void moveSelectedLeft() {
		if (selectedElement!=null) {
			selectedElement.moveLeft();
			invalidate();
		}
	}

	public void rotateSelectedLeft() {
		if (selectedElement!=null) {
			selectedElement.rotateCounterClockwise();
			invalidate();
			
		}
	}

	public void rotateSelectedRight() {
		if (selectedElement!=null) {
			selectedElement.rotateClockwise();
			invalidate();
			
		}
	}

	/**
	 * The recorded angle and the pixels change together, and needsFit makes the next draw refit
	 * the swapped dimensions.
	 */
	public void rotateBitmapLeft() {
		bitmapRotation-=90;
		rotateBitmap(-90);
		needsFit=true;
		invalidate();
	}

	public void rotateBitmapRight() {
		bitmapRotation+=90;
		rotateBitmap(90);
		needsFit=true;
		invalidate();
	}

	public void flipSelectedHorizontal() {
		if (selectedElement!=null) {
			selectedElement.flipHorizontal();
			invalidate();
		}
	}

	public void flipSelectedVertical() {
		if (selectedElement!=null) {
			selectedElement.flipVertical();
			invalidate();
		}
	}

	public void shrinkSelectedElement() {
		if (selectedElement!=null) {
			selectedElement.scaleDown();
			invalidate();
		}
	}

	public void growSelectedElement() {
		if (selectedElement!=null) {
			selectedElement.scaleUp();
			invalidate();
		}
	}

	/**
	 * Each getter returns the caller's default when nothing is selected, for example to reset a
	 * slider.
	 */
	public int getSelectedBrightnessOrDefault(int defaultValue) {
		if (selectedElement!=null) 
			return selectedElement.getBrightness();
		else
			return defaultValue;
	}

	public int getSelectedContrastOrDefault(int defaultValue) {
		if (selectedElement!=null) 
			return selectedElement.getContrast();
		else
			return defaultValue;
	}

	public int getSelectedHueOrDefault(int defaultValue) {
		if (selectedElement!=null) 
			return selectedElement.getHue();
		else
			return defaultValue;
	}

	public int getSelectedSaturationOrDefault(int defaultValue) {
		if (selectedElement!=null) 
			return selectedElement.getSaturation();
		else
			return defaultValue;
	}

	public int getSelectedTransparencyOrDefault(int defaultValue) {
		if (selectedElement!=null) 
			return selectedElement.getTransparency();
		else
			return defaultValue;
	}

	/**
	 * Selects, highlights and sets up the pan animation that brings the element into view. The
	 * whole list is scanned without stopping at a match.
	 */
	public void selectElementById(int elementId) {
		AppLog.log("Probuje znalezc elementID=" +  elementId);
		for (ImageElement element:elements) {
			AppLog.log("Szukam " + element.id);
			if (element.id==elementId) {
				AppLog.log("Znalazlem " + elementId);
				selectedElement = element;
				notifySelectionChanged();
				centerSelectedElement();
				invalidate();
			}
		}
	}

	/**
	 * Stores the id counter, the selected id, the viewport size, the photo zoom, the rotation
	 * (through PhotoPrefs), the element count and every element. Element translations are made
	 * relative to the photo corner. Nothing is committed here, so the caller must commit or apply
	 * the editor.
	 */
	public void saveState(Editor editor) {
		viewMatrix.getValues(matrixValues);
		editor.putInt("ELEMENT_COUNTER_VALUE",elementCounter);

		editor.putInt("ELEMENT_CURRENT_SELECTED",selectedElement==null?-1:selectedElement.id);
		
		// zapisuje elementy
		editor.putInt("VIEWPORT_W", viewport.width());
		editor.putInt("VIEWPORT_H", viewport.height());
		editor.putFloat("BITMAP_SCALE", matrixValues[Matrix.MSCALE_X]);
		PhotoPrefs.setBitmapRotation(context, bitmapRotation);
		AppLog.log("X,Y bitmapy=" + matrixValues[Matrix.MTRANS_X] + ", " + matrixValues[Matrix.MTRANS_Y]);
				
		editor.putInt("ELEMENTS_COUNT", elements.size());
		for (int i=0; i<elements.size(); i++) {
			ImageElement element = elements.get(i);
			element.saveTo(editor, i, -matrixValues[Matrix.MTRANS_X], -matrixValues[Matrix.MTRANS_Y]);
		}
				
	}

	/**
	 * Runs only when the view has no elements and at least one is saved. Restoring the counter
	 * makes new ids continue after the saved ones.
	 */
	public void restoreState(SharedPreferences prefs) {
		if (elements.size()!=0)
			return;
		int elementsCount = prefs.getInt("ELEMENTS_COUNT", 0);
		if (elementsCount<=0)
			return;
		// elementy zapisane dla poprzednio u¿ytych wymiarów, przeskalowanie
		viewMatrix.getValues(matrixValues);
		// zoom zapisany przed przekrêceniem ekranu
		float savedScale = prefs.getFloat("BITMAP_SCALE",1.0f);
		float ratio = matrixValues[Matrix.MSCALE_X]/savedScale;
		AppLog.log("Po X,Y bitmapy=" + matrixValues[Matrix.MTRANS_X] + ", " + matrixValues[Matrix.MTRANS_Y]);
		
		// The current photo translation is used as the anchor, as saveState stored the elements
		// relative to the photo's corner. Each element is shifted by it and then scaled by ratio
		// around it, whether or not the viewport size changed. Example: saved scale
		// 0.5 and current scale 0.25 give ratio 0.5, so elements halve in size and in distance
		// from the photo's corner.
		float offsetX = matrixValues[Matrix.MTRANS_X];
		float offsetY = matrixValues[Matrix.MTRANS_Y];
		elementCounter = prefs.getInt("ELEMENT_COUNTER_VALUE",0);
		for (int i=0; i<elementsCount; i++) {
			ImageElement element = loadElement(this, prefs, i);
			if (element!=null) {
				element.matrix.postTranslate(offsetX,offsetY);
				element.matrix.postScale(ratio,ratio, offsetX, offsetY);
				synchronized(elementsLock) {
					elements.add(element);
				}
			}
		}

		// A saved id of -1, or one that no longer matches any element, leaves nothing selected.
		int selectedElementID = prefs.getInt("ELEMENT_CURRENT_SELECTED",-1);
		if (selectedElementID==-1)
			selectedElement=null;
		else
			selectedElement = findElementById(selectedElementID);
			
		notifySelectionChanged();
		if (loadInstanceDoneListener!=null)
			loadInstanceDoneListener.onLoadInstanceDone();
		invalidate();
		
	}

	/**
	 * The new element becomes the selection and is appended last, so it is drawn on top. Its id is
	 * returned to the caller.
	 */
	public int addElement(int resourceId) {
		selectedElement = new ImageElement(resourceId, -1);
		notifySelectionChanged();
		elements.add(selectedElement);
		invalidate();
		return selectedElement.id;
	}

	public ImageElement findElementById(int id) {
		for (ImageElement element:elements) {
			if (element.id==id)
				return element;
		}
		return null;
	}

	/**
	 * Returns the removed element's id, or -1 when nothing was selected. The listener receives
	 * null to report the deselection.
	 */
	public int removeSelectedElement() {
		if (selectedElement!=null) {
			int selectedID = selectedElement.id;
			synchronized(elementsLock) {
				elements.remove(selectedElement);
				selectedElement=null;
				if (onElementSelectedListener!=null)
				onElementSelectedListener.onElementSelected(selectedElement);
			}
			invalidate();
			return selectedID;
		} else
			return -1;
	}

	/**
	 * Sets up the two dashed frame paints used by ImageElement.draw. The screen sides are assigned
	 * by orientation, so screenWidth is the current horizontal extent. Stickers use these sizes to
	 * cap their decode size.
	 */
	public PhotoEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		this.resources = context.getResources();
		this.borderPaint = new Paint();
		this.borderPaint.setARGB(200, 0, 0, 0);
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 10));
		this.highlightPaint = new Paint();
		this.highlightPaint.setARGB(200, 255, 255, 255);
		this.highlightPaint.setStyle(Paint.Style.STROKE);
		this.highlightPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

		if (resources.getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = ImageUtils.getShortSide(this.context);
			screenHeight= ImageUtils.getLongSide(this.context);
		}
		else {
			screenWidth = ImageUtils.getLongSide(this.context);
			screenHeight= ImageUtils.getShortSide(this.context);
		}
	}
}
