package com.mivorio.dev233649.app217592;

import android.content.Context;

/**
 * Per-screen setup hook run at the start of a screen; nothing needs setting up here.
 */
public class AppSetup {

    /**
     * Does nothing for any context, null included.
     */
    public static void init(Context context) {
    }
}
