/*
 * Exposes the SQLite tables built by DS through ContentProvider query, insert, update, delete and
 * getType. Each request URI is matched against the paths registered in initUriMatcher and mapped
 * to one table. A URI that matches none leaves the result null or 0 without touching the database.
 * Each write notifies observers of the request URI, and query registers that same URI on its
 * cursor, so cursors on a collection URI learn of writes made through it. call with "clean" drops
 * and recreates the tables.
 */
package ru.rennezo.beat24.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;

import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;

public class Provider extends ContentProvider {

    private static final String TAG = "Provider";
    /**
     * Reassigned by clearDB. Every operation reads this field when it runs, so after a clean they
     * go through the new helper.
     */
    public DS ds;
    /**
     * Values returned by UriMatcher.match, one per table. An unmatched URI yields
     * UriMatcher.NO_MATCH (-1), which no switch below handles.
     */
    private static final int CODE_THEMES = 0;
    private static final int CODE_MESSAGES = 1;
    private static final int CODE_FILES = 2;
    private static final int CODE_UNREAD = 3;
    private static final int CODE_TRANSACTIONS = 4;


    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        // Builds the helper only. The database file is opened, and created or upgraded, on the
        // first getReadableDatabase or getWritableDatabase call.
        ds = new DS(getContext());
        initUriMatcher();
        return true;
    }

    private void initUriMatcher() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Themes.CONTENT_PATH, CODE_THEMES);
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Messages.CONTENT_PATH, CODE_MESSAGES);
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Files.CONTENT_PATH, CODE_FILES);
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Unread.CONTENT_PATH, CODE_UNREAD);
        uriMatcher.addURI(Contract.AUTHORITY, Contract.Transactions.CONTENT_PATH, CODE_TRANSACTIONS);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        EMP.d(TAG, "query(" + uri + ", " + selection + ", " + Arrays.toString(selectionArgs) + ", " + sortOrder);
        Cursor cursor = null;
        // There is no default branch, so for an unmatched URI this returns null without opening
        // the database.
        switch (uriMatcher.match(uri)) {
            case CODE_THEMES:
                // Group-by and having are passed as null, so selection, selectionArgs and
                // sortOrder go straight to SQLite. A null projection selects every column.
                cursor = ds.getReadableDatabase().query(Contract.Themes.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                // Registers the request URI, so the cursor is told of changes when a later insert,
                // update or delete calls notifyChange on that same URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CODE_MESSAGES:
                cursor = ds.getReadableDatabase().query(Contract.Messages.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CODE_FILES:
                cursor = ds.getReadableDatabase().query(Contract.Files.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CODE_UNREAD:
                cursor = ds.getReadableDatabase().query(Contract.Unread.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case CODE_TRANSACTIONS:
                cursor = ds.getReadableDatabase().query(Contract.Transactions.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Starts as null, which is what an unmatched URI returns. Each matched table yields its
        // directory type, for example
        // vnd.android.cursor.dir/vnd.ru.rennezo.beat24.provider.Messages.
        String result = null;
        switch (uriMatcher.match(uri)) {
            case CODE_THEMES:
                result = Contract.Themes.CONTENT_TYPE;
                break;
            case CODE_MESSAGES:
                result = Contract.Messages.CONTENT_TYPE;
                break;
            case CODE_FILES:
                result = Contract.Files.CONTENT_TYPE;
                break;
            case CODE_UNREAD:
                result = Contract.Unread.CONTENT_TYPE;
                break;
            case CODE_TRANSACTIONS:
                result = Contract.Transactions.CONTENT_TYPE;
                break;
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri result = null;
        LOG.d(TAG, "insert()" + uri) ;
        LOG.d(TAG, "contentValues" + contentValues) ;
        // An unmatched URI falls through and returns null without writing or notifying.
        switch (uriMatcher.match(uri)) {
            case CODE_THEMES:
                // replace runs SQLite INSERT OR REPLACE: a row colliding on a UNIQUE column is
                // deleted and the new one is inserted with a fresh _ID. It returns the new row id,
                // or -1 on error.
                long themeId = ds.getWritableDatabase().replace(Contract.Themes.TABLE_NAME, null, contentValues);
                // Observers are notified whatever replace returned, including -1.
                getContext().getContentResolver().notifyChange(uri, null);
                result = Uri.withAppendedPath(Contract.Themes.CONTENT_URI, String.valueOf(themeId));
                break;
            case CODE_MESSAGES:
                long messageId= ds.getWritableDatabase().replace(Contract.Messages.TABLE_NAME, null, contentValues);
                getContext().getContentResolver().notifyChange(uri, null);
                result = Uri.withAppendedPath(Contract.Messages.CONTENT_URI, String.valueOf(messageId));
                break;
            case CODE_FILES:
                long fileId= ds.getWritableDatabase().replace(Contract.Files.TABLE_NAME, null, contentValues);
                getContext().getContentResolver().notifyChange(uri, null);
                result = Uri.withAppendedPath(Contract.Files.CONTENT_URI, String.valueOf(fileId));
                break;
            case CODE_UNREAD:
                // UNREAD_NUM is UNIQUE, so a repeated value replaces the existing row and the
                // table never holds the same value twice.
                long unreadNum = ds.getWritableDatabase().replace(Contract.Unread.TABLE_NAME, null, contentValues);
                getContext().getContentResolver().notifyChange(uri, null);
                result = Uri.withAppendedPath(Contract.Unread.CONTENT_URI, String.valueOf(unreadNum));
                break;
            case CODE_TRANSACTIONS:
                long transactionNum = ds.getWritableDatabase().replace(Contract.Transactions.TABLE_NAME, null, contentValues);
                getContext().getContentResolver().notifyChange(uri, null);
                result = Uri.withAppendedPath(Contract.Transactions.CONTENT_URI, String.valueOf(transactionNum));
                break;
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays 0 for an unmatched URI, and nothing is deleted or notified.
        int result = 0 ;
        switch (uriMatcher.match(uri)) {
            case CODE_THEMES:
                // A null selection deletes every row of the table.
                result = ds.getWritableDatabase().delete(Contract.Themes.TABLE_NAME, selection, selectionArgs);
                // Sent after every delete on a matched table, even when no row matched the
                // selection.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_MESSAGES:
                result = ds.getWritableDatabase().delete(Contract.Messages.TABLE_NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_FILES:
                result = ds.getWritableDatabase().delete(Contract.Files.TABLE_NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_UNREAD:
                result = ds.getWritableDatabase().delete(Contract.Unread.TABLE_NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_TRANSACTIONS:
                result = ds.getWritableDatabase().delete(Contract.Transactions.TABLE_NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        return result ;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int result = 0 ;
        switch (uriMatcher.match(uri)) {
            case CODE_THEMES:
                // Returns the number of rows changed, and a null selection updates every row.
                // Setting a UNIQUE column to a value another row already holds throws
                // SQLiteConstraintException, because update uses no conflict resolution.
                result = ds.getWritableDatabase().update(Contract.Themes.TABLE_NAME, contentValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_MESSAGES:
                result = ds.getWritableDatabase().update(Contract.Messages.TABLE_NAME, contentValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_FILES:
                result = ds.getWritableDatabase().update(Contract.Files.TABLE_NAME, contentValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_UNREAD:
                result = ds.getWritableDatabase().update(Contract.Unread.TABLE_NAME, contentValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_TRANSACTIONS:
                result = ds.getWritableDatabase().update(Contract.Transactions.TABLE_NAME, contentValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        return result ;
    }

    /**
     * Drops the tables through the current helper, swaps in a new DS, and runs its onCreate on the
     * writable database by hand.
     */
    public void clearDB() {
        EMP.d(this, "clearDB()") ;
        ds.clearDB();
        ds = new DS(getContext());
        // Called directly because getWritableDatabase on an existing file at the current version
        // runs neither onCreate nor onUpgrade. Without this call, the tables dropped above would
        // stay missing.
        ds.onCreate(ds.getWritableDatabase()) ;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        // Only the method name "clean" has an effect here, and arg and extras are not read.
        if("clean".equals(method)) {
            clearDB();
        }
        // Each call, including "clean", returns what ContentProvider.call returns by default,
        // which is null.
        return super.call(method, arg, extras);
    }
}
