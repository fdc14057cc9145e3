package com.teltelix.adbserverlibs.utils;

import android.content.Context;

/**
 * Holds the Context that the handlers and SystemInfoUtils read. The library's caller sets it with
 * AppContextHolder.instance.setContext before it registers the routes.
 */
public class AppContextHolder {

    /**
     * The one shared holder. getContext returns null until setContext is called.
     */
    public static final AppContextHolder instance = new AppContextHolder();

    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A static shortcut to instance.getContext for callers that want a static getter.
     */
    public static class ContextProvider {
        public static Context getContext() {
            return instance.getContext();
        }
    }
}
