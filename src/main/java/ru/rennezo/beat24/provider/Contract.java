/*
 * Holds the shared constants for the app's content provider. It has one authority, and for each
 * table a content URI, a path segment, a directory MIME type, column names and a CREATE TABLE
 * statement. Provider registers each CONTENT_PATH under AUTHORITY in its UriMatcher and returns
 * CONTENT_TYPE from getType. DS runs the COMMAND_CREATE_TABLE strings, and callers pass
 * CONTENT_URI plus these column names to a ContentResolver. Each nested class implements
 * BaseColumns, so _ID ("_id") is the local autoincrement key of its table, separate from the
 * columns named "Id" or "id".
 */
package ru.rennezo.beat24.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only static strings and URIs and no state. Changing a column string changes it for every
 * reader and writer at once. An existing database file keeps its old schema until DS runs a create
 * or upgrade path with the new statement.
 */
public class Contract {

    /**
     * Provider's UriMatcher compares the URI authority against this exact string. Every
     * CONTENT_URI below is built from it, so a change here moves all of them together.
     */
    public static final String AUTHORITY = "ru.rennezo.beat24.provider";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Describes the Files table. Its only UNIQUE column besides _ID is FILE_ID, so
     * Provider.insert, which uses replace, deletes an older row with the same Id before storing
     * the new one. LOCAL_ID and the other columns may repeat across rows.
     */
    public static class Files implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "Files");

        public static final String CONTENT_PATH = "Files" ;

        /**
         * This is the directory MIME type Provider.getType returns, for example
         * "vnd.android.cursor.dir/vnd.ru.rennezo.beat24.provider.Files".
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + AUTHORITY + "." + CONTENT_PATH ;

        /**
         * Used as the SQL table name by Provider and DS. It equals CONTENT_PATH but is a separate
         * constant, so renaming one leaves the other unchanged.
         */
        public static final String TABLE_NAME = "Files";

        /**
         * The string "Id" is also the name of the Id column in Messages, Themes and Transactions.
         * Here it is TEXT UNIQUE, while Messages and Themes declare it INTEGER UNIQUE.
         */
        public static final String FILE_ID = "Id";

        public static final String NAME = "Name";

        public static final String LINK = "Link";

        public static final String MIME_TYPE = "MimeType";

        public static final String SOURCE_PATH = "sourcePath";

        public static final String LOCAL_ID = "localID";

        public static final String THEME_LOCAL_ID = "ThemeLocalID";

        public static final String MESSAGE_LOCAL_ID = "MessageLocalID";

        public static final String UPLOADED = "uploaded";

        public static final String DATE_CREATED = "dateCreated";

        /**
         * Package-private, so only code in this package can use it. FILE_ID is the one UNIQUE
         * column, and rows with a null FILE_ID never collide, since SQLite lets several NULLs
         * share a UNIQUE column.
         */
        static String COMMAND_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + FILE_ID + " TEXT UNIQUE, "
                        + NAME + " TEXT , "
                        + LINK + " TEXT, "
                        + MIME_TYPE + " TEXT, "
                        + SOURCE_PATH + " TEXT, "
                        + LOCAL_ID + " TEXT, "
                        + THEME_LOCAL_ID + " TEXT, "
                        + MESSAGE_LOCAL_ID + " TEXT, "
                        + DATE_CREATED + " INTEGER, "
                        + UPLOADED + " INTEGER "
                        + " ) ";
    }

    /**
     * Describes the Messages table, which has two UNIQUE keys: MESSAGE_ID and LOCAL_ID. Under
     * Provider.insert's replace, a new row that matches one stored row's Id and another row's
     * localID deletes both before it is stored, so one insert can remove two rows.
     */
    public static class Messages implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "Messages");

        public static final String CONTENT_PATH = "Messages";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + CONTENT_PATH;

        public static final String TABLE_NAME = "Messages";

        /**
         * Declared INTEGER UNIQUE, so an Id given as a numeric string is stored as an integer by
         * SQLite's column affinity.
         */
        public static final String MESSAGE_ID = "Id";

        public static final String TEXT = "MessageText";

        public static final String DATE_CREATED = "DateCreated";

        public static final String THEME_ID = "themeID";

        public static final String AUTHOR = "Author";

        public static final String THEME_LOCAL_ID = "themeLocalId";

        /**
         * This column's name equals the Files table name. Tables and columns live in separate SQL
         * namespaces, so both names can coexist.
         */
        public static final String FILES = "Files";

        public static final String IS_EDITABLE = "IsEditable";

        public static final String IS_UNREAD = "IsUnread";

        public static final String LOCAL_ID = "localID";

        public static final String SENT = "sent";

        /**
         * Run by DS.onCreate and by the version-8 branch of DS.onUpgrade. It declares MESSAGE_ID
         * INTEGER UNIQUE and LOCAL_ID TEXT UNIQUE, which are the columns that replace conflicts
         * are checked against.
         */
        static String COMMAND_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MESSAGE_ID + " INTEGER UNIQUE, "
                + TEXT + " TEXT, "
                + DATE_CREATED + " INTEGER, "
                + THEME_ID + " INTEGER, "
                + AUTHOR + " TEXT, "
                + THEME_LOCAL_ID + " TEXT, "
                + FILES + " TEXT, "
                + IS_EDITABLE + " INTEGER, "
                + IS_UNREAD + " INTEGER, "
                + LOCAL_ID + " TEXT UNIQUE, "
                + SENT + " INTEGER "
                + " ) ";
    }

    /**
     * Describes the Themes table. Like Messages, it is keyed by two UNIQUE columns, THEME_ID and
     * LOCAL_ID, so a replace that collides on either one drops the earlier row.
     */
    public static class Themes implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "Themes");

        public static final String CONTENT_PATH = "Themes";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + CONTENT_PATH;

        public static final String TABLE_NAME = "Themes";

        public static final String THEME_ID = "Id";

        public static final String TITLE = "Title";

        public static final String LAST_MESSAGE_TEXT = "LastMessageText";

        public static final String AVATAR = "LastMessageUserAvatar";

        /**
         * The constant is named DATE_UPDATED, but the column it names is "DateCreated", so SQL
         * text and cursor column lookups must use DateCreated.
         */
        public static final String DATE_UPDATED = "DateCreated";

        public static final String UNREAD_MESSAGES_COUNT = "UnreadMessagesCount";

        public static final String ANSWERS_COUNT = "AnswersCount";

        public static final String HAS_UNREAD_MESSAGES = "HasUnreadMessages";

        public static final String LOCAL_ID = "localID";

        public static final String FILES = "Files";

        public static final String RESOLUTION = "Resolution" ;

        /**
         * Public, unlike the other create statements. DS.onCreate runs it, and so does the
         * version-8 upgrade branch, which recreates Themes directly.
         */
        public static String COMMAND_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + THEME_ID + " INTEGER UNIQUE, "
                + LOCAL_ID + " TEXT UNIQUE, "
                + TITLE + " TEXT, "
                + LAST_MESSAGE_TEXT + " TEXT, "
                + AVATAR + " TEXT, "
                + DATE_UPDATED + " INTEGER, "
                + UNREAD_MESSAGES_COUNT + " INTEGER, "
                + ANSWERS_COUNT + " INTEGER, "
                + HAS_UNREAD_MESSAGES + " INTEGER, "
                + FILES + " TEXT, "
                + RESOLUTION + " TEXT "
                + " ) ";
    }

    /**
     * Describes the Transactions table, whose only UNIQUE key besides _ID is the TEXT column ID.
     * Its TABLE_NAME, CONTENT_PATH and URI segment are all "Transactions".
     */
    public static class Transactions implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "Transactions");

        public static final String CONTENT_PATH = "Transactions";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + CONTENT_PATH;

        /**
         * Stored as REAL, like DOC_DATE, so SQLite holds these values as 8-byte floating point and
         * a cursor reads them back with getDouble.
         */
        public static final String AMOUNT = "Amount";

        public static final String COUNTERPART_ACCOUNT_NUMBER = "CounterpartAccountNumber";

        public static final String COUNTERPART_NAME = "CounterpartName";

        public static final String DETAILS = "Details";

        public static final String ACCOUNT_ID = "AccountId";

        public static final String DOC_DATE = "DocDate";

        public static final String DOC_NUMBER = "DocNumber";

        public static final String CURRENCY= "Currency";

        public static final String TABLE_NAME = "Transactions";

        /**
         * Column "Id", declared TEXT UNIQUE. A replace through Provider.insert with an Id already
         * stored deletes that row and inserts the new one with a fresh _ID.
         */
        public static final String ID = "Id";


        /**
         * Run by DS.onCreate. DS.clearDB drops this table and Provider.clearDB then recreates it
         * through onCreate, so a clean leaves it empty.
         */
        static String COMMAND_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AMOUNT + " REAL, "
                + COUNTERPART_ACCOUNT_NUMBER + " TEXT, "
                + ID + " TEXT UNIQUE, "
                + COUNTERPART_NAME + " TEXT, "
                + DETAILS + " TEXT, "
                + ACCOUNT_ID + " INTEGER, "
                + DOC_DATE + " REAL, "
                + DOC_NUMBER + " TEXT, "
                + CURRENCY + " TEXT "
                + " ) ";
    }


    /**
     * Describes a table whose one value column besides _ID is UNREAD_NUM. Because that column is
     * UNIQUE, inserting "5" twice through Provider.insert leaves a single row holding "5", and
     * that row gets a new _ID on the second insert.
     */
    public static class Unread implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "Unread");

        public static final String CONTENT_PATH = "Unread";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + CONTENT_PATH;

        /**
         * Stored with TEXT affinity, so numbers written here are kept as strings. They compare and
         * sort as text: "10" orders before "9".
         */
        public static final String UNREAD_NUM = "UnreadNumber";

        public static final String TABLE_NAME = "Unread";

        /**
         * Package-private statement run by DS.onCreate and by the version-8 upgrade branch of DS.
         */
        static String COMMAND_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UNREAD_NUM + " TEXT UNIQUE "
                + " ) ";
    }

    /**
     * Gives the column names and types of the Atmsdb table. Every column except _ID is TEXT and
     * none is UNIQUE, so inserting the same id twice adds two rows.
     */
    public static class Atmsdb implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "Atmsdb");

        public static final String CONTENT_PATH = "Atmsdb";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + CONTENT_PATH;

        public static final String TABLE_NAME = "Atmsdb";

        public static final String NAME = "name";
        public static final String ID = "id";
        public static final String STRUCTURE = "sctucture";
        public static final String CURRENCY = "currency";
        public static final String OPERATIONS = "operations";
        public static final String TYPE_ACCESS = "typeAccess";
        public static final String TYPE_OF_BUILDING_STRUCTURE = "typeOfBuildingStructure";
        public static final String TYPE_OF_SUBJECT = "typeOfSubject";
        public static final String NAME_OF_AREA_SUBJECT = "nameOfAreaSubject";
        public static final String TYPE_OF_AREA_SUBJECT = "typeOfAreaSubject";
        public static final String NAME_OF_SETTLEMENT = "nameOfSettlement";
        public static final String TYPE_OF_SETTLEMENT = "typeOfSettlement";
        public static final String NAME_OF_BUILDING_STRUCTURE = "nameOfBuildingStructure";
        public static final String SERVICE_POINT = "servicePoint";
        public static final String METRO = "metro";
        public static final String HOUSE = "house";
        public static final String ENCLOSURE = "enclosure";
        public static final String BANK_NAME = "bankName";
        public static final String NOTE = "note";
        public static final String LETTER = "letter";
        /**
         * LATITUDE and LONGITUDE are TEXT columns, so range tests on them in a selection compare
         * strings unless the SQL casts them to REAL.
         */
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String WORK_TIME = "workTime";

        /**
         * Lists the columns in a different order from the constants above. Order has no effect
         * when callers name columns in projections and ContentValues.
         */
        static String COMMAND_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NAME + " TEXT, "
                + ID + " TEXT, "
                + NAME_OF_AREA_SUBJECT + " TEXT, "
                + TYPE_OF_AREA_SUBJECT + " TEXT, "
                + NAME_OF_BUILDING_STRUCTURE + " TEXT, "
                + TYPE_OF_SUBJECT + " TEXT, "
                + CURRENCY + " TEXT, "
                + LATITUDE + " TEXT, "
                + LONGITUDE + " TEXT, "
                + LETTER + " TEXT, "
                + STRUCTURE + " TEXT, "
                + TYPE_ACCESS + " TEXT, "
                + OPERATIONS + " TEXT, "
                + TYPE_OF_SETTLEMENT + " TEXT, "
                + METRO + " TEXT, "
                + HOUSE + " TEXT, "
                + ENCLOSURE + " TEXT, "
                + BANK_NAME + " TEXT, "
                + NOTE + " TEXT, "
                + TYPE_OF_BUILDING_STRUCTURE + " TEXT, "
                + WORK_TIME + " TEXT, "
                + NAME_OF_SETTLEMENT + " TEXT, "
                + SERVICE_POINT + " TEXT "
                + " ) ";
    }
}
