/*
 * Opens the system contact editor prefilled with a person's details so the user can add a new
 * contact or merge into an existing one. save builds an ACTION_INSERT_OR_EDIT intent, adds only
 * the fields that are not null, and attaches a photo from a file as PNG bytes. It starts the
 * intent from the context given to the latest getInstance call.
 */
package com.valletec.match.matchtemplate.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class DeviceContactsHelper {
    private static final String TAG = "DeviceContactsHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private Context context;

    private static DeviceContactsHelper instance;

    public static synchronized DeviceContactsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceContactsHelper();
        }
        // The context is replaced on every call, so save uses the one passed most recently.
        instance.context = context;
        return instance;
    }

    private DeviceContactsHelper() {
    }

    public void save(String displayName, String phoneNumber, String emailAddress, String job,
                     String company, String notes, File image) {
        Intent intentInsertEdit = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intentInsertEdit.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // Asks the contacts app to close once the contact is saved, so the user comes back to this
        // app.
        intentInsertEdit.putExtra("finishActivityOnSaveCompleted", true);

        if (displayName != null) {
            intentInsertEdit.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
        }
        if (phoneNumber != null) {
            intentInsertEdit.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            // The phone number and the email address are each marked as the primary entry of their
            // kind.
            intentInsertEdit.putExtra(ContactsContract.Intents.Insert.PHONE_ISPRIMARY, true);
        }
        if (emailAddress != null) {
            intentInsertEdit.putExtra(ContactsContract.Intents.Insert.EMAIL, emailAddress);
            intentInsertEdit.putExtra(ContactsContract.Intents.Insert.EMAIL_ISPRIMARY, true);
        }
        if (job != null) {
            intentInsertEdit.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, job);
        }
        if (company != null) {
            intentInsertEdit.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        }
        if (notes != null) {
            intentInsertEdit.putExtra(ContactsContract.Intents.Insert.NOTES, notes);
        }

        if (image != null && image.exists()) {
            // decodeFile returns null for a file it cannot decode; then no photo is attached and
            // the other fields are still sent.
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
                data.add(row);
                // The DATA extra takes a list of ContentValues rows, each with a MIMETYPE; here it
                // holds a single photo row.
                intentInsertEdit.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            }
        }
        context.startActivity(intentInsertEdit);
    }
}
