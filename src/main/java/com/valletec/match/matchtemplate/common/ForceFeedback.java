/*
 * Keeps a static Vibrator field that the static trigger method checks.
 */
package com.valletec.match.matchtemplate.common;

import android.os.Vibrator;

public class ForceFeedback {

    private static Vibrator vibrator;

    public static void trigger() {
        if(vibrator == null) {
        }
    }
}
