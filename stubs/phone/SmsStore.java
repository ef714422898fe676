/*
 * Stand-in for the phone's SMS store (authority "sms"): SQLite in memory with the tables sms,
 * threads and canonical_addresses, as the servlets' own SQL reads them.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class SmsStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table sms (_id integer primary key autoincrement, thread_id integer,"
                + " address text, person text, date integer, body text, type integer, read integer default 0)");
        db.execSQL("create table threads (_id integer primary key autoincrement, recipient_ids text)");
        db.execSQL("create table canonical_addresses (_id integer primary key autoincrement, address text)");
        return true;
    }

    /** content://sms/ is every message, content://sms/inbox type 1, content://sms/sent type 2. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String folder = uri.getLastPathSegment();
        String where = "inbox".equals(folder) ? "type=1" : "sent".equals(folder) ? "type=2" : null;
        if (!TextUtils.isEmpty(selection)) {
            where = (where == null ? "" : where + " and ") + "(" + selection + ")";
        }
        // the servlets put SQL into each part, so each goes into the statement as given
        String sql = "select " + (projection == null ? "*" : TextUtils.join(",", projection)) + " from sms"
                + (where == null ? "" : " where " + where)
                + (TextUtils.isEmpty(sortOrder) ? "" : " order by " + sortOrder);
        return db.rawQuery(sql, args);
    }

    /** A message without thread_id goes into its address's thread. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("thread_id")) {
            // Addresses match only when their text is equal, so +8613800138000 and 13800138000 get
            // separate threads, where Android's provider compares phone numbers loosely.
            long recipient = idOf("canonical_addresses", "address", row.getAsString("address"));
            row.put("thread_id", idOf("threads", "recipient_ids", String.valueOf(recipient)));
        }
        return ContentUris.withAppendedId(Uri.parse("content://sms/"), db.insert("sms", null, row));
    }

    /** The _id of the row whose column holds the value, made when missing. */
    private long idOf(String table, String column, String value) {
        try (Cursor cursor = db.query(table, new String[] {"_id"}, column + "=?", new String[] {value},
                null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues row = new ContentValues();
        row.put(column, value);
        return db.insert(table, null, row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("sms", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("sms", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
