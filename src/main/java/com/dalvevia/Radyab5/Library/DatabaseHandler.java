/*
 * Keeps one locally stored record of text columns in a single SQLite table. onCreate lays out 24
 * TEXT columns named by MyFunctions constants, and onUpgrade rebuilds that table. addUser inserts
 * a full row, updateUser rewrites a subset of columns, getUserDetails reads the first row back
 * into a map by column position, getRowCount counts rows and resetTables empties the table. Each
 * public method opens its own database handle and closes it before returning. The column order in
 * onCreate is a contract that the positional reads in getUserDetails depend on.
 */
package com.dalvevia.Radyab5.Library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 8;

    // Database Name
    private static final String DATABASE_NAME = "riserise_teltaxi";

    // Login table name
    private static final String TABLE_LOGIN = "LocalRanandeh";

    public DatabaseHandler(Context context) {
        // Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate when the file first opens
        // and onUpgrade when the stored version is lower; the null factory means default cursors
        // are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("Arman ----------> ", "onCreate");

        //Create Login table
        String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_LOGIN + "("
                + MyFunctions.KEY_INTERNALCODE + " TEXT,"
                + MyFunctions.KEY_AJANS_CODE + " TEXT,"
                + MyFunctions.KEY_RANANDEHCODE + " TEXT,"
                + MyFunctions.KEY_NAME + " TEXT,"
                + MyFunctions.KEY_FAMILY + " TEXT,"
                + MyFunctions.KEY_LASTLAT + " TEXT,"
                + MyFunctions.KEY_LASTLONG + " TEXT,"
                + MyFunctions.KEY_STATUS1 + " TEXT,"
                + MyFunctions.KEY_STATUS2 + " TEXT,"
                + MyFunctions.KEY_MOBILE + " TEXT,"
                + MyFunctions.KEY_BEDEHI + " TEXT,"
                + MyFunctions.KEY_IMEI + " TEXT,"
                + MyFunctions.KEY_EZAFI + " TEXT,"
                + MyFunctions.KEY_MOSAFER + " TEXT,"
                + MyFunctions.KEY_MASIR + " TEXT,"
                + MyFunctions.KEY_ALARM + " TEXT,"
                + MyFunctions.KEY_PRICE + " TEXT,"
                + MyFunctions.KEY_SHARJ + " TEXT,"
                + MyFunctions.KEY_IstgahNo + " TEXT,"
                + MyFunctions.KEY_IstgahNobat + " TEXT,"
                + MyFunctions.KEY_IstgahExtra + " TEXT,"
                + MyFunctions.KEY_TABADOL_STATUS + " TEXT,"
                + MyFunctions.KEY_TABADOL_ISTGAH_NAME + " TEXT,"
                + MyFunctions.KEY_EXTRA1 + " TEXT"
                + ")";

        // The table has no primary key or unique constraint, so each addUser call adds another
        // row, while getUserDetails only ever reads the first row the query returns.
        db.execSQL(CREATE_LOGIN_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        Log.d("Arman ----------> ", "onUpgrade");
        // The old and new version numbers are ignored: any version bump drops the table with its
        // data and recreates it empty, so the record has to be written again with addUser.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);

        // Create tables again
        onCreate(db);
    }

    /**
     * Adding user details in local database
     */
    public void addUser(String internalcode,
                        String ajanscode,
                        String ranandehcode,
                        String name, String family, String 		lastlat,
                        String lastlong,
                        String status1,
                        String status2,
                        String mobile,
                        String bedehi,
                        String imei,
                        String ezafi,
                        String mosafer,
                        String masir,
                        String alarm,
                        String price,
                        String sharj,
                        String istgah_no,
                        String istgah_nobat,
                        String istgah_extra,
                        String status_tabadol,
                        String istgah_name,
                        String extra1) {
        // A fresh writable handle is opened per call and closed after the insert, so this method
        // can be called on its own without the caller managing the connection.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Each key must equal a column name created in onCreate; an unknown key makes insert fail,
        // and SQLiteDatabase.insert reports that by returning -1 and logging rather than by
        // throwing.
        values.put(MyFunctions.KEY_INTERNALCODE, internalcode);
        values.put(MyFunctions.KEY_AJANS_CODE, ajanscode);
        values.put(MyFunctions.KEY_RANANDEHCODE, 	ranandehcode);
        values.put(MyFunctions.KEY_NAME, 			name);
        values.put(MyFunctions.KEY_FAMILY, 			family);
        values.put(MyFunctions.KEY_LASTLAT, 		lastlat);
        values.put(MyFunctions.KEY_LASTLONG, 		lastlong);
        values.put(MyFunctions.KEY_STATUS1, 		status1);
        values.put(MyFunctions.KEY_STATUS2, 		status2);
        values.put(MyFunctions.KEY_MOBILE, 			mobile);
        values.put(MyFunctions.KEY_BEDEHI, 			bedehi);
        values.put(MyFunctions.KEY_IMEI, 			imei);
        values.put(MyFunctions.KEY_EZAFI, 			ezafi);
        values.put(MyFunctions.KEY_MOSAFER, 		mosafer);
        values.put(MyFunctions.KEY_MASIR, 			masir);
        values.put(MyFunctions.KEY_ALARM, 			alarm);
        values.put(MyFunctions.KEY_PRICE, 			price);
        values.put(MyFunctions.KEY_SHARJ, 			sharj);
        values.put(MyFunctions.KEY_IstgahNo, 		istgah_no);
        values.put(MyFunctions.KEY_IstgahNobat, 	istgah_nobat);
        values.put(MyFunctions.KEY_IstgahExtra, 	istgah_extra);
        values.put(MyFunctions.KEY_IstgahNo, 		istgah_no);
        values.put(MyFunctions.KEY_IstgahNobat, 	istgah_nobat);
        values.put(MyFunctions.KEY_IstgahExtra, 	istgah_extra);
        values.put(MyFunctions.KEY_TABADOL_STATUS, status_tabadol);
        values.put(MyFunctions.KEY_TABADOL_ISTGAH_NAME, istgah_name);
        values.put(MyFunctions.KEY_EXTRA1, extra1);



        // Inserting Row
        db.insert(TABLE_LOGIN, null, values);
        // Once closed, the next call on this helper opens the database again through
        // getWritableDatabase or getReadableDatabase.
        db.close(); // Closing database connection
    }

    /**
     * Only 16 columns are written here; KEY_INTERNALCODE, KEY_AJANS_CODE, KEY_RANANDEHCODE,
     * KEY_NAME, KEY_FAMILY, KEY_MOBILE, KEY_IMEI and KEY_EZAFI keep the values set by addUser.
     */
    public void updateUser(String lastlat,
                           String lastlong,
                           String status1,
                           String status2,
                           String bedehi,
                           String mosafer,
                           String masir,
                           String alarm,
                           String price,
                           String sharj,
                           String istgah_no,
                           String istgah_nobat,
                           String istgah_extra,
                           String status_tabadol,
                           String istgah_name,
                           String extra1) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // A null argument is stored as SQL NULL, and getUserDetails later returns it as null in
        // the map.
        values.put(MyFunctions.KEY_LASTLAT, 		lastlat);
        values.put(MyFunctions.KEY_LASTLONG, 		lastlong);
        values.put(MyFunctions.KEY_STATUS1, 		status1);
        values.put(MyFunctions.KEY_STATUS2, 		status2);
        values.put(MyFunctions.KEY_BEDEHI, 			bedehi);
        values.put(MyFunctions.KEY_MOSAFER, 		mosafer);
        values.put(MyFunctions.KEY_MASIR, 			masir);
        values.put(MyFunctions.KEY_ALARM, 			alarm);
        values.put(MyFunctions.KEY_PRICE, 			price);
        values.put(MyFunctions.KEY_SHARJ, 			sharj);
        values.put(MyFunctions.KEY_IstgahNo, 		istgah_no);
        values.put(MyFunctions.KEY_IstgahNobat, 	istgah_nobat);
        values.put(MyFunctions.KEY_IstgahExtra, 	istgah_extra);
        values.put(MyFunctions.KEY_TABADOL_STATUS, status_tabadol);
        values.put(MyFunctions.KEY_TABADOL_ISTGAH_NAME, istgah_name);
        values.put(MyFunctions.KEY_EXTRA1, extra1);

        // With a null where clause every row in the table gets these values; on an empty table
        // nothing changes and no row is created, so addUser must have run first.
        db.update(TABLE_LOGIN, values, null, null);

        db.close(); // Closing database connection
    }

    /**
     * Getting user data from database
     */
    public HashMap getUserDetails() {
        Log.d("Arman ----------> ", "getUserDetails");

        HashMap user = new HashMap();
        // SELECT * returns the columns in the order they were created, which is what the
        // index-based getString calls below rely on.
        String selectQuery = "SELECT * FROM " + TABLE_LOGIN;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        // On an empty table the map comes back empty instead of the cursor reads failing, so
        // callers should check its size or call getRowCount first.
        if (cursor.getCount() > 0) {
            // Indices 0 to 23 follow the column order in onCreate; adding a column in the middle
            // of that list shifts every index after it and would put values under the wrong keys.
            user.put(MyFunctions.KEY_INTERNALCODE, cursor.getString(0));
            user.put(MyFunctions.KEY_AJANS_CODE, cursor.getString(1));
            user.put(MyFunctions.KEY_RANANDEHCODE, cursor.getString(2));
            user.put(MyFunctions.KEY_NAME, cursor.getString(3));
            user.put(MyFunctions.KEY_FAMILY, cursor.getString(4));
            user.put(MyFunctions.KEY_LASTLAT, cursor.getString(5));
            user.put(MyFunctions.KEY_LASTLONG, cursor.getString(6));
            user.put(MyFunctions.KEY_STATUS1, cursor.getString(7));
            user.put(MyFunctions.KEY_STATUS2, cursor.getString(8));
            user.put(MyFunctions.KEY_MOBILE, cursor.getString(9));
            user.put(MyFunctions.KEY_BEDEHI, cursor.getString(10));
            user.put(MyFunctions.KEY_IMEI, cursor.getString(11));
            user.put(MyFunctions.KEY_EZAFI, cursor.getString(12));
            user.put(MyFunctions.KEY_MOSAFER, cursor.getString(13));
            user.put(MyFunctions.KEY_MASIR, cursor.getString(14));
            user.put(MyFunctions.KEY_ALARM, cursor.getString(15));
            user.put(MyFunctions.KEY_PRICE, cursor.getString(16));
            user.put(MyFunctions.KEY_SHARJ, cursor.getString(17));
            user.put(MyFunctions.KEY_IstgahNo, cursor.getString(18));
            user.put(MyFunctions.KEY_IstgahNobat, cursor.getString(19));
            user.put(MyFunctions.KEY_IstgahExtra, cursor.getString(20));
            user.put(MyFunctions.KEY_TABADOL_STATUS, cursor.getString(21));
            user.put(MyFunctions.KEY_TABADOL_ISTGAH_NAME, cursor.getString(22));
            user.put(MyFunctions.KEY_EXTRA1, cursor.getString(23));
        }
        // The map holds the strings read out of the cursor, so it remains usable after the cursor
        // and database are closed.
        cursor.close();
        db.close();
        // return user
        return user;
    }

    /**
     * Getting the number of rows in the table
     */

    public int getRowCount() {
        // getCount runs the whole query over every row; for example, two addUser calls with no
        // resetTables in between give 2.
        String countQuery = "SELECT  * FROM " + TABLE_LOGIN;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();
        // return row count
        return rowCount;
    }

    /**
     * Delete all rows of the table
     */
    public void resetTables() {
        // Unlike onUpgrade this removes only the rows, so the table and its columns stay in place
        // for the next addUser.
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(TABLE_LOGIN, null, null);
        db.close();
    }

}
