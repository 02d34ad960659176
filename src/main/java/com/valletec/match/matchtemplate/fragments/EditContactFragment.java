/*
 * Shows a dialog where the user edits a business card's name, company, title, email, calling code,
 * phone and extension, then saves it. getInstance hands out one shared fragment holding the card
 * to edit. onCreateView inflates the form and wires the watchers and buttons; onActivityCreated,
 * which Android runs after it, fills the fields from the card, taking country and phone from the
 * device when the card has none. Watchers reformat the phone as it is typed and re-run validate,
 * which turns the save button on or off. Saving parses the phone against the region mapped from
 * the calling code, checks phone and email, and can ask for confirmation. It then stores the card
 * through BusinessCardsDataHelper and notifies the Listener.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.CountryPhoneCode;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Edits whatever card getInstance last assigned; the view fields below are set in onCreateView and
 * read by every later step, so nothing touches them before the view exists.
 */
public class EditContactFragment extends DialogFragment {
    private static final String TAG = "EditContactFragment";
    private static final String TAG_EXCEPTION = "EditContactFragmentException";
    private static final int REQUEST_CODE_READ_SMS = 1;
    /**
     * Shared by every getInstance call, so one fragment object and its listener are reused across
     * openings of the dialog.
     */
    private static EditContactFragment instance;
    private MatchApplication app = MatchApplication.getInstance();
    private ImageButton closeButton;
    private Button saveButton;
    private View rootView;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText companyNameEditText;
    private EditText titleEditText;
    private EditText emailEditText;
    private EditText countryCodeEditText;
    private EditText phoneEditText;
    private EditText phoneExtensionEditText;
    private AsYouTypeFormatter asYouTypeFormatter;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * True while the phone watcher is rewriting the phone field itself, so the nested
     * afterTextChanged call does nothing.
     */
    private boolean isPhoneTextBeingChanged;
    private PhoneNumberFormattingTextWatcher phoneNumberFormattingTextWatcher;
    /**
     * Holds views passed to setValidationError until removeValidationError takes them out again.
     */
    private ArrayList<TextView> validationErrorTextViews;
    private BusinessCard businessCard;
    private BusinessCardsDataHelper businessCardsDataHelper;
    private Listener listener;
    private VirtualUserDataHelper virtualUserDataHelper;

    /**
     * Always returns the same fragment and replaces its card, so a second call before the first
     * dialog closes retargets that dialog. A null card is accepted, and onActivityCreated then
     * dismisses the dialog.
     */
    public static synchronized EditContactFragment getInstance(BusinessCard businessCard) {
        if(instance == null) {
            instance = new EditContactFragment();
        }

        instance.businessCard = businessCard;

        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a card there is nothing to edit, and every step below dereferences it, so the
        // dialog closes right away.
        if(businessCard == null) {
            dismissAllowingStateLoss();
            return;
        }

        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogShrinkAnimation;
        businessCardsDataHelper = BusinessCardsDataHelper.getInstance(getContext());
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        validationErrorTextViews = new ArrayList<>();

        // The country must be filled before the phone default below, because
        // getDevicePhoneNumberString returns null when it has no country to parse against.
        if(businessCard.getCountryCode() == null) {
            businessCard.setCountryCode(getCountryFromDevice());
        }

        if(businessCard.getPhoneNumber() == null) {
            businessCard.setPhoneNumber(getDevicePhoneNumberString(businessCard.getCountryCode()));
        }

        if(businessCard.getFirstName() != null) {
            firstNameEditText.setText(businessCard.getFirstName());
        }

        if(businessCard.getLastName() != null) {
            lastNameEditText.setText(businessCard.getLastName());
        }

        if(businessCard.getCompanyName() != null) {
            companyNameEditText.setText(businessCard.getCompanyName());
        }

        if(businessCard.getTitle() != null) {
            titleEditText.setText(businessCard.getTitle());
        }

        if(businessCard.getEmail() != null) {
            emailEditText.setText(businessCard.getEmail());
        }

        // The looked-up calling code is shown with a plus sign, e.g. a lookup result of "44" shows
        // "+44". A failed lookup leaves the field empty. Setting this text already fires the
        // calling-code watcher added in onCreateView.
        if(businessCard.getCountryCode() != null) {
            String countryPhoneCode = getCountryPhoneCode(businessCard.getCountryCode());
            countryCodeEditText.setText(countryPhoneCode == null ? "" : ("+" + countryPhoneCode));
        }
        // Sets the formatter from the card's own country before the phone text goes in, so the
        // phone watcher formats that text for this region.
        assignPhoneNumberFormatting(businessCard.getCountryCode());

        // This setText fires the phone watcher, so the stored digits appear already formatted.
        if(businessCard.getPhoneNumber() != null) {
            phoneEditText.setText(businessCard.getPhoneNumber());
        }

        if(businessCard.getPhoneExtension() != null) {
            phoneExtensionEditText.setText(businessCard.getPhoneExtension());
        }

        ArrayList<TextView> textViewsToValidate = new ArrayList<>();
        textViewsToValidate.add(firstNameEditText);
        textViewsToValidate.add(lastNameEditText);
        textViewsToValidate.add(emailEditText);
        textViewsToValidate.add(countryCodeEditText);
        textViewsToValidate.add(phoneEditText);

        // Sets the save button's starting state; validate reads all the fields whatever view it is
        // given, so every pass gives the same result.
        for(TextView textView : textViewsToValidate) {
            validate(textView);
        }

        // Added after the fields are filled, so only later edits re-validate through these
        // watchers.
        assignEmptyTextValidator(textViewsToValidate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_contact_info_layout, container, false);

        closeButton = (ImageButton)rootView.findViewById(R.id.close_button);
        saveButton = (Button)rootView.findViewById(R.id.save_button);
        firstNameEditText = (EditText) rootView.findViewById(R.id.first_name);
        lastNameEditText = (EditText) rootView.findViewById(R.id.last_name);
        companyNameEditText = (EditText) rootView.findViewById(R.id.company_name);
        titleEditText = (EditText) rootView.findViewById(R.id.title);
        emailEditText = (EditText) rootView.findViewById(R.id.email);
        countryCodeEditText = (EditText) rootView.findViewById(R.id.country_code);
        phoneEditText = (EditText) rootView.findViewById(R.id.phone);
        phoneExtensionEditText = (EditText) rootView.findViewById(R.id.phone_extension);

        // When the calling code changes, maps it to a region, swaps in a formatter for that region
        // and reformats the current phone text. If parsing fails, the stack trace is printed and
        // the phone text is left as it was.
        countryCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String countryPhoneCode = countryCodeEditText.getText().toString();
                String countryCode = CountryPhoneCode.getCountryCode(getContext(), countryPhoneCode);
                assignPhoneNumberFormatting(countryCode);
                String phoneNumberFromTextField = phoneEditText.getText().toString();
                try {
                    Phonenumber.PhoneNumber phoneNumberObj = phoneNumberUtil.parse(phoneNumberFromTextField, countryCode);
                    String formattedPhoneNumber = phoneNumberUtil.formatInOriginalFormat(phoneNumberObj, countryCode);
                    // Writing the phone field fires the phone watcher, which reformats the text
                    // again with the formatter just assigned.
                    phoneEditText.setText(formattedPhoneNumber);
                } catch(NumberParseException e) {
                    e.printStackTrace();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        phoneEditText.addTextChangedListener(new TextWatcher() {

            int newPosition = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Guard against re-entry caused by our own setText below
                if (!isPhoneTextBeingChanged) {
                    // Raised before the setText below, because that call runs afterTextChanged
                    // again at once; the inner call sees the flag and skips.
                    isPhoneTextBeingChanged = true;

                    if (s.length() > 0) {
                        // Keeps only digits and dots, e.g. "(555) 123-4567" becomes "5551234567".
                        // Text with neither, such as "-", becomes empty, so the field is cleared
                        // below.
                        String unformattedPhoneNumber = s.toString().replaceAll("[^\\d.]", "");
                        String formattedPhoneNumber = "";

                        for (int i = 0; i < unformattedPhoneNumber.length(); i++) {
                            // The formatter returns everything formatted so far, so the value from
                            // the last digit is the full result.
                            formattedPhoneNumber = asYouTypeFormatter.inputDigit(unformattedPhoneNumber.charAt(i));
                        }

                        phoneEditText.setText(formattedPhoneNumber);
                        // setText moves the cursor back to the start, so it is put after the last
                        // character.
                        phoneEditText.setSelection(phoneEditText.getText().length());
                        // The formatter keeps the digits fed to it, so it is reset before the next
                        // edit feeds the whole number again.
                        asYouTypeFormatter.clear();
                    }

                    isPhoneTextBeingChanged = false;
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then tells the listener, which gets no card on close.
                dismissAllowingStateLoss();

                if(listener != null) {
                    listener.onClose();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(businessCard == null) {
                    Log.e(TAG_EXCEPTION, "Business card is null");
                } else {
                    String firstName = getString(firstNameEditText);
                    String lastName = getString(lastNameEditText);
                    String companyName = getString(companyNameEditText);
                    String title = getString(titleEditText);
                    String email = getString(emailEditText);
                    String countryPhoneCode = getString(countryCodeEditText);
                    // A calling code that maps to no region becomes "", and that "" is also what
                    // gets stored as the card's country code below.
                    String countryCode = CountryPhoneCode.getCountryCode(getContext(), countryPhoneCode);

                    if(countryCode == null) {
                        countryCode = "";
                    }

                    Phonenumber.PhoneNumber phoneNumber = null;
                    String phoneExtension = getString(phoneExtensionEditText);

                    boolean isInvalidEmail = false;
                    boolean isInvalidPhoneNumber = false;
                    String invalidMessage = getString(R.string.invalid_details);
                    String invalidFields = "";

                    // The card's phone is changed here, before any check: on success it holds the
                    // national significant number (e.g. "(555) 123-4567" with region "US" gives
                    // "5551234567"), and on failure "". This happens even if the save then stops.
                    try {
                        String phoneNumberString = getString(phoneEditText);
                        phoneNumber = phoneNumberUtil.parse(phoneNumberString, countryCode);
                        businessCard.setPhoneNumber(phoneNumberUtil.getNationalSignificantNumber(phoneNumber));
                    } catch(NumberParseException e) {
                        Log.e(TAG_EXCEPTION, "Unable to parse phone number");
                        businessCard.setPhoneNumber("");
                        e.printStackTrace();
                    } catch(Exception e) {
                        Log.e(TAG_EXCEPTION, "Unable to parse phone number");
                        businessCard.setPhoneNumber("");
                        e.printStackTrace();
                    }

                    // Needs both names plus an email or a phone that parsed. Phone text that fails
                    // to parse with no email is only logged, and the user gets no message.
                    if(firstName.isEmpty() || lastName.isEmpty() || (email.isEmpty() && phoneNumber == null)) {
                        Log.e(TAG_EXCEPTION, "Business essential details not filled out");
                    } else {
                        // A phone that parses but fails the region's rules is reported. Both
                        // failures build one list, e.g. "phone number, email", for the message
                        // below.
                        if(phoneNumber != null && !phoneNumberUtil.isValidNumber(phoneNumber)) {
                            isInvalidPhoneNumber = true;
                            invalidFields = getString(R.string.phone_number).toLowerCase();
                        }

                        if(!email.isEmpty() && !Utils.isEmailValid(email)) {
                            isInvalidEmail = true;

                            if(invalidFields.length() > 0) {
                                invalidFields += ", ";
                            }

                            invalidFields += getString(R.string.email).toLowerCase();
                        }

                        if(isInvalidPhoneNumber || isInvalidEmail) {
                            // The list is put into the invalid-details string as its format
                            // argument, and the card fields other than the phone stay as they
                            // were.
                            invalidMessage = String.format(invalidMessage, invalidFields);
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                            alertBuilder.setMessage(invalidMessage);
                            alertBuilder.setCancelable(true);
                            alertBuilder.setNeutralButton(
                                getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });

                            alertBuilder.create().show();
                        } else {
                            // Reached only when every check passes. These changes live in memory
                            // until saveBusinessCard stores them.
                            businessCard.setFirstName(firstName);
                            businessCard.setLastName(lastName);
                            businessCard.setCompanyName(companyName);
                            businessCard.setTitle(title);
                            businessCard.setEmail(email);
                            businessCard.setCountryCode(countryCode);
                            businessCard.setPhoneExtension(phoneExtension);
                            businessCard.setViewedAt(new Date());

                            // With phone or email missing, the user confirms first. Proceed saves
                            // and closes. Continue editing closes only the alert, and the card
                            // keeps the values already set above.
                            if(phoneNumber == null || email.isEmpty()) {
                                AlertDialog.Builder incompleteDetailsAlertBuilder = new AlertDialog.Builder(getActivity());
                                incompleteDetailsAlertBuilder.setMessage(getString(R.string.phone_number_or_email_missing));
                                incompleteDetailsAlertBuilder.setCancelable(true);
                                incompleteDetailsAlertBuilder.setPositiveButton(
                                    R.string.proceed,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveBusinessCard();
                                            dismissAllowingStateLoss();
                                        }
                                    });

                                incompleteDetailsAlertBuilder.setNeutralButton(
                                    R.string.continue_editing,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });

                                incompleteDetailsAlertBuilder.create().show();
                            } else {
                                saveBusinessCard();
                                dismissAllowingStateLoss();
                            }
                        }
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Stores the card through the data helper, then hands the same card to the listener. Callers
     * dismiss the dialog after this returns.
     */
    private void saveBusinessCard() {
        businessCardsDataHelper.saveSignedInUserBusinessCard(businessCard, true);

        if(listener != null) {
            listener.onSave(businessCard);
        }
    }

    private String getString(TextView textView) {
        return textView.getText().toString();
    }

    /**
     * Each view gets its own watcher that re-runs validate after every change.
     */
    private void assignEmptyTextValidator(ArrayList<TextView> textViews) {
        for(TextView textView : textViews) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    validate(textView);
                }
            });
        }
    }

    /**
     * The save button is disabled when the first or last name is empty, when phone
     * and email are both empty, or when a phone is entered but the calling code maps to no region.
     * The name checks apply whichever view is passed in.
     */
    private void validate(TextView textView) {
        // The checks run in order and the first failure disables the button. The calling code is
        // checked last and only when a phone is entered, so an email-only card saves whatever the
        // calling code says.
        if(firstNameEditText.getText().length() == 0) {
            Utils.disableView(saveButton);
        } else if(lastNameEditText.getText().length() == 0) {
            Utils.disableView(saveButton);
        } else if(phoneEditText.getText().length() == 0 && emailEditText.getText().length() == 0) {
            Utils.disableView(saveButton);
        } else {
            String countryCode = CountryPhoneCode.getCountryCode(getContext(), countryCodeEditText.getText().toString());

            if(phoneEditText.getText().length() > 0 && countryCode == null) {
                Utils.disableView(saveButton);
            } else {
                Utils.enableView(saveButton);
            }
        }
    }

    private void setValidationError(TextView textView, String errorMessage) {
        validationErrorTextViews.add(textView);
    }

    private void removeValidationError(TextView textView) {
        validationErrorTextViews.remove(textView);
    }

    /**
     * Replaces the formatter used by the phone watcher, so later typing is grouped by this
     * region's rules.
     */
    private void assignPhoneNumberFormatting(String countryCode) {
        asYouTypeFormatter = phoneNumberUtil.getAsYouTypeFormatter(countryCode);
    }

    /**
     * Uses the SIM's country first and the locale's country when the SIM gives none, uppercased,
     * e.g. "us" becomes "US". Returns null when neither has a value.
     */
    private String getCountryFromDevice() {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getSimCountryIso();

        if(country == null || country.length() == 0) {
            country = getContext().getResources().getConfiguration().locale.getCountry();
        }

        return (country == null || country.length() == 0) ? null : country.toUpperCase();
    }


    /**
     * An IllegalArgumentException from the lookup is swallowed and gives null, the same as a null
     * country, which leaves the calling-code field blank.
     */
    private String getCountryPhoneCode(String country) {
        String code = null;

        if(country != null) {
            try {
                code = CountryPhoneCode.get(getContext(), country);
            } catch(IllegalArgumentException e) {

            }
        }

        return code;
    }

    /**
     * Any exception from reading the line number is logged and treated as no number. A number that
     * parses comes back as its national number, e.g. "+15551234567" with region "US" gives
     * "5551234567". If parsing fails or the national number is 0, the raw line number is returned
     * unchanged.
     */
    private String getDevicePhoneNumberString(String countryCode) {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = null;
        long nationalNumber = 0;

        try {
            phoneNumber = telephonyManager.getLine1Number();
        } catch(Exception e) {
            Log.e(TAG_EXCEPTION, "Exception while trying to get device phone number");
            e.printStackTrace();
        }

        if(countryCode == null || phoneNumber == null || phoneNumber.length() == 0) {
            phoneNumber = null;
        } else {
            try {
                Phonenumber.PhoneNumber phoneNumberObj = phoneNumberUtil.parse(phoneNumber, countryCode);
                nationalNumber = phoneNumberObj.getNationalNumber();

                if(nationalNumber > 0) {
                    phoneNumber = String.valueOf(nationalNumber);
                }
            } catch(NumberParseException e) {
                Log.e(TAG_EXCEPTION, e.getStackTrace().toString());
            }
        }

        return phoneNumber;
    }

    /**
     * Returns null instead of throwing when the text can't be parsed for the region.
     */
    private Phonenumber.PhoneNumber getPhoneNumber(String phoneNumber, String countryCode) {
        Phonenumber.PhoneNumber phoneNumberObj = null;

        try {
            phoneNumberObj = phoneNumberUtil.parse(phoneNumber, countryCode);
        } catch(NumberParseException e) {
            Log.e(TAG_EXCEPTION, e.getStackTrace().toString());
        }

        return phoneNumberObj;
    }

    /**
     * onClose is called after the close button dismisses the dialog; onSave is called after the
     * card is stored.
     */
    public interface Listener {
        public void onClose();
        public void onSave(BusinessCard businessCard);
    }

    /**
     * The listener lives on the shared instance, so it stays in place for later getInstance calls
     * until it is replaced.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
