package com.tencent.qhcommlib.utils;

import java.io.File;

/**
 * File-system checks shared by the download and picture code.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates the directory and any missing parents. Nothing happens when it already exists or is
     * null; a failure to create is not reported, so callers find out when they write into it.
     */
    public static void mkdirs(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * True when the path is neither null nor empty and names an existing file or directory.
     */
    public static boolean isExist(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }
}
