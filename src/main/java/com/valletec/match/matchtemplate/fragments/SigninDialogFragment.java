/*
 * Shows a sign-in dialog that collects an email and password, sends them with an optional
 * conference id to AuthenticationTask, and reacts to the listener callbacks that come back. Each
 * getInstance call builds a new dialog, stores it in a shared static field and attaches the
 * Observable that receives the outcome through notifyObservers: 1 once conferences load, null on
 * cancel. onCreateView wires the inputs, buttons and logo, and the submit handler signs out any
 * current user before calling signOn. While resumed, a broadcast receiver reloads the conference
 * logo when its download completes; cancel and dismiss both run cleanUp, which resets the form and
 * removes every observer from the Observable.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.AuthenticationListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.tasks.AuthenticationTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;

public class SigninDialogFragment extends DialogFragment {

    private static final String TAG = "SignInDialogFragment";
    private static final String TAG_EXCEPTION = "SignInDialogFragmentException";
    /**
     * Holds the most recently built dialog; each getInstance call replaces it with a new object.
     */
    private static SigninDialogFragment instance;
    private MatchApplication app;

    private View signinView;
    private ImageView logo;
    private EditText email;
    private EditText password;
    private Button submitButton;
    private Button forgotPassword;
    private Button registerButton;
    private ProgressBar progressBar;
    private ImageButton closeButton;

    private Observable observable;

    /**
     * Zero means no conference; a positive id enables the conference-specific event reset,
     * registration link, logo and error message.
     */
    private Integer conferenceId = 0;

    private FavoritesDataHelper favoritesDataHelper;

    public SigninDialogFragment() {
        // Retaining the instance keeps observable and conferenceId, which are set only through
        // getInstance and not an arguments bundle, across activity recreation.
        this.setRetainInstance(true);
    }

    public static SigninDialogFragment getInstance(Observable observable) {
        instance = new SigninDialogFragment();
        instance.observable = observable;
        return instance;
    }

    /**
     * Builds through the one-argument overload, then sets the conference; for example
     * getInstance(obs, 12) yields a dialog that signs in for conference 12 and looks up its
     * registration URL and logo.
     */
    public static SigninDialogFragment getInstance(Observable observable, Integer conferenceId) {
        instance = getInstance(observable);
        if (instance != null) {
            instance.conferenceId = conferenceId;
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because the dialog and its window exist by this
        // callback.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogShrinkAnimation;
        // favoritesDataHelper is first set here, so onSubscriptionsEmpty depends on this callback
        // having run.
        favoritesDataHelper = FavoritesDataHelper.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = MatchApplication.getInstance();
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        signinView = inflater.inflate(R.layout.signin, container, false);
        ((MainActivity) getActivity()).showKeyboard();

        logo = (ImageView) signinView.findViewById(R.id.logo);
        email = (EditText) signinView.findViewById(R.id.signin_email);
        password = (EditText) signinView.findViewById(R.id.signin_password);
        submitButton = (Button) signinView.findViewById(R.id.signin_button);
        forgotPassword = (Button) signinView.findViewById(R.id.forgot_password_button);
        registerButton = (Button) signinView.findViewById(R.id.register_button);
        progressBar = (ProgressBar) signinView.findViewById(R.id.signin_progress_bar);
        closeButton = (ImageButton) signinView.findViewById(R.id.close_button);

        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        email.setText("");
        password.setText("");
        // Starts disabled; the text watcher below is the only thing in onCreateView that enables
        // it.
        submitButton.setEnabled(false);

        final TextWatcher txwatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is attached to both fields but only the email length decides: "a@b."
                // (4 characters) enables submit, "a@b" (3) disables it, and the password may still
                // be empty.
                String emailInputText = email.getText().toString();
                Log.d(TAG, emailInputText);
                if (emailInputText.length() > 3) {
                    submitButton.setEnabled(true);
                } else if (emailInputText.length() <= 3) {
                    submitButton.setEnabled(false); // disable the button

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        final View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks on a disabled button are ignored, so a sign-in already in progress is not
                // sent twice.
                if (v.isEnabled()) {
                    // Locks the form and shows progress until a listener callback either restores
                    // it through showErrorMessage or dismisses the dialog.
                    submitButton.setText(R.string.signing_please_wait);
                    submitButton.setEnabled(false);
                    email.setEnabled(false);
                    password.setEnabled(false);
                    forgotPassword.setEnabled(true);
                    progressBar.setVisibility(View.VISIBLE);

                    // An existing session is ended first; with a conference id the current event
                    // is switched to it so the drawer refresh reflects that conference.
                    if (app.isSignedIn()) {

                        app.signOut();

                        if (conferenceId > 0) {
                            app.setCurrentEventId(conferenceId);
                        }
                        // reload drawer
                        ((MainActivity) getActivity()).getNavigationDrawerFragment().refresh();

                    }

                    // Runs whether or not a sign-out happened above.
                    signOn();

                }
            }
        };

        email.addTextChangedListener(txwatcher);
        password.addTextChangedListener(txwatcher);

        submitButton.setOnClickListener(onClickListener);

        // Close button
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Forgot Password button
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the forgot-password address from string resources in whatever activity
                // handles ACTION_VIEW.
                String url = getString(R.string.forgot_password_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // Hidden by default; shown only for a loaded conference whose registration URL passes
        // URLUtil.isValidUrl.
        registerButton.setVisibility(View.GONE);
        Conference c = null;
        if (conferenceId > 0) {

            // get conference
            ConferencesDataHelper conferencesDataHelper = ConferencesDataHelper.getInstance(getContext());
            c = conferencesDataHelper.getConference(conferenceId);

        }
        if (c != null && c.registrationUrl != null) {
            if (URLUtil.isValidUrl(c.registrationUrl)) {
                registerButton.setVisibility(View.VISIBLE);

                // A final copy is needed so the anonymous click listener can capture the
                // conference.
                final Conference conference = c;
                registerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(conference.registrationUrl));
                        startActivity(browserIntent);
                    }
                });
            }
        }

        // get logo
        if (app.getAppType() == AppType.BRANDED && conferenceId > 0) {
            // Logo order for a branded app with a conference: the locally stored file named by the
            // conference id, else the conference's remote logo URL; if neither exists the layout's
            // logo stays and imagesSyncReceiver may load the file later.
            File file = Utils.getImageFile(String.valueOf(conferenceId), getContext().getString(R.string.conferences_dir_name), getContext());
            if (file != null) {
                Picasso.with(getContext()).load(file).into(logo);
            } else {
                if (c != null && c.logo != null && c.logo.url != null) {
                    Picasso.with(getContext()).load(c.logo.url).into(logo);
                }
            }
        } else if (app.getAppType() == AppType.BRANDED && conferenceId == 0) {
            // branded sign in without a conference keeps the layout's logo
        } else if (app.getAppType() == AppType.FREEMIUM) {
            logo.setImageResource(R.drawable.presdomatch_logo);
            // reset height/width
            int widthInDp = (int) (getResources().getDimension(R.dimen.presdomatch_logo_medium_width) / getResources().getDisplayMetrics().density);
            logo.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, getResources().getDisplayMetrics());
            logo.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        return signinView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the logo download of the conferences directory. It is unregistered in
        // onPause and in cleanUp.
        getActivity().registerReceiver(imagesSyncReceiver, new IntentFilter("com.valletec.match.tasks.DownloadImageTask" + getString(R.string.conferences_dir_name)));

    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.hideSoftKeyboard(getActivity());
        // cleanUp may already have unregistered the receiver, and unregistering one that is not
        // registered throws IllegalArgumentException, which is only logged.
        try {
            getActivity().unregisterReceiver(imagesSyncReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG_EXCEPTION, e);
        }
    }

    /**
     * Sends the sign in request with the entered credentials for the current conference.
     */

    protected void signOn() {
        // Sign In
        AuthenticationTask task = AuthenticationTask.getInstance(getActivity());
        // Sends the raw field text and conferenceId, which is 0 when no conference was given;
        // results arrive on authenticationListener.
        task.authenticate(email.getText().toString(), password.getText().toString(), conferenceId, authenticationListener);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.setCancelable(true);
        Log.d(TAG, "Canceled");
        // Observers hear null before cleanUp removes them all; this order is required for the
        // notification to reach anyone.
        if (observable != null) {
            observable.notifyObservers(null);
        }
        // A cancelled dialog is also dismissed, so cleanUp can run twice and each of its steps
        // must tolerate repeating.
        cleanUp();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.setCancelable(true);
        Log.d(TAG, "Dismissed");
        cleanUp();
    }

    private void cleanUp() {
        clearTextFields();
        submitButton.setEnabled(false);
        // Resetting to 0 means a retained instance reused later starts with no conference.
        conferenceId = 0;

        // removes all observers. Use cautiously!
        if (observable != null) {
            // The Observable is shared with its creator, so observers registered elsewhere are
            // removed too; any notification must be sent before this point.
            observable.deleteObservers();
        }
        Utils.unregisterReceiver(imagesSyncReceiver);
    }

    /**
     * Restores the form to its editable state and shows the message; the toast is skipped when the
     * fragment is no longer attached.
     */
    private void showErrorMessage(String errorMessage) {
        Log.e(TAG, "showErrorMessage");
        progressBar.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(true);
        submitButton.setText(R.string.signin_button);
        email.setEnabled(true);
        password.setEnabled(true);
        forgotPassword.setEnabled(true);
        setCancelable(true);
        if (getActivity() != null) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void clearTextFields() {
        email.setText("");
        password.setText("");
    }

    /**
     * Only onConferencesFetchSuccess completes a sign-in; the other success callbacks only log,
     * and each error callback maps to a message string.
     */
    private AuthenticationListener authenticationListener = new AuthenticationListener() {
        @Override
        public void onSignInSuccess(int userId) {
            Log.d(TAG, "AuthenticationListener | onSignInSuccess - " + userId);
        }

        @Override
        public void onRegistrationsFetchSuccess(ArrayList conferenceIds) {
            Log.d(TAG, "AuthenticationListener | onRegistrationsFetchSuccess: " + conferenceIds);
        }

        @Override
        public void onSubscriptionsAvailable(ArrayList conferenceIds) {
            Log.d(TAG, "AuthenticationListener | onSubscriptionsAvailable: " + conferenceIds);

        }
        @Override
        public void onConferencesFetchSuccess() {
            Log.d(TAG, "AuthenticationListener | onConferencesFetchSuccess");
            progressBar.setVisibility(View.GONE);
            submitButton.setText(R.string.signin_button);

            // Refresh the nav drawer to show correct nav items
            if (getActivity() != null) {
                ((MainActivity) getActivity()).getNavigationDrawerFragment().refresh();
            }

            // Notifies before clearing and dismissing, because dismissal runs cleanUp, which
            // deletes the observers.
            if (observable != null) {
                observable.notifyObservers(1);
            }
            clearTextFields();
            dismissAllowingStateLoss();
        }

        @Override
        public void onSignInError(String error) {
            Log.d(TAG, "AuthenticationListener | onSignInError: " + error);
            // getString and showErrorMessage need an attached fragment, so a detached dialog just
            // stops here.
            if (getActivity() == null) {
                return;
            }
            showErrorMessage(getString(R.string.signin_authentication_error));
        }

        @Override
        public void onRegistrationsFetchError(String error) {
            Log.d(TAG, "AuthenticationListener | onRegistrationsFetchError: " + error);

            // The sign-out happens even when the fragment is detached, since it precedes the
            // attachment check.
            app.signOut();
            if (getActivity() == null) {
                return;
            }
            // The message depends on the conference: with id 12 the user sees the registration
            // verification error, with 0 the generic sign-in error.
            if (conferenceId > 0) {
                showErrorMessage(getString(R.string.signin_registration_verification_error));
            } else {
                showErrorMessage(getString(R.string.signin_error));
            }
        }

        @Override
        public void onSubscriptionsEmpty(String error) {
            Log.d(TAG, "AuthenticationListener | onSubscriptionsEmpty: " + error);

            // Signs out only when all three hold: a conference was given, the app is branded and
            // the favorites count is exactly 1.
            if (conferenceId > 0 && app.getAppType() == AppType.BRANDED && favoritesDataHelper.getCount() == 1) {
                app.signOut();
            }

            // Refresh the nav drawer to show correct nav items
            if (getActivity() != null) {
                ((MainActivity) getActivity()).getNavigationDrawerFragment().refresh();
            }
            // The drawer refresh above runs regardless; only the error message needs the
            // attachment check.
            if (getActivity() == null) {
                return;
            }
            showErrorMessage(getString(R.string.signin_not_registered_error));

        }

        @Override
        public void onConferencesFetchError(String error) {
            Log.d(TAG, "AuthenticationListener | onConferencesFetchError: " + error);
            if (getActivity() == null) {
                return;
            }
            showErrorMessage(getString(R.string.signin_error));
        }
    };

    private BroadcastReceiver imagesSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getInt returns a primitive, so imageId is never null here and a missing
                // "image_id" key arrives as 0.
                Integer imageId = bundle.getInt("image_id");
                Log.d(TAG, "imagesSyncReceiver for " + imageId);
                if (imageId != null && imageId.equals(conferenceId)) {
                    if (imageId.equals(conferenceId)) {
                        // Loads the file that was just downloaded; if it still cannot be found the
                        // current logo is left as is.
                        File file = Utils.getImageFile(String.valueOf(conferenceId), getContext().getString(R.string.conferences_dir_name), getContext());
                        if (file != null) {
                            // load downloaded logo
                            Picasso.with(getContext()).load(file).into(logo);
                        }
                    }
                }
            }
        }
    };
}
