package com.torneto.ufoinphoto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Real JPEG files and waiting for the app's AsyncTasks, for the tests. */
public class TestSupport {

	public static File writeJpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Installs an app whose activity takes the intent. */
	public static void installActivityFor(Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/**
	 * Storage as on a device: mounted, with Pictures inside the external storage folder (the host
	 * keeps the two apart). FileProvider keeps its roots in a static cache, which outlives the
	 * folders of the test that filled it, so it is emptied.
	 */
	public static void setUpDeviceStorage() throws ReflectiveOperationException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
		Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Runs the serial AsyncTask queue dry twice, so that a task started by a task finishes too. */
	public static void finishBackgroundTasks() throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			final CountDownLatch latch = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
			latch.await(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
