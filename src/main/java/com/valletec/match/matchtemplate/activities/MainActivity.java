package com.valletec.match.matchtemplate.activities;

import android.os.Bundle;

/**
 * The app's main screen. All behaviour is in BaseActivity; this class only keeps track of the
 * running instance.
 */
public class MainActivity extends BaseActivity {

    /**
     * The running instance, or null while none exists.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before BaseActivity starts the first screen, whose code may look it up.
        instance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
