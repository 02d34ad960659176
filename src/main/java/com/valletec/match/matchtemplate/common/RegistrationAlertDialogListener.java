/*
 * Callback with three handlers, one each for signing in as another user, cancelling and
 * continuing.
 */
package com.valletec.match.matchtemplate.common;

public interface RegistrationAlertDialogListener {
    void onSignInAsAnotherUserClick();
    void onCancelClick();
    void onContinueClick();
}
