/*
 * Stand-in for the phone's address book (authority "com.android.contacts"): a phone lookup
 * answers with the display_name of each entry of stubs/contacts.txt ("number,name" a line)
 * whose number is the same phone number.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AddressBook extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String number = uri.getLastPathSegment();
        // Projection, selection and sort order are ignored, and the cursor always has only
        // display_name, whereas Android's contacts provider returns the columns asked for.
        MatrixCursor names = new MatrixCursor(new String[] {PhoneLookup.DISPLAY_NAME});
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/contacts.txt"))) {
                String[] entry = line.split(",", 2);
                if (entry.length == 2 && PhoneNumberUtils.compare(entry[0], number)) {
                    names.addRow(new Object[] {entry[1]});
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
