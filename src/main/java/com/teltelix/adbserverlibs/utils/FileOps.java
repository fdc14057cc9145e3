package com.teltelix.adbserverlibs.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileOps {

    /**
     * Writes the bitmap to path as PNG, making its folder; a null bitmap writes nothing.
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File file = new File(path);
        // path must have a folder part, since getParentFile is null for a bare name. The mkdirs
        // result is not checked; if the open below fails, that is only logged.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.log("FileOps", "saveBitmap error:" + e.getMessage());
        }
    }
}
