/*
 * Two callbacks, one for signing in and one for continuing.
 */
package com.valletec.match.matchtemplate.common;

public interface UnsignedAlertDialogListener {
    void onSignInClick();
    void onContinueClick();
}
