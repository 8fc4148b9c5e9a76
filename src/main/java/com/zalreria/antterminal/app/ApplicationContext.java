package com.zalreria.antterminal.app;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for the classes that have none (database, reader screens).
 */
public class ApplicationContext extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
