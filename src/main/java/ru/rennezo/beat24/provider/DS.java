/*
 * Opens the SQLite database file "ds" at schema version 9 and builds its tables from the Contract
 * create statements. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored
 * version is lower, both inside the first getReadableDatabase or getWritableDatabase call. Each
 * upgrade branch drops tables and recreates them, so their rows do not survive a version change.
 * clearDB drops tables without recreating them, and Provider.clearDB follows it with an explicit
 * onCreate.
 */
package ru.rennezo.beat24.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.rennezo.beat24.log.EMP;

public class DS extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ds";
    /**
     * When this is raised, the next open runs onUpgrade with the stored value. onUpgrade has
     * branches only for 1 through 8, so any other old value leaves the tables as they were.
     */
    private static final int DATABASE_VERSION = 9;

    public DS(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        // Plain CREATE TABLE statements without IF NOT EXISTS, so calling this while one of these
        // tables exists throws SQLiteException. Provider.clearDB drops them first for that reason.
        db.execSQL(Contract.Themes.COMMAND_CREATE_TABLE);
        db.execSQL(Contract.Messages.COMMAND_CREATE_TABLE);
        db.execSQL(Contract.Unread.COMMAND_CREATE_TABLE);
        db.execSQL(Contract.Transactions.COMMAND_CREATE_TABLE);
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion arrives here as 1 to 8, since a new file (version 0) goes to onCreate
        // instead. Each DROP TABLE here lacks IF EXISTS, so it throws, and ends the upgrade, if
        // the named table is absent.
        if(oldVersion == 1) {
            db.execSQL("DROP TABLE " + Contract.Themes.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Messages.TABLE_NAME + ";");
            onCreate(db);
        }
        else if(oldVersion == 2 || oldVersion == 3){
            db.execSQL("DROP TABLE " + Contract.Themes.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Messages.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Unread.TABLE_NAME + ";");
            onCreate(db);
        }
        else if(oldVersion == 4){
            db.execSQL("DROP TABLE " + Contract.Themes.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Messages.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Unread.TABLE_NAME + ";");
            onCreate(db);
        }
        else if(oldVersion == 5){
            db.execSQL("DROP TABLE " + Contract.Themes.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Messages.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Unread.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Atmsdb.TABLE_NAME + ";");
            onCreate(db);
        }
        else if(oldVersion == 6){
            db.execSQL("DROP TABLE " + Contract.Themes.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Messages.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Unread.TABLE_NAME + ";");
            onCreate(db);
        }
        else if(oldVersion == 7){
            db.execSQL("DROP TABLE " + Contract.Themes.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Messages.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Unread.TABLE_NAME + ";");
            onCreate(db);
        }
        else if(oldVersion == 8){
            db.execSQL("DROP TABLE " + Contract.Themes.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Messages.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + Contract.Unread.TABLE_NAME + ";");
            // Recreates the three dropped tables one by one instead of calling onCreate. onCreate
            // would also create Transactions, which this branch did not drop, and that CREATE
            // would throw.
            db.execSQL(Contract.Themes.COMMAND_CREATE_TABLE);
            db.execSQL(Contract.Messages.COMMAND_CREATE_TABLE);
            db.execSQL(Contract.Unread.COMMAND_CREATE_TABLE);
        }
    }

    /**
     * Drops five tables, and IF EXISTS lets tables that are already gone pass. The database stays
     * at version 9 with those tables missing until something runs onCreate.
     */
    public synchronized void clearDB() {
        SQLiteDatabase db = getWritableDatabase();
        EMP.d(this, "clearDB()") ;
        db.execSQL("DROP TABLE IF EXISTS " + Contract.Themes.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + Contract.Messages.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + Contract.Unread.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + Contract.Atmsdb.TABLE_NAME + " ;");
        db.execSQL("DROP TABLE IF EXISTS " + Contract.Transactions.TABLE_NAME + " ;");
    }
}
