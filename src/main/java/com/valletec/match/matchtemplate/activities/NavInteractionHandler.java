package com.valletec.match.matchtemplate.activities;

import android.os.Handler;
import android.util.Log;

import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.RegistrationAlertDialogListener;
import com.valletec.match.matchtemplate.common.RegistrationAlertType;
import com.valletec.match.matchtemplate.models.NavMenuItem;
import com.valletec.match.matchtemplate.models.SignedInUser;

/**
 * Carries one drawer selection, together with the conference that was current at tap time, and
 * turns it into an auth check, a registration alert or a screen switch.
 */
class NavInteractionHandler {

    final BaseActivity activity;
    final NavMenuItem navMenuItem;
    final Integer conferenceId;

    NavInteractionHandler(BaseActivity activity, NavMenuItem navMenuItem, Integer conferenceId) {
        this.activity = activity;
        this.navMenuItem = navMenuItem;
        this.conferenceId = conferenceId;
    }

    /**
     * Decides which action a navigation drawer selection leads to and runs it after a short delay.
     */
    public void continueAction() {
        // The action is decided now, but it runs after the 300 ms delay below. A private item
        // needs a signed-in user registered to the conference. An unsigned user gets a sign-in,
        // and a signed-in user who is not registered gets the registration alert.
        final SignedInUser signedInUser = activity.app.isSignedIn() ? activity.app.getSignedInUser() : null;
        final RegistrationAlertDialogListener registrationAlertDialogListener = new RegistrationAlertDialogListener() {

            public void onSignInAsAnotherUserClick() {
                activity.observer.itemType = navMenuItem.getType();
                MatchApplication.getInstance().authCheck(activity.context, activity.observer, conferenceId);
            }

            // Continuing from the registration alert opens FEED instead of the private item.
            public void onContinueClick() {
                activity.displayView(NavMenuItemType.FEED);
            }

            public void onCancelClick() {
                Log.d("BaseActivity", "onCancelClick");
            }
        };

        String action;

        // if user tapped the SIGN IN button on the left Navigation Drawer
        // either sign user in directly
        // or do a signInCheck for the current event and take the user to the login screen
        if (navMenuItem.getType() == NavMenuItemType.SIGN_IN) {
            if (activity.app.getAppType() == AppType.FREEMIUM
                    || (activity.app.getAppType() == AppType.BRANDED
                    && activity.favoritesDataHelper.getCount() > 1)) {
                activity.observer.itemType = NavMenuItemType.HOME;
                action = "auth_check";
            } else {
                // In single-event setups observer.itemType is not set for SIGN_IN, so it keeps
                // whatever value was last assigned.
                action = "auth_check_with_conference";
            }
        } else {
            // if the resource is private and user is unsigned - launch the login screen
            // if the resource is private and user has not registered to this conference - ask him to sign in as another user
            // if the resource is private and user is signed - just open it
            // if the resource is public - open it
            if (!navMenuItem.getIsPublic()
                    && (signedInUser == null || !signedInUser.isRegisteredToEvent(conferenceId))) {
                if (signedInUser != null && !signedInUser.isRegisteredToEvent(conferenceId)) {
                    action = "reg_check";
                } else {
                    activity.observer.itemType = navMenuItem.getType();
                    action = "auth_check_with_conference";
                }
            } else {
                action = "display_view";
            }
        }

        // The drawer highlight goes back to the current screen until the delayed action changes
        // it.
        activity.refreshNavListSelection();
        final String actionFinalized = action;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (actionFinalized) {
                    case "auth_check":
                        MatchApplication.getInstance().authCheck(activity.context, activity.observer);
                        break;
                    case "auth_check_with_conference":
                        MatchApplication.getInstance().authCheck(activity.context, activity.observer, conferenceId);
                        break;
                    case "reg_check":
                        activity.app.registrationCheck(activity.context, RegistrationAlertType.ACCESS_PRIVATE_RESOURCE, registrationAlertDialogListener);
                        break;
                    case "display_view":
                        activity.displayView(navMenuItem.getType(), false);
                        break;
                    default:
                }
            }
        }, BaseActivity.DRAWERCLOSE_TO_ACTIVITY_LAUNCH_DELAY);

    }
}
