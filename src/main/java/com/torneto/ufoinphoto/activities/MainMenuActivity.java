/*
 * Main menu screen that lets the user pick a gallery image or take a camera photo, then hands the
 * image path to the photo editor after resetting the editor's stored state. On API 23 and later,
 * each action first checks the storage permission; the request code routes the permission result
 * back to the action that asked, and a denial opens a retry dialog. Two values carry a path across
 * another screen: pendingImagePath survives a permission request, and the camera path is kept in
 * PhotoPrefs while the camera app runs. On every resume a background task reads the ten newest
 * rows of the last_images table, decodes or rebuilds their thumbnails, adds clickable views to the
 * strip and deletes rows whose image cannot be loaded. Info dialogs and a remove-ads prompt are
 * also shown, the prompt at most once an hour using a time kept in shared preferences.
 */
package com.torneto.ufoinphoto.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torneto.ufoinphoto.R;
import com.torneto.ufoinphoto.UriPathResolver;
import com.torneto.ufoinphoto.AppLog;
import com.torneto.ufoinphoto.gdpr.GDPRCheckActivity;
import com.torneto.ufoinphoto.PhotoPrefs;
import com.torneto.ufoinphoto.ImageUtils;
import com.torneto.ufoinphoto.ads.AdsManager;
import com.torneto.ufoinphoto.ads.AdsListener;
import com.torneto.ufoinphoto.db.ThumbnailDbHelper;
import com.torneto.ufoinphoto.tasks.ThumbnailSaver;
import com.torneto.ufoinphoto.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainMenuActivity extends Activity implements AdsListener {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell a
     * gallery pick from a camera capture.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int REQUEST_CAPTURE_IMAGE = 2;

    /**
     * Permission request codes. onRequestPermissionsResult maps each one back to the action that
     * asked, and on denial to its dialog id: 1002 goes to 3, 1003 to 4 and 1004 to 6.
     */
    private static final int PERMISSION_SELECT_PHOTO = 1002;
    private static final int PERMISSION_CAPTURE_IMAGE = 1003;
    private static final int PERMISSION_EDIT_PHOTO = 1004;

    /**
     * Dialog ids for showDialog, built in onCreateDialog. The literal ids 0 and 1 are also handled
     * there: 0 is the info dialog with a remove-ads button and 1 is the same dialog with only OK.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PERMISSION_SELECT_PHOTO = 3;
    private static final int DIALOG_PERMISSION_CAPTURE_IMAGE = 4;
    private static final int DIALOG_REMOVEADS = 5;
    private static final int DIALOG_PERMISSION_EDIT_PHOTO = 6;
    private static final int DIALOG_INFO_GDPR = 7;

    /**
     * Set to this activity in onCreate; the background task uses it to open the database and
     * create views.
     */
    Context appContext;
    Resources resources;
    LinearLayout galleryLayout;

    /**
     * Created and started in onCreate with this activity as listener; the dialog buttons start
     * purchases through it.
     */
    private AdsManager adsManager;
    /**
     * Margin in pixels, read once from a dimension resource in onCreate and applied to the left
     * and right of each thumbnail.
     */
    private int panelPadding;
    /**
     * The load started by the latest onResume, kept so the next resume can cancel it before
     * starting another.
     */
    private GalleryLoadTask galleryLoadTask;
    /**
     * Path the editor will open. It is stored before a permission request so
     * onRequestPermissionsResult can resume the edit with the same path, and startPhotoEditor
     * sends it as the IMG_PATH extra.
     */
    private String pendingImagePath;

    /**
     * Opens an image from the strip only once storage permission is held. On API 23+ without the
     * grant it stores the path and asks; the callback calls this method again with
     * pendingImagePath, and the check then passes. Below API 23 permissions are granted at
     * install, so the editor opens at once.
     */
    private void editPhotoWithPermission(String path) {
        pendingImagePath = path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                openPhotoEditor(path);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_EDIT_PHOTO);
            }
        } else {
            openPhotoEditor(path);
        }
    }

    /**
     * Writes the editor's starting values into PhotoPrefs before each launch: state reset, bitmap
     * setup flag on, item 0 selected and a zero offset. Values left by an earlier edit therefore
     * do not carry over to the new image.
     */
    private void openPhotoEditor(String path) {
        pendingImagePath = path;
        PhotoPrefs.resetEditorState(appContext);
        PhotoPrefs.setBitmapSetup(appContext, true);
        PhotoPrefs.setSelectedItem(appContext, 0);
        PhotoPrefs.setOffset(appContext, 0, 0);
        startPhotoEditor();
    }

    /**
     * Builds the target file for a camera shot in the public Pictures directory, named from the
     * current time; a shot taken at 14:05:09 gets a name ending in _140509.jpg. The path is saved
     * in PhotoPrefs rather than a field because a preference survives if this activity is
     * recreated while the camera app is open.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the Pictures directory if it does not exist, so the camera app has somewhere to
        // write.
        storageDir.mkdirs();
        File image = new File(storageDir, imageFileName);
        // Remember the path so it can be read back when the camera returns
        String mCurrentPhotoPath = image.getAbsolutePath();
        AppLog.log("MainMenu: Photo from camera capture ustawiam = "+mCurrentPhotoPath);
        PhotoPrefs.setImgPath(this,mCurrentPhotoPath);
        return image;
    }

    /**
     * Starts the camera app with the output file set in EXTRA_OUTPUT; the image is written there
     * and the result comes back to onActivityResult under REQUEST_CAPTURE_IMAGE. If no app handles
     * the capture intent, or the file cannot be prepared, a no-camera toast is shown instead.
     */
    private void dispatchCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(this,
                            "com.torneto.ufoinphoto.fileprovider",
                            photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE);
            } else {
                showToast(R.string.error_no_camera);
            }
        } else {
            showToast(R.string.error_no_camera);
        }
    }

    /**
     * Opens the media store picker. If no app handles ACTION_PICK, it falls back to a chooser for
     * ACTION_GET_CONTENT of any image type. Both paths report back under SELECT_PICTURE.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(intent, SELECT_PICTURE);
        } catch (ActivityNotFoundException anfe) {
            //on catch, show the file explorer
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(i, "Select Picture"),
                    SELECT_PICTURE);
        }
    }

    /**
     * Reads pendingImagePath, so a caller must set it first, as openPhotoEditor does.
     */
    private void startPhotoEditor() {
        Intent intent = new Intent(this, PhotoEditorActivity.class);
        intent.putExtra("IMG_PATH", pendingImagePath);
        startActivity(intent);
    }

    /**
     * Only RESULT_OK opens the editor; a cancelled pick or capture does nothing. A gallery result
     * carries a URI that UriPathResolver turns into a file path. For the camera, the path comes
     * back from PhotoPrefs, where createImageFile stored it before the capture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch (requestCode) {
            case SELECT_PICTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImageURI = returnedIntent.getData();
                    // The editor takes a path string, not a URI, so the returned content URI is
                    // resolved to a path first.
                    String path = UriPathResolver.resolvePath(this, selectedImageURI);
                    openPhotoEditor(path);
                }
                break;
            }
            case REQUEST_CAPTURE_IMAGE: {
                if (resultCode == Activity.RESULT_OK) {
                    String path = PhotoPrefs.getImgPath(this);
                    AppLog.log("MainMenu: Photo from camera capture dostaje = " + path);
                    openPhotoEditor(path);
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Taking a photo writes to the public Pictures directory, so the storage permission is checked
     * first on API 23+. If it is missing, the request uses PERMISSION_CAPTURE_IMAGE and the
     * callback then starts the camera.
     */
    public void onClickCaptureCamera(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                dispatchCameraIntent();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_CAPTURE_IMAGE);
            }
        } else {
            dispatchCameraIntent();
        }
    }

    /**
     * Uses the same permission gate as the camera, with PERMISSION_SELECT_PHOTO, so a later grant
     * opens the picker.
     */
    public void onClickGallery(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                pickFromGallery();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_SELECT_PHOTO);
            }
        } else {
            pickFromGallery();
        }
    }

    /**
     * Picks the info dialog variant: 1, with OK only, once ads are removed; DIALOG_INFO_GDPR, with
     * consent and remove-ads buttons, when consent is required; otherwise 0, with a remove-ads
     * button.
     */
    public void onClickInfo(View v) {
        if (AdsManager.isAdsRemoved(this)) {
            showDialog(1);
        } else {
            if (GDPRCheckActivity.isConsentRequired(this)) {
                showDialog(DIALOG_INFO_GDPR);
            } else {
                showDialog(0);
            }
        }
    }

    /**
     * Sets up the layout, the cached context and resources, and the ads manager. Thumbnails are
     * not loaded here but in onResume, which also runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        galleryLayout = (LinearLayout) findViewById(R.id.gallery_last_images);
        appContext = this;
        resources = getResources();
        adsManager = AdsManager.create(this);
        adsManager.setListener(this);
        adsManager.start();
        panelPadding = (int) resources.getDimension(R.dimen.main_menu_bottom_panel_padding);
    }

    /**
     * The legacy managed-dialog API builds a dialog once per id and reuses it on later showDialog
     * calls with that id, so values read here, such as the remove-ads price, are fixed when the
     * dialog is first built. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 0:
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setMessage(R.string.info_msg);
                builder.setPositiveButton(R.string.buton_ok, null);
                // The negative button starts the remove-ads purchase through the ads manager.
                builder.setNegativeButton(resources.getString(R.string.removeads), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adsManager.purchase("com.just4funmobile.ufoinphoto.purchase.removeads");
                    }
                });
                return builder.create();
            case 1:
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setMessage(R.string.info_msg);
                builder.setPositiveButton(R.string.buton_ok, null);
                return builder.create();
            case DIALOG_INFO:
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setMessage(R.string.info_msg);
                builder.setPositiveButton(R.string.buton_ok, null);
                builder.setNegativeButton(R.string.advertisements_consent, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the consent form, then finishes this activity and starts the app's
                        // launch intent with CLEAR_TOP, so the app starts over from its launch
                        // activity.
                        GDPRCheckActivity.openConsentForm(MainMenuActivity.this);
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(i);
                    }
                });
                return builder.create();
            case DIALOG_INFO_GDPR:
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setMessage(R.string.info_msg);
                builder.setPositiveButton(R.string.buton_ok, null);
                // Consent uses the neutral slot so the remove-ads button can keep the negative
                // slot.
                builder.setNeutralButton(R.string.advertisements_consent, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GDPRCheckActivity.openConsentForm(MainMenuActivity.this);
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(i);
                    }
                });
                builder.setNegativeButton(resources.getString(R.string.removeads), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adsManager.purchase("com.just4funmobile.ufoinphoto.purchase.removeads");
                    }
                });
                return builder.create();
            // The three permission-denied ids share one dialog. The retry button requests the
            // permission again with the code that matches the id, for example id 4 asks with 1003,
            // so a grant resumes the same action.
            case DIALOG_PERMISSION_SELECT_PHOTO:
            case DIALOG_PERMISSION_CAPTURE_IMAGE:
            case DIALOG_PERMISSION_EDIT_PHOTO:
                builder.setTitle(R.string.permission_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.permission_msg);
                builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainMenuActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                id == DIALOG_PERMISSION_SELECT_PHOTO ? PERMISSION_SELECT_PHOTO :
                                        id == DIALOG_PERMISSION_CAPTURE_IMAGE ? PERMISSION_CAPTURE_IMAGE : PERMISSION_EDIT_PHOTO);
                    }
                });
                builder.setNegativeButton(R.string.permission_cancel, null);
                return builder.create();
            case DIALOG_REMOVEADS:
                // The price may be null; buildRemoveAdsMessage then uses the text without a price.
                String price = AdsManager.getPrize(this);
                builder.setTitle(R.string.removeads_title);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(buildRemoveAdsMessage(price));
                builder.setPositiveButton(R.string.removeads_possitive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The purchase starts only when the manager exists and reports ready;
                        // otherwise the tap just closes the dialog.
                        if (adsManager != null && adsManager.isReady()) {
                            adsManager.purchase("com.just4funmobile.ufoinphoto.purchase.removeads");
                        }
                    }
                });
                builder.setNegativeButton(R.string.removeads_negative, null);
                return builder.create();
            default:
                return null;
        }
    }

    /**
     * A null price selects the message without a price. Otherwise the price string is formatted
     * into the with-price resource in place of its placeholder.
     */
    private String buildRemoveAdsMessage(String price) {
        return price == null ? getResources().getString(R.string.removeads_msg_without_prize) :
                String.format(getResources().getString(R.string.removeads_msg_with_prize), price);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A cancelled request delivers empty arrays, so the length is checked before index 0. On a
     * grant, the action that asked is resumed: the picker, the camera, or the edit, where
     * editPhotoWithPermission runs again and now opens the editor. On a denial, the matching retry
     * dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAPTURE_IMAGE:
            case PERMISSION_SELECT_PHOTO:
            case PERMISSION_EDIT_PHOTO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (requestCode == PERMISSION_SELECT_PHOTO) {
                        pickFromGallery();
                    } else if (requestCode == PERMISSION_EDIT_PHOTO) {
                        editPhotoWithPermission(pendingImagePath);
                    } else {
                        dispatchCameraIntent();
                    }
                } else {
                    // permission denied
                    showDialog(requestCode == PERMISSION_SELECT_PHOTO ? DIALOG_PERMISSION_SELECT_PHOTO :
                            requestCode == PERMISSION_CAPTURE_IMAGE ? DIALOG_PERMISSION_CAPTURE_IMAGE : DIALOG_PERMISSION_EDIT_PHOTO);
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The five other-games views are hidden before refreshOtherGames runs on every resume.
        AppUtils.hideViews(this,
                new int[]{R.id.other_games_1, R.id.other_games_2, R.id.other_games_3, R.id.other_games_4, R.id.other_games_5}
        );
        AppUtils.refreshOtherGames(this);
        // The strip is cleared and reloaded on every resume so newly edited images appear. Without
        // clearing, thumbnails would stack up. A load still running from an earlier resume is
        // cancelled, so it adds no views after the clear.
        galleryLayout.removeAllViews();
        if (galleryLoadTask != null) {
            galleryLoadTask.cancel(false);
        }
        galleryLoadTask = new GalleryLoadTask();
        galleryLoadTask.execute(); //na kazdym onResume nowe info
        // Extras of the intent that launched this activity, checked below for the remove-ads
        // prompt key.
        Bundle extras = getIntent().getExtras();
        // On the first launch, info dialog 1 is shown once and the flag is cleared, and the
        // remove-ads prompt is skipped on that resume.
        if (PhotoPrefs.isFirstTimeDialog(this)) {
            showDialog(1);
            PhotoPrefs.dismissFirstTimeDialog(this);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The remove-ads prompt shows at most once an hour. It needs the
                // launch extra and ads not yet removed. A stored time of 0 means it was never
                // shown, so the check passes.
                if (System.currentTimeMillis() - getLastAdsRemovalTime(this) > DateUtils.HOUR_IN_MILLIS && extras != null
                        && !AdsManager.isAdsRemoved(this)
                        && extras.containsKey("com.just4funmobile.ufoinphoto.extra.dialog")) {
                    // The key is removed so a later resume with the same intent does not prompt
                    // again, and the time is saved first. For example, after a prompt at 10:00 a
                    // resume at 10:30 fails the check, because 30 minutes is not more than one
                    // hour.
                    getIntent().removeExtra("com.just4funmobile.ufoinphoto.extra.dialog");
                    saveAdsRemovalTime(this);
                    showDialog(DIALOG_REMOVEADS);
                }
            }
        }
    }

    /**
     * Shows a short toast with the text of a string resource.
     */
    public void showToast(int resId) {
        Toast.makeText(this, resources.getString(resId), Toast.LENGTH_SHORT).show();
    }


    /**
     * Stores the current time as the last remove-ads prompt time. commit writes it synchronously,
     * so the next getLastAdsRemovalTime call sees it.
     */
    public static final void saveAdsRemovalTime(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("just4funmobile.addghost.shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("just4funmobile.addghost.lastTimeAdsRemove", System.currentTimeMillis());
        edit.commit();
    }

    /**
     * Returns the stored prompt time, or 0 if it was never saved. A 0 makes the elapsed time
     * larger than an hour, so the check in onResume passes.
     */
    public static final long getLastAdsRemovalTime(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("just4funmobile.addghost.shared", Context.MODE_PRIVATE);
        return prefs.getLong("just4funmobile.addghost.lastTimeAdsRemove", 0);
    }

    /**
     * Loads the thumbnail strip off the UI thread. Each finished thumbnail is posted to the UI
     * thread at once, so the strip fills one image at a time and onPostExecute has nothing left to
     * do. Cancellation is checked only when a view is about to be added; the query and decoding
     * still run to the end.
     */
    private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ThumbnailDbHelper dbHelper = new ThumbnailDbHelper(appContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String[] columnsToReturn = {
                    BaseColumns._ID,
                    "paththb",
                    "pathfile"
            };
            // Returns at most 10 rows, newest date first. The columns come in the order _ID,
            // paththb, pathfile, which the code reads as indexes 0, 1 and 2.
            Cursor cursor = db.query("last_images", columnsToReturn, null, null,
                    null, null, "date DESC", "10");
            int count = cursor.getCount();
            AppLog.log("MainMenu gallery: Elementow w bazie=" + count);
            // Ids of rows whose image could not be shown at all; they are deleted after the read
            // cursor is closed.
            List<Long> emptyEntries = new ArrayList<Long>();

            while (cursor.moveToNext()) {
                AppLog.log("MainMenu gallery: row= " + cursor.getLong(0)
                        + " thb=[" + cursor.getString(1) + "] filePath=[" + cursor.getString(2));
                if (!prepareThumbnail(cursor)) {
                    emptyEntries.add(cursor.getLong(0));
                }
            }
            cursor.close();
            db.close();
            // Builds a DELETE with an IN list; ids 4 and 9 give "IN (4,9)", with no comma after
            // the last id. If the delete fails, the message is logged and the rows stay, to be
            // checked again on the next resume.
            if (emptyEntries.size() > 0) { //dane sie nie wczytaly i trzeba je skasowac z bazy
                AppLog.log("MainMenu gallery: Kasujemy idiki=" + emptyEntries.toString());
                db = dbHelper.getWritableDatabase();
                String query = "DELETE FROM last_images"
                        + " where " + BaseColumns._ID + " IN (";
                for (int i = 0; i < emptyEntries.size(); i++) {
                    long id = emptyEntries.get(i);
                    query += id + (i == emptyEntries.size() - 1 ? "" : ",");
                }
                query += ")";
                AppLog.log("MainMenu gallery: Query do skasowania=" + query);
                try {
                    db.execSQL(query);
                } catch (SQLException ex) {
                    AppLog.log("MainMenu gallery: Nie udalo sie skasowac: " + ex.getMessage());
                }
                db.close();
            }
            dbHelper.close();
            return null;
        }

        /**
         * Tries the stored thumbnail file first. If it cannot be decoded, a new thumbnail is built
         * from the full image at a fifth of the screen's long side (384 for a long side of 1920),
         * saved, and the new thumbnail path and image path are passed to ThumbnailSaver. The
         * method returns false only when neither decode works, which marks the row for deletion.
         */
        private boolean prepareThumbnail(Cursor cursor) {
            String path = cursor.getString(1);
            String filePath = cursor.getString(2);
            Bitmap thumbnail = BitmapFactory.decodeFile(path);
            if (thumbnail == null) { //oryginalny thumbnail nie dzialal wiec tworzymy miniaturke ponownie
                AppLog.log("MainMenu gallery: error creating tgb from=" + path + " trying to create new one...");
                thumbnail = ImageUtils.decodeSampledBitmap(appContext, filePath, 0, -1,
                        ImageUtils.getLongSide(appContext) / 5, false);
                if (thumbnail == null) { //nawet jesli nie da sie utworzyc tgb, to i tak wpisu nie ma co trzymac, bo obrazka nie ruszymy
                    return false;
                }
                String thbPath = ImageUtils.saveThumbnail(appContext, filePath, thumbnail,
                        ImageUtils.getLongSide(appContext) / 5);
                AppLog.log("MainMenu gallery: creating img thb height= " +
                        (ImageUtils.getLongSide(appContext) / 5));
                if (thbPath != null) {
                    new ThumbnailSaver(appContext).execute(thbPath, filePath);
                }
            }
            addThumbnailView(thumbnail, filePath);
            return true;
        }


        /**
         * Builds a view that fills the strip's height, takes its width from the image's
         * proportions and has panelPadding on both sides; a tap opens the full image through the
         * permission check. The view is added on the UI thread, and isCancelled is checked there
         * so a task cancelled by a later resume adds nothing after the strip was cleared.
         */
        private void addThumbnailView(Bitmap thumbnail, final String pathFile) {
            if (thumbnail != null) {
                final ImageView view = new ImageView(appContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(panelPadding, 0, panelPadding, 0);
                view.setLayoutParams(params);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setAdjustViewBounds(true);
                view.setImageBitmap(thumbnail);
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editPhotoWithPermission(pathFile);
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled()) {
                            galleryLayout.addView(view);
                        }
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(final Void result) {
        }
    }

    // region AdsListener implementation ------------------------------------------------------
    @Override public void onAdLoaded() {}
    /**
     * The AdsListener callbacks are empty; this screen does not react to ad or purchase events.
     */
    @Override public void onPurchaseCompleted(String productID) {}
    @Override public void onAdClosed() {}
    @Override public void onAdFailed() {}
    @Override public void onAdClicked() {}
    @Override public void onAdShown() {}
    @Override public void onAdRewarded() {}
    // endregion
}
