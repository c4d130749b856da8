/*
 * Maps shortcut rows to ApplicationObject and back, with one static call for each of list, fetch
 * by id, insert, update and delete. Every call reaches the database through the application's
 * helper, so callers need only a Context. Rows are matched on the id column through a bound
 * argument.
 */
package vn.talrolor.vpnpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.blinkt.openvpn.core.VPNApplication;

import java.util.ArrayList;

/**
 * Reads and writes app shortcuts in the database that VPNApplication holds.
 */
public class ApplicationHelper {
    /**
     * The ? is bound to the id as a string, so ids are never pasted into SQL.
     */
    private static final String WHERE_ID = ApplicationDatabase.COLUMN_ID + " = ?";

    private static SQLiteDatabase getDatabase(Context context) {
        // The cast throws unless the application object is a VPNApplication; the writable database
        // serves reads too.
        return ((VPNApplication) context.getApplicationContext()).getDatabase().getWritableDatabase();
    }

    public static ArrayList<ApplicationObject> getListApp(Context context) {
        ArrayList<ApplicationObject> list = new ArrayList<>();
        // Ordered by id, which with autoincrement is insertion order, so the newest shortcut comes
        // last.
        Cursor cursor = getDatabase(context).query(ApplicationDatabase.TABLE_APPLICATION, null,
                null, null, null, null, ApplicationDatabase.COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return list;
    }

    /**
     * Returns null when no shortcut has this id.
     */
    public static ApplicationObject getApp(Context context, long id) {
        Cursor cursor = getDatabase(context).query(ApplicationDatabase.TABLE_APPLICATION, null,
                WHERE_ID, new String[]{String.valueOf(id)}, null, null, null);
        try {
            // Ids are unique, so at most one row can match.
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the id of the new row.
     */
    public static long insertApp(Context context, String packageName, String countryShort, String countryLong) {
        ContentValues values = new ContentValues();
        values.put(ApplicationDatabase.COLUMN_PACKAGE_NAME, packageName);
        values.put(ApplicationDatabase.COLUMN_COUNTRY_SHORT, countryShort);
        values.put(ApplicationDatabase.COLUMN_COUNTRY_LONG, countryLong);
        return getDatabase(context).insert(ApplicationDatabase.TABLE_APPLICATION, null, values);
    }

    public static void updateApp(Context context, ApplicationObject app) {
        ContentValues values = new ContentValues();
        // Only the server fields change; the package name and id stay as stored.
        values.put(ApplicationDatabase.COLUMN_COUNTRY_SHORT, app.getCountryShort());
        values.put(ApplicationDatabase.COLUMN_COUNTRY_LONG, app.getCountryLong());
        // An unknown id updates nothing and raises no error.
        getDatabase(context).update(ApplicationDatabase.TABLE_APPLICATION, values,
                WHERE_ID, new String[]{String.valueOf(app.getId())});
    }

    public static void removeApp(Context context, long id) {
        // Deleting an id that isn't there changes nothing.
        getDatabase(context).delete(ApplicationDatabase.TABLE_APPLICATION,
                WHERE_ID, new String[]{String.valueOf(id)});
    }

    private static ApplicationObject read(Cursor cursor) {
        // getColumnIndexOrThrow throws on a missing column instead of returning -1.
        return new ApplicationObject(
                cursor.getLong(cursor.getColumnIndexOrThrow(ApplicationDatabase.COLUMN_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(ApplicationDatabase.COLUMN_PACKAGE_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(ApplicationDatabase.COLUMN_COUNTRY_SHORT)),
                cursor.getString(cursor.getColumnIndexOrThrow(ApplicationDatabase.COLUMN_COUNTRY_LONG)));
    }
}
