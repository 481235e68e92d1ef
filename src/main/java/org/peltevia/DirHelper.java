/*
 * Finds the app's folder on external storage and resolves names inside it, creating the folder on
 * first use when it is missing.
 */
package org.peltevia;

import android.os.Environment;

import java.io.File;

public class DirHelper {
    public static final String BASE_DIR_NAME = "AnotherWriter";
    private static final File BASE_DIR;

    static {
        BASE_DIR = new File(Environment.getExternalStorageDirectory(),
                BASE_DIR_NAME);
    }

    public static File getBaseDir() {
        if (!BASE_DIR.exists()) {
            // mkdir creates only this last level, so a missing storage root is not created.
            BASE_DIR.mkdir();
        }
        return BASE_DIR;
    }

    public static File getFile(String name) {
        File baseDir = getBaseDir();

        return baseDir == null || name == null ? null : new File(baseDir, name);
    }
}
