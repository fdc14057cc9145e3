/*
 * Sends every library log line to Android's debug log under the given tag.
 */
package com.teltelix.adbserverlibs.utils;

import android.util.Log;

public abstract class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
