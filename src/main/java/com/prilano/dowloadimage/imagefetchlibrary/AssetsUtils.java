package com.prilano.dowloadimage.imagefetchlibrary;

import android.content.Context;

import java.io.File;

/**
 * Where the puzzle images are kept: one folder under the files dir, and another for the small
 * copies.
 */
public class AssetsUtils {
    public static String getBaseDir(Context context, boolean small) {
        return context.getFilesDir().getAbsolutePath() + File.separator
                + (small ? "puzzles_small" : "puzzles") + File.separator;
    }

    /**
     * The image's file, named chapter_collection_imageNumber; reserved is not used yet.
     */
    public static String getImagePath(Context context, int chapter, int collection, int imageNumber, boolean reserved, boolean small) {
        return getBaseDir(context, small) + chapter + "_" + collection + "_" + imageNumber + ".jpg";
    }
}
