/*
 * Holds a process-wide instance that Init creates (replacing any earlier one) and getInstance
 * returns. getInstance throws until Init has run. The context is accepted but not kept.
 */
package io.github.bratalor.cappuccinochat.utilities;

import android.content.Context;

public class SharedPreferencesUtilities {

    private static SharedPreferencesUtilities sharedPreferencesUtilities;

    private SharedPreferencesUtilities(Context context) {
    }

    public static SharedPreferencesUtilities getInstance() {
        if (sharedPreferencesUtilities == null) {
            throw new RuntimeException("SharedPreferencesUtilities must be initialized");
        }
        return sharedPreferencesUtilities;
    }

    public static void Init(Context context){
        sharedPreferencesUtilities = new SharedPreferencesUtilities(context);
    }

}
