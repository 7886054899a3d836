/*
 * Lets the user pick a gallery image for a custom puzzle and reports the result to a native-plugin
 * callback. onCreate stores the callback object and method named in the launching intent and opens
 * the system picker. onActivityResult decodes the chosen image at reduced size, turns it upright
 * from its EXIF orientation, writes it as JPEG to one fixed temp file in internal storage, and
 * sends that file's path, or an empty string on cancel or failure. exportPuzzleImage later reads
 * that same temp file, so it needs a successful pick first, and deleteTempFile removes it.
 */
package com.prilano.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.prilano.dbhandler.DbHandler;
import com.prilano.dowloadimage.imagefetchlibrary.AssetsUtils;
import com.prilano.nativeplugin.NativePluginHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Carries no picking state across instances: the callback target lives in instance fields, while
 * the temp file path is rebuilt from the Context on every call.
 */
public class PickerProxyActivity extends Activity {
    /**
     * Request code passed to startActivityForResult; onActivityResult only handles a result that
     * carries it.
     */
    private static final int SELECT_PICTURE = 1;

    static final String LAST_INSERTED_CUSTOM_KEY = "last_inserted_custom";
    /**
     * Object and method that NativePluginHelper.sendMessage reports to; getStringExtra leaves them
     * null when the launching intent lacks the "object" or "method" extra.
     */
    String callbackObject;
    String callbackMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            callbackObject = getIntent().getStringExtra("object");
            callbackMethod = getIntent().getStringExtra("method");
        } catch (Throwable e) {
            // Closing at once means no picker opens and no callback is sent.
            finish();
            return;
        }
        try {
            // Opens the gallery on the external images collection; the chosen item's content Uri
            // comes back in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, SELECT_PICTURE);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                try {
                    // 1980 only steers the integer sample size, so it is not a hard cap: a
                    // 4000x3000 photo gets sample size 2 and decodes to 2000x1500.
                    Bitmap bitmap = handleSamplingAndRotationBitmap(this.getApplicationContext(), selectedImageUri, 1980, 1980, true);
                    saveTempPuzzleImage(bitmap);
                    // The bitmap is freed once saved, since only the JPEG on disk is used from
                    // here on.
                    bitmap.recycle();

                    // The receiver gets the absolute temp file path on success; both failure
                    // branches send an empty string instead.
                    NativePluginHelper.sendMessage(callbackObject, callbackMethod, getTempBgImagePath(this.getApplicationContext()));
                } catch (Throwable e) {
                    NativePluginHelper.sendMessage(callbackObject, callbackMethod, "");
                    e.printStackTrace();
                }
                finish();
            }
        } else {
            // Cancelling the picker reports the same empty string as a decode or save failure, so
            // the receiver cannot tell them apart.
            NativePluginHelper.sendMessage(callbackObject, callbackMethod, "");
            finish();
            return;
        }
    }

    /**
     * Decodes in two passes so that a large photo is never loaded at full size, then optionally
     * rotates it upright from EXIF; the Uri has to be readable three times (bounds, pixels, EXIF).
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage
            , int max_height, int max_width, boolean fixOrientation) throws IOException {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode returns no bitmap but fills outWidth and outHeight, which the
        // sample size is computed from.
        options.inJustDecodeBounds = true;

        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(imageStream, null, options);
        // The first decode consumed the stream, so the pixel pass below opens a new one.
        imageStream.close();

        options.inSampleSize = calculateInSampleSize(options, max_width, max_height);
        options.inJustDecodeBounds = false;

        imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        if (fixOrientation)
            img = rotateImageIfRequired(context, img, selectedImage);

        return img;
    }

    /**
     * Returns 1 unless the image exceeds a bound; BitmapFactory documents that it may round the
     * value down to a power of two when decoding.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Takes the smaller axis ratio, so the larger side may stay over its bound. For
            // 4000x3000 against 1980x1980: round(1.52)=2 and round(2.02)=2, giving 2.
            inSampleSize = Math.min(Math.round((float) height / (float) reqHeight), Math.round((float) width / (float) reqWidth));

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height.
            final float totalPixels = width * height;
            // Anything more than 2x the requested pixels we'll sample down further
            final float requestedPixels = reqWidth * reqHeight * 2;

            // Raises the factor until the decoded pixel count is at most twice the requested area.
            // A 12000x1000 panorama starts at min(1, 6)=1; 12,000,000 pixels exceed 7,840,800, so
            // it goes to 2, giving 3,000,000, and stops.
            while (totalPixels / (inSampleSize * inSampleSize) > requestedPixels) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Does nothing when no temp image exists.
     */
    public static void deleteTempFile(Context context) {
        File f = new File(PickerProxyActivity.getTempBgImagePath(context));
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Inserts a progress row for the chapter, crops a square from the temp image and writes it
     * full size and as a 256x256 copy under paths keyed by the new row id. Returns that id, or 0
     * and deletes the row again if any step throws.
     */
    public static int exportPuzzleImage(Context context, int chapter, int x, int y, int w, int h) {
        int lastInserted = 0;

        try {
            // The row is inserted first because its id names the output files; the catch deletes
            // it if anything later fails.
            lastInserted = DbHandler.InsertProgress(context, chapter, 0, -1, 0, 0, 0, 0, 0, 0);

            Uri src = Uri.fromFile(new File(getTempBgImagePath(context)));

            InputStream imageStream = context.getContentResolver().openInputStream(src);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();

            // Both base folders are created because the full-size and small image paths may lie
            // under either one.
            File f = new File(AssetsUtils.getBaseDir(context, true));
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(AssetsUtils.getBaseDir(context, false));
            if (!f.exists()) {
                f.mkdirs();
            }

            String destPath = AssetsUtils.getImagePath(context, chapter, 0, lastInserted, false, false);
            String destSmallPath = AssetsUtils.getImagePath(context, chapter, 0, lastInserted, false, true);

            // The square side is the larger of w and h, clamped to both bitmap dimensions so it
            // fits the image.
            int cropSize = Math.min(Math.max(w, h), bitmap.getWidth());
            cropSize = Math.min(cropSize, bitmap.getHeight());

            // y counts from the bottom edge: in a 1485-high image with y=200 and side 1000, the
            // top row is 1485-200-1000=285. Negative values clamp to 0; if x plus the side exceeds
            // the width, createBitmap throws and the catch rolls back.
            Bitmap cut = Bitmap.createBitmap(bitmap, Math.max(x, 0), Math.max(bitmap.getHeight() - y - cropSize, 0), cropSize, cropSize);
            saveBitmap(cut, destPath);
            // The 256x256 copy is scaled from the crop, not from the whole image.
            Bitmap scaled = Bitmap.createScaledBitmap(cut, 256, 256, true);
            saveBitmap(scaled, destSmallPath);

            scaled.recycle();
            cut.recycle();
            bitmap.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("jigsaw", e.getMessage());
            // lastInserted stays 0 when the insert itself failed, so there is no row to delete.
            if (lastInserted > 0)
                DbHandler.DeleteProgress(context, lastInserted);
            return 0;
        }
        return lastInserted;
    }

    private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {

        ExifInterface ei;
        // The ExifInterface(InputStream) constructor exists only from API 24; older versions read
        // the file by its path, which the media store gives for the picker's content Uri.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            InputStream input = context.getContentResolver().openInputStream(selectedImage);
            ei = new ExifInterface(input);
            input.close();
        } else {
            // Falls back to the Uri's own path when the media store query returns no row.
            String path = selectedImage.getPath();
            Cursor cursor = context.getContentResolver().query(selectedImage, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    path = cursor.getString(0);
                cursor.close();
            }
            ei = new ExifInterface(path);
        }

        // A missing tag reads as ORIENTATION_NORMAL.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);

            default:
                // Any other value, including the mirrored orientations, leaves the bitmap as
                // decoded.
                return img;
        }
    }

    /**
     * Recycles the source, so the caller must use only the returned bitmap; the filter flag
     * smooths the resampled pixels.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    private void saveTempPuzzleImage(Bitmap bitmap) throws Throwable {
        new File(getBasePathTempBgs(this)).mkdirs();
        saveBitmap(bitmap, PickerProxyActivity.getTempBgImagePath(this.getApplicationContext()));
    }

    /**
     * Creates or overwrites the file at JPEG quality 90 whatever the path's extension; the parent
     * folder must already exist.
     */
    public static void saveBitmap(Bitmap bitmap, String bitmapDiskPath) throws Throwable {
        File bitmapDiskFile = new File(bitmapDiskPath);
        FileOutputStream os = new FileOutputStream(bitmapDiskFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.flush();
        os.close();
    }

    /**
     * Lies in app-private internal storage and ends with a separator so a file name can be
     * appended directly.
     */
    public static String getBasePathTempBgs(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "tempimage" + File.separator;
    }

    /**
     * One fixed name, so every pick overwrites the previous temp image.
     */
    public static String getTempBgImagePath(Context context) {
        return getBasePathTempBgs(context) + "temp";
    }
}
