package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.os.Environment;

final class StorageUtils {

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
