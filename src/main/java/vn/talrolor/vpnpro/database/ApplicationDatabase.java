/*
 * Creates and opens the one-table SQLite database of app shortcuts; SQLiteOpenHelper runs onCreate
 * on first open to build the table, keyed by an autoincrement id.
 */
package vn.talrolor.vpnpro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the app shortcuts of the main screen's grid.
 */
public class ApplicationDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "applications.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases made with the older number.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_APPLICATION = "application";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_COUNTRY_SHORT = "country_short";
    public static final String COLUMN_COUNTRY_LONG = "country_long";

    public ApplicationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids of deleted rows from being reused, so a stored id can't later
        // point to another shortcut; only package_name is required.
        db.execSQL("CREATE TABLE " + TABLE_APPLICATION + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_PACKAGE_NAME + " TEXT NOT NULL, "
                + COLUMN_COUNTRY_SHORT + " TEXT, "
                + COLUMN_COUNTRY_LONG + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
