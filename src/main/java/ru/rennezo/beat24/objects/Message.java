/*
 * Message model that moves between server JSON through Gson, a row in the content provider's
 * messages table, and in-memory lists. fromCursor and toContentValues are the two halves of the
 * row mapping, so they must use the same column names. save writes the message row and then one
 * row per attached file, linked by localID. loadMessageWithFiles2 reads both of these back.
 * Messages sort by creation second, but two messages are equal when their ids match.
 */
package ru.rennezo.beat24.objects;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.provider.Contract;

public class Message implements Comparable<Message> {

    @SerializedName("Id")
    public int id;

    @SerializedName("Text")
    public String text;

    @SerializedName("DateCreated")
    public long dateCreated;

    @Expose(deserialize = false)
    public int themeID;

    @SerializedName("Author")
    public Resolver author;

    @SerializedName("IsEditable")
    public boolean isEditable;

    @SerializedName("IsUnread")
    public boolean isUnread;

    /**
     * Each new instance gets a random UUID. This is the key that loadMessage and
     * loadMessageWithFiles2 query by and that save stamps on file rows. fromCursor overwrites it
     * with the stored value.
     */
    @Expose(deserialize = false)
    public String localID = UUID.randomUUID().toString();

    @Expose(deserialize = false)
    public String themeLocalID;

    @Expose(deserialize = false)
    public int sent;

    /**
     * Kept in two places: as JSON text in the message row's Files column, and as separate file
     * rows written by save.
     */
    @SerializedName("Files")
    public List<File> files;

    public Message() {
        // Creation time is in whole seconds, and the id is that value cast to int. For example,
        // 12345678 ms gives dateCreated 12345 and id 12345, so two messages made within the same
        // second get the same id and are equal under equals.
        dateCreated = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        id = (int) dateCreated;
    }

    public static Message fromJson(String json) {
        return new Gson().fromJson(json, Message.class);
    }

    /**
     * Expects a cursor already positioned on a messages row. The 1/0 integers written by
     * toContentValues are turned back into booleans.
     */
    public static Message fromCursor(Cursor c) {
        // The constructor's fresh date, id and localID are all replaced below by the stored
        // values.
        Message message = new Message();
        message.id = c.getInt(c.getColumnIndex("Id"));
        message.text = c.getString(c.getColumnIndex("MessageText"));
        message.dateCreated = c.getLong(c.getColumnIndex("DateCreated"));
        message.themeID = c.getInt(c.getColumnIndex("themeID"));
        message.themeLocalID = c.getString(c.getColumnIndex("themeLocalId"));
        String author = c.getString(c.getColumnIndex("Author"));
        // A null Author column gives a null author instead of parsing.
        message.author = author != null ? Resolver.fromJson(author) : null;
        message.isEditable = c.getInt(c.getColumnIndex("IsEditable")) == 1;
        message.isUnread = c.getInt(c.getColumnIndex("IsUnread")) == 1;
        message.localID = c.getString(c.getColumnIndex("localID"));
        message.sent = c.getInt(c.getColumnIndex("sent"));
        String files = c.getString(c.getColumnIndex("Files"));
        // Null or empty Files text gives an empty list, so this path always leaves files non-null.
        if (TextUtils.isEmpty(files)) {
            message.files = new ArrayList<>();
        } else {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds File
            // objects rather than maps.
            Type listType = new TypeToken<List<File>>() {
            }.getType();
            message.files = new Gson().fromJson(files, listType);
        }
        return message;
    }

    /**
     * Returns the first row whose localID matches, or null when the query gives no cursor or no
     * rows. The cursor is closed on both paths.
     */
    public static Message loadMessage(Context context, String localID) {
        Cursor cursor = context.getContentResolver().query(
                Contract.Messages.CONTENT_URI,
                null,
                "localID = ?",
                new String[]{localID},
                null
        );

        Message result = null;

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = Message.fromCursor(cursor);
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Works like loadMessage, then queries the files table for rows whose MessageLocalID equals
     * localID. When at least one such row exists, those rows replace the list parsed from the
     * Files column; when none exist, the parsed list stays.
     */
    public static Message loadMessageWithFiles2(Context context, String localID) {
        Cursor cursor = context.getContentResolver().query(
                Contract.Messages.CONTENT_URI,
                null,
                "localID = ?",
                new String[]{localID},
                null
        );

        Message result = null;

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = Message.fromCursor(cursor);
                cursor.close();
                cursor = context.getContentResolver().query(
                        Contract.Files.CONTENT_URI,
                        null,
                        "MessageLocalID = ?",
                        new String[]{localID},
                        null
                );
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        cursor.close();
                    } else {
                        List<File> files = new ArrayList<>();
                        // A fresh cursor starts before the first row, so moveToNext visits every
                        // row from the first onward.
                        while (!cursor.isClosed() && cursor.moveToNext()) {
                            files.add(File.fromCursor(cursor));
                        }
                        cursor.close();
                        result.files = files;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on the server id alone; text, dates and localID are not compared.
        return !(o == null || !(o instanceof Message)) && ((Message) o).id == id;
    }

    /**
     * A null context does nothing. The message row is inserted first. Then each file is stamped
     * with this message's localID and saved, which is the link loadMessageWithFiles2 queries by.
     * The method is synchronized on this instance.
     */
    public synchronized void save(Context context) {
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = toContentValues();
        resolver.insert(Contract.Messages.CONTENT_URI, values);
        EMP.d(this, "saving message with " + (files != null ? files.size() : 0) + " files");
        // With no files, only the message row is written.
        if (files == null || files.size() == 0) {
            return;
        }
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            f.messageLocalID = localID;
            f.save(context);
        }
    }

    /**
     * Column names here must match those read in fromCursor. Booleans become 1/0, author and files
     * become JSON text, and null values stay null.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("Id", id);
        cv.put("MessageText", text);
        cv.put("DateCreated", dateCreated);
        cv.put("themeID", themeID);
        cv.put("themeLocalId", themeLocalID);
        cv.put("Author", (author != null) ? author.toJson() : null);
        cv.put("IsEditable", isEditable ? 1 : 0);
        cv.put("IsUnread", isUnread ? 1 : 0);
        cv.put("sent", sent);
        cv.put("localID", localID);
        cv.put("Files", files != null ? new Gson().toJson(files) : null);
        return cv;
    }

    @Override
    public int compareTo(@NonNull Message another) {
        if (dateCreated > another.dateCreated) {
            return 1;
        } else if (dateCreated < another.dateCreated) {
            return -1;
        } else {
            return 0;
        }
    }
}
