package com.mivorio.dev233649.app217592;

import android.content.Context;

/**
 * The app's application class: keeps the application context for code that has none at hand.
 */
public class MivorioApplication extends AirBopApplication {

    private static Context appContext;

    @Override
    public void onCreate() {
        // Set before super.onCreate so that code run from the superclass's onCreate can already
        // read it.
        appContext = getApplicationContext();
        super.onCreate();
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return appContext;
    }
}
