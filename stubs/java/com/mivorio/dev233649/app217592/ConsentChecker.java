/*
 * Stand-in for the consent look-up service, which tells the device's region. It answers, once and
 * on the main thread, with the country of the device's locale.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class ConsentChecker {

    public interface ConsentCallback {
        void onResult(String consent);
    }

    private final ConsentCallback callback;

    public ConsentChecker(Context context, ConsentCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(Locale.getDefault().getCountry());
            }
        });
    }
}
