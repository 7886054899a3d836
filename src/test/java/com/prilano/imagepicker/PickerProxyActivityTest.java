/*
 * Tests the image picker activity the way the engine uses it. Each run starts the picker with
 * object and method extras, answers the system picker it launches, and checks both the engine
 * message and the image saved at the temp background path. Other tests cover EXIF rotation, the
 * pre-API-24 route that reads EXIF through the media store, and cutting the saved image into a new
 * puzzle level with a full and a small file.
 */
package com.prilano.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.prilano.dbhandler.DbHandler;
import com.prilano.dowloadimage.imagefetchlibrary.AssetsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PickerProxyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A JPEG of the given size in the cache dir, with an EXIF orientation when one is given. */
    private File image(int width, int height, String orientation) throws Throwable {
        // The file name carries the size, so images of different sizes never overwrite each other.
        File file = new File(app.getCacheDir(), "picked" + width + "x" + height + ".jpg");
        PickerProxyActivity.saveBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), file.getPath());
        if (orientation != null) {
            // The EXIF tag is added after the bitmap is saved; saveAttributes rewrites the file.
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    private static String size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth + "x" + options.outHeight;
    }

    /** Starts the picker as the engine does and answers the system picker; returns the engine's message. */
    private String pick(int resultCode, Uri picked) {
        Intent start = new Intent(app, PickerProxyActivity.class).putExtra("object", "Gallery").putExtra("method", "OnPicked");
        PickerProxyActivity picker = Robolectric.buildActivity(PickerProxyActivity.class, start).setup().get();
        // The picker is expected to ask for ACTION_PICK on the external images Uri and to finish
        // once it gets the result.
        Intent systemPicker = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, systemPicker.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, systemPicker.getData());
        shadowOf(picker).receiveResult(systemPicker, resultCode, new Intent().setData(picked));
        assertTrue(picker.isFinishing());
        // The engine message has the form object.method(path).
        return ShadowLog.getLogsForTag("Unity").get(0).msg;
    }

    @Test
    public void pickedImageIsSampledAndSaved() throws Throwable {
        String temp = PickerProxyActivity.getTempBgImagePath(app);
        assertEquals("Gallery.OnPicked(" + temp + ")", pick(Activity.RESULT_OK, Uri.fromFile(image(4000, 3000, null))));
        // The 4000x3000 pick is expected to be saved at half size.
        assertEquals("2000x1500", size(temp));
        PickerProxyActivity.deleteTempFile(app);
        assertFalse(new File(temp).exists());
    }

    @Test
    public void pickedImageIsTurnedByItsExifOrientation() throws Throwable {
        pick(Activity.RESULT_OK, Uri.fromFile(image(300, 200, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))));
        // ROTATE_90 swaps the sides, so 300x200 comes back as 200x300.
        assertEquals("200x300", size(PickerProxyActivity.getTempBgImagePath(app)));
    }

    @Test
    public void beforeApi24TheExifIsReadFromTheMediaStoresFile() throws Throwable {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "turned.jpg");
        // Inserting into the media store gives the Uri a DATA path; the rotated JPEG is copied
        // there so that path carries the EXIF.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = app.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        file.getParentFile().mkdirs();
        Files.copy(image(300, 200, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)).toPath(), file.toPath());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // the bytes that the media store would open for the Uri
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT 23 selects the pre-24 branch; finally restores the real value so later code sees
        // it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        Bitmap turned;
        try {
            turned = PickerProxyActivity.handleSamplingAndRotationBitmap(app, picked, 1980, 1980, true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("200x300", turned.getWidth() + "x" + turned.getHeight());
    }

    @Test
    public void cancelOrUnreadableImageSendsEmptyPath() {
        assertEquals("Gallery.OnPicked()", pick(Activity.RESULT_CANCELED, null));
        // Clearing the log lets get(0) read the second run's message.
        ShadowLog.clear();
        assertEquals("Gallery.OnPicked()", pick(Activity.RESULT_OK, Uri.fromFile(new File(app.getCacheDir(), "missing.jpg"))));
    }

    @Test
    public void exportPuzzleImageCutsASquareForANewLevel() throws Throwable {
        new File(PickerProxyActivity.getBasePathTempBgs(app)).mkdirs();
        PickerProxyActivity.saveBitmap(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888), PickerProxyActivity.getTempBgImagePath(app));

        // A 500x400 cut at offset 100, 0 of the 1000x800 image is expected to give a new level
        // with a 500x500 file and a 256x256 small copy.
        int id = PickerProxyActivity.exportPuzzleImage(app, 0, 100, 0, 500, 400);
        assertTrue(id > 0);
        assertNotNull(DbHandler.QueryProgress(app, 0, 0, id));
        assertEquals("500x500", size(AssetsUtils.getImagePath(app, 0, 0, id, false, false)));
        assertEquals("256x256", size(AssetsUtils.getImagePath(app, 0, 0, id, false, true)));

        // At offset 700 the export is expected to return 0, meaning no level is made.
        assertEquals(0, PickerProxyActivity.exportPuzzleImage(app, 0, 700, 0, 500, 400));
    }
}
