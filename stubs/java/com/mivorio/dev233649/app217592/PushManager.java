/*
 * Stand-in for the push client's PushManager; there is no push server to start a session with.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;

public class PushManager {

    private static PushManager instance;

    public static synchronized PushManager getInstance(String key) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public static void init(Context context) {
    }

    public void start(Context context) {
    }
}
