/*
 * Static helpers for a photo editor: a screen size lookup kept in two static fields, two-pass
 * bitmap decoding that picks a power-of-two sample size, color adjustments, and file helpers that
 * write JPEG thumbnails to the app's own storage or copy files into the public Pictures folder.
 * Each color adjustment post-concatenates one matrix onto a caller's ColorMatrix, so calling
 * several on the same matrix composes them, each later one acting on the output of the earlier
 * ones. decodeSampledBitmap relies on calculateInSampleSize, and saveThumbnail on
 * saveBitmapToAppDir. Failures mostly come back as null or false rather than as exceptions.
 */
package com.torneto.ufoinphoto;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils {

	/**
	 * Both sides are rewritten by updateScreenSize on each getter call, so the getters return the
	 * size as it is at the time of the call.
	 */
	private static int longSide;
	private static int shortSide = Integer.MIN_VALUE;
	
	public static int getLongSide(Context context) {
		updateScreenSize(context);
		return longSide;
	}

	public static int getShortSide(Context context) {
		updateScreenSize(context);
		return shortSide;
	}

	/**
	 * Orders the default display's size so that longSide gets the larger dimension whatever the
	 * orientation: a 1080x1920 portrait and a 1920x1080 landscape both give 1920 and 1080, and a
	 * square screen gives equal values. Display.getSize needs API level 13, which the TargetApi
	 * annotation declares.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static void updateScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		int height = size.y;
		int width = size.x;
		if (height > width) {
			longSide = height;
			shortSide = width;
		} else {
			longSide = width;
			shortSide = height;
		}
	}

	/**
	 * Set the alpha component of {@code cm}
	 */
	public static void applyAlpha(ColorMatrix cm, float alpha) {
		// alpha is not clamped. 255 leaves alpha unchanged and 128 scales it to about 0.5.
		float amount = (alpha / 255);
		float[] mat = new float[] { 
				1, 0, 0, 0, 0, 
				0, 1, 0, 0, 0, 
				0, 0, 1, 0, 0,
				0, 0, 0, amount, 0, 
				0, 0, 0, 0, 1 };
		ColorMatrix matrix = new ColorMatrix(mat);
		// postConcat applies the new matrix after whatever cm already holds, so only the alpha row
		// of the result is scaled and earlier RGB adjustments stay as they were.
		cm.postConcat(matrix);
	}


	/**
	 * Reads outWidth and outHeight, which a bounds-only decode has filled, and doubles the sample
	 * size from 1 while half of each side divided by it is still above the request. Example: a
	 * 4000x3000 image with a 1000x750 request has halves 2000 and 1500; at 1 both exceed the
	 * request so the size becomes 2, then 1500/2 = 750 is not above 750 and the loop stops, giving
	 * 2 and a 2000x1500 decode. An image already within the request returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height
			// and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		AppLog.log("PhotoEditor: image oryginal size = [" +width + "," + height + "] inSamplesize=" + inSampleSize);
		
		return inSampleSize;
	}		

	/**
	 * densityDpi / 160 is the density scale, so at 480 dpi the factor is 3 and 30 px gives 10 dp;
	 * dpToPx multiplies by the same factor.
	 */
	public static float pxToDp(float px, Context context){
		return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}
	public static float dpToPx(float dp, Context context){
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}
	
	/**
	 * Set the hue component of {@code cm}
	 */
	public static void applyHueRotation(ColorMatrix cm, float hue) {
		// The clamped degrees become radians, so 90 turns into pi/2 and 180 into pi; a zero angle
		// leaves cm untouched.
		hue = (clamp(hue, 180f) / 180f) * (float) Math.PI;
		if (hue == 0) {
			return;
		}
		float cosVal = (float) Math.cos(hue);
		float sinVal = (float) Math.sin(hue);
		// With angle 0 (cos 1, sin 0) each row reduces to the identity. Each row sums to 1 at any
		// angle because the weights add up to 1 and the sine terms cancel, so gray pixels keep
		// their value.
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		float[] mat = new float[] { 
				lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0, 
				lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0, 
				lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 
				0f, 0f, 0f, 1f, 0f, 
				0f, 0f, 0f, 0f, 1f };

		ColorMatrix matrix = new ColorMatrix(mat);
		cm.postConcat(matrix);
	}


	/**
	 * Decodes the file at path or, when path is null, the resource id, in two passes: a
	 * bounds-only decode to learn the size, then the real decode with the chosen sample size. len
	 * and dim are the requested width and height, and -1 in one of them derives it from the
	 * image's aspect ratio; a 4000x3000 image with len -1 and dim 600 asks for 800x600.
	 */
	public static Bitmap decodeSampledBitmap (Context context, String path, int id, int len, int dim, boolean checkCut) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled in this pass; no pixel memory is allocated.
		options.inJustDecodeBounds = true;

		if (path == null) {
			BitmapFactory.decodeResource(context.getResources(), id, options);
		} else {
			BitmapFactory.decodeFile(path, options);
		}

		int reqWidth;
		int reqHeight;

		// -1 means: derive this dimension from the image's aspect ratio
		if (len == -1) {
			reqWidth = (int) (options.outWidth * ((float) dim / options.outHeight));
		} else {
			reqWidth = len;
		}

		if (dim == -1) {
			reqHeight = (int) (options.outHeight * ((float) reqWidth / options.outWidth));
		} else {
			reqHeight = dim;
		}

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		// getting bitmap for real
		options.inJustDecodeBounds = false;

		// calculateInSampleSize stops as soon as one side is small enough, which can leave the
		// other side far oversized. Example: a 4000x1000 image with a 500x500 request gets 1 there
		// because the half height 500 is not above 500; this loop then raises it to 2 (2000x500)
		// and 4 (1000x250), where neither side exceeds 1000.
		if (checkCut) {
			// dont load image bigger than 2x of requested
			// 1. calculate current dimensions off bitamp after decoding
			int dw = (options.outWidth / options.inSampleSize);
			int dh = (options.outHeight / options.inSampleSize);
			
			while (dw > reqWidth * 2 || dh > reqHeight * 2) {
				options.inSampleSize *= 2;
				dw = (options.outWidth / options.inSampleSize);
				dh = (options.outHeight / options.inSampleSize);
			} 
		}
		
		// An exception during decoding gives null, and BitmapFactory also returns null for data it
		// cannot decode, so callers must check the result.
		try {
			if (path == null) {
				return BitmapFactory.decodeResource(context.getResources(), id, options);
			} else {
				return BitmapFactory.decodeFile(path, options);
			}
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * True only for the read-write mounted state; read-only media counts as not mounted.
	 */
	public static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Set the contrast component of {@code cm}
	 */
	public static void applyContrast(ColorMatrix cm, float contrast) {
		// Contrast in [-100, 100] becomes a factor x: negative values scale linearly, -50 giving
		// 0.5, while positive values grow three times faster, 50 giving 2.5 and 100 giving 4.
		float c = (clamp(contrast, 100f));
		if (c == 0) {
			return;
		}
		float x;
		if (c < 0) {
			x = 100 + c;
		} else {
			x = 100 + 3 * c;
		}
		x = x / 100;
		float t = 1.0f - x;
		// Each channel becomes x times itself plus (1 - x) times the weighted luminance. The
		// weights sum to 1, so every row sums to 1 and gray pixels keep their value, while x below
		// 1 pulls colors toward gray.
		float lumR = 0.3086f;
		float lumG = 0.6094f;
		float lumB = 0.082f;
		float mat[] = new float[] { 
				(lumR) * t + x, lumG * t, lumB * t, 0, 0, 
				lumR * t, lumG * t + x, lumB * t, 0, 0, 
				lumR * t, lumG * t, lumB * t + x, 0, 0,
				0, 0, 0, 1, 0, 
				0, 0, 0, 0, 1 };
		ColorMatrix matrix = new ColorMatrix(mat);
		cm.postConcat(matrix);
	}


	/**
	 * Formats the current local time in 24-hour form as date and time joined by an underscore; two
	 * calls within the same second give the same string.
	 */
	public static String createTimeStamp () {
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return timeStampFormat.format(new Date());
	}
   
	/**
	 * Scales bm to maxHeight, which is 480 when zero or negative, keeping the aspect ratio, and
	 * saves it as a JPEG at quality 95 under THB_ plus the original's file name. Example: a
	 * 1200x900 bitmap with maxHeight 480 has a ratio of 0.533 and becomes 640x480. Bitmaps shorter
	 * than maxHeight are scaled up the same way.
	 */
	public static String saveThumbnail (Context context,String original, Bitmap bm, int maxHeight) {
		
		String fileName="";
		if (maxHeight <= 0)
			maxHeight = 480;	
		try {
			File file = new File(original);
			String subName = file.getName();

			if (subName != null && subName.length() != 0) {
				fileName = "THB_" + subName;
			} else {
				fileName = "THB_" + createTimeStamp() + ".jpg";
			}
			
		} catch (Exception ex) {
			// A null original makes the File constructor throw, so it lands here and also falls
			// back to a timestamped name.
			if (original != null && original.length() != 0) {
				fileName = "THB_" + original;
			} else {
				fileName = "THB_" + createTimeStamp() + ".jpg";
			}
		}
			
		// height
		float ratio = (float) maxHeight / bm.getHeight();
		
		int newHeight = maxHeight;
		int newWidth = (int) (bm.getWidth() * ratio);
		
		// A width that truncates to 0, as with a very tall and narrow bitmap, returns null instead
		// of saving anything.
		if ( newHeight > 0 && newWidth > 0) {
			bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
			
			return saveBitmapToAppDir(context,bm, fileName,95);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Prefers the app's external files dir and falls back to internal storage when external
	 * storage is not mounted or getExternalFilesDir returns null. A .nomedia file in the dir keeps
	 * media scanners from indexing its images; failure to create it is ignored, and an existing
	 * one is kept.
	 */
	public static String saveBitmapToAppDir(Context context,Bitmap bm, String fileName, int quality) {
		
		File dir = null;
		// external app dir
		if (isExternalStorageMounted()) {
			dir = context.getExternalFilesDir(null);
		}
		// not found - try internal 
		if (dir == null) {
			dir = context.getFilesDir();
		}

		dir.mkdirs();
		// creating .nomedia
		File nomedia = new File(dir, ".nomedia");
		try {
			nomedia.createNewFile();
		} catch (IOException e) {}
		
		File newFile = new File(dir, fileName);

		// An existing file is never overwritten. If writing fails, null is returned.
		if (!newFile.exists()) {
			try {
				FileOutputStream fs = new FileOutputStream(newFile);

				bm.compress(Bitmap.CompressFormat.JPEG, quality, fs);
				fs.close();
			} catch (Exception ex) {
				AppLog.log("ImageUtils.saveBitmapToAppDir: error saving img: " + ex.getMessage());
				return null;
			}
		}

		return newFile.getAbsolutePath();
	}
		
	/**
	 * @param fileName - FULL PATH TO SOURCE FILE
	 */
	public static final String exportToPictures (Context context,String fileName,String subFolder, MediaScannerConnection.OnScanCompletedListener listener) {
		// check for external storage
		if (isExternalStorageMounted()) {

			// Copies the file into Pictures/subFolder under the same name, replacing any file
			// already there, then asks the media scanner to index the copy and report to listener.
			// Returns the copy as a file URI string, or null when external storage is not mounted
			// or the copy fails.
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),subFolder);

			// create directory
			dir.mkdirs();

			// file to copy
			File fileIn = new File(fileName);

			// new copy of file
			File fileOut = new File(dir, fileIn.getName());

			// remove file if exists
			if (fileOut.exists()) {
				fileOut.delete();
			}

			try {
				if (!copyFile(fileIn, fileOut)) {
					return null;
				}
			} catch (IOException e) {
				return null;
			}

			MediaScannerConnection.scanFile(context,new String[] { fileOut.getPath() }, null,listener);
			
			return Uri.fromFile(fileOut).toString();
		} else {
			return null;
		}

	}
	
	/**
	 * removes picture from Pictures/images_tmp
	 * @param subName - image name
	 */
	public static boolean deleteTempImage (String subName) {
		try {
			 File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					 "images_tmp");				
			 // Only the last path segment of subName is used, so a full path and a bare name both
			 // resolve inside Pictures/images_tmp.
			 File imageToDelete = new File(dir, new File(subName).getName());
			 if (imageToDelete.exists() && imageToDelete.isFile()) {
			 	AppLog.log("Removing file=" + subName);
			 	imageToDelete.delete();
			 	return true;
			 }
			 else {
			 	AppLog.log("unable to remove. File exists?=" + imageToDelete.exists() + " isFile?=" + imageToDelete.isFile() + " isHidden=" +imageToDelete.isHidden());
				return false;				 
			 }
		} catch (Exception ex) {
		 	AppLog.log("Error removing file=" + ex.getMessage());
			return false;
		}						
	}
	
	/**
	 * Copies the whole source with one transferTo call; an existing dst is truncated when it is
	 * opened. Errors while opening or transferring are logged and give false, so only an
	 * IOException from closing a channel reaches the caller. A channel that was opened is closed
	 * in finally even when opening dst fails.
	 */
	public static boolean copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			return true;
		} catch (Exception ex) {
			AppLog.log("CopyFiles: error=" + ex.getMessage());
			return false;
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
	
	/**
	 * Add {@code saturation} as an offset to the RGB components of {@code cm}
	 */
	public static void applySaturation(ColorMatrix cm, float saturation) {
		// The clamped value is added as-is to R, G and B, so 40 lifts each channel by 40; 0
		// returns early.
		float c = (clamp(saturation, 100f));
		if (c == 0) {
			return;
		}
		float mat[] = new float[] { 
				1, 0, 0, 0, c * 1, 
				0, 1, 0, 0, c * 1, 
				0, 0, 1, 0, c * 1, 
				0, 0, 0, 1, 0,
				0, 0, 0, 0, 1 };
		ColorMatrix matrix = new ColorMatrix(mat);
		cm.postConcat(matrix);
	}
	
	
	/**
	 * Brightness multipliers indexed by brightness 0 to 100, 101 entries matching the clamp in
	 * applyBrightness. They rise from 0 at index 0 to 1.00 at index 50 and to 10 at index 100.
	 */
	private static double[] levelTable = { 
			0.00, // 0
			0.01, // 1
			0.02, // 2
			0.04, // 3
			0.05, // 4
			0.06, // 5
			0.07, // 6
			0.08, // 7
			0.10, // 8
			0.11, // 9
			0.12, // 10
			0.14, // 11
			0.15, // 12
			0.16, // 13
			0.17, // 14
			0.18, // 15
			0.20, // 16
			0.21, // 17
			0.22, // 18
			0.24, // 19
			0.25, // 20
			0.27, // 21
			0.28, // 22
			0.30, // 23
			0.32, // 24
			0.34, // 25
			0.36, // 26
			0.38, // 27
			0.40, // 28
			0.42, // 29
			0.44, // 30
			0.46, // 31
			0.48, // 32
			0.50, // 33
			0.53, // 34
			0.56, // 35
			0.59, // 36
			0.62, // 37
			0.65, // 38
			0.68, // 39
			0.71, // 40
			0.74, // 41
			0.77, // 42
			0.80, // 43
			0.83, // 44
			0.86, // 45
			0.89, // 46 
			0.92, //47
			0.95, //48
			0.98, //49
			1.00, //50
			1.06, //51
			1.12, //52
			1.18, //53
			1.24, //54
			1.30, //55
			1.36, //56
			1.42, //57
			1.48, //58
			1.54, //59
			1.60, //60
			1.66, //61
			1.72, //62
			1.78, //63 
			1.84, //64
			1.90, //65
			1.96, //66
			2., //67
			2.12,//68
			2.25, //69,
			2.37, //70
			2.50, //71
			2.62, //72
			2.75, //73
			2.87, //74
			3.,//75
			3.2,//76
			3.4,//77, 
			3.6,//78
			3.8,//79,
			4.0,//80
			4.3,//81
			4.7,//82,
			4.9,//83
			5.0,//84,
			5.5,//85
			6.0,//86,
			6.5,//87
			6.8,//88
			7.0,//89
			7.3,//90 
			7.5,//91
			7.8,//92
			8., //93
			8.4,//94
			8.7,//95
			9.,//96
			9.4,//97
			9.6,//98
			9.8,//99
			10. //100
	};
	
	
	/**
	 * Set the brightness component of {@code cm}
	 */
	public static void applyBrightness(ColorMatrix cm, int brightness) {
		// Clamped to [-100, 100] and kept as an int, so a positive value can index levelTable
		// directly; 0 leaves cm unchanged.
		int c = (int) (clamp(brightness, 100f));
		if (c == 0) {
			return;
		}

		float c1;
		
		// Negative values map linearly onto 0..127, so -50 gives c1 = 63.5. Positive values scale
		// the table entry around 127, so 50 reads 1.00 and gives 254.
		if (c < 0) {
			c1= (c/100f) * 127 + 127;
		} else {			
			float lTable = c % 1;
			if (lTable==0.0f) {
				c1= (float) levelTable[c];	
			}
			else {
				c1= (float) levelTable[c] * (1.0f - lTable) + (float) levelTable[c + 1] * (lTable);
			}
			
			c1 = 127 * c1 + 127;
		}
		

		// Each channel is scaled by x = c1 / 127 and offset by half of 127 - c1. For -50 this
		// gives x = 0.5 and an offset of +31.75, for 50 x = 2 and -63.5, and for 100 x = 11 and
		// -635.
		float x = c1 / 127.0f;
		float d = 127.0f - c1;
		float mat[] = new float[] {
				x, 0, 0, 0, d*0.5f, 
				0, x, 0, 0, d*0.5f, 
				0, 0, x, 0, d*0.5f, 
				0, 0, 0, 1, 0,
				0, 0, 0, 0, 1 };

		ColorMatrix matrix = new ColorMatrix(mat);
		cm.postConcat(matrix);
	}
	
	
	/**
	 * Clamp a value to be between [-max, max]
	 */
	public static float clamp(float value, float max) {
		// Example: clamp(250, 180) is 180 and clamp(-250, 180) is -180.
		return Math.min(max, Math.max(-max, value));
	}
	

	/**
	 * Looks up the string resource and shows it as a short toast before finishing act.
	 */
	public static void showToastAndFinish(Activity act, int resourceId) {
		Toast.makeText(act, act.getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
		act.finish();
	}
	
	/**
	 * Measures every adapter item with no size limit and returns the widest, or 0 for an empty
	 * adapter. Each returned view is passed back as the convertView for the next position so the
	 * adapter can reuse it; the new FrameLayout serves only as the parent argument.
	 */
	public static int measureMaxWidth(Context context,Adapter listAdapter) {
		FrameLayout itemView = new FrameLayout(context);
		
		int itemCount = listAdapter.getCount();
		View item = null;
		int maxWidth = 0;
		for (int i = 0; i < itemCount; i++) {
			item = listAdapter.getView(i, item, itemView);
			// MeasureSpec.UNSPECIFIED is 0, so this equals makeMeasureSpec(0, UNSPECIFIED) for
			// both width and height.
			item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			int itemWidth = item.getMeasuredWidth();
			if (itemWidth > maxWidth) {
				maxWidth = itemWidth;
			}
		}
		return maxWidth;
	}
	
	public static final String getStoreName() {
		return "Google Play";
	}
	
	/**
	 * Looks up drawableId in ElementImages.ids and returns the entry at the same index of
	 * ElementImages.drawables, so the two arrays must stay index-aligned. The first match wins,
	 * and an unknown id is returned unchanged.
	 */
	public static final int resolveId(int drawableId) {
		for (int i = 0; i < ElementImages.ids.length; i++) {
			if (ElementImages.ids[i] == drawableId) {
				return ElementImages.drawables[i];
			}
		}
		
		return drawableId;
	}
	
}
