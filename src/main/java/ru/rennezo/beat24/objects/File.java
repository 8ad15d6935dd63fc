/*
 * Attachment record that moves between three forms: Gson JSON, rows of the local files content
 * provider, and a coarse file kind derived from its MIME type. Server fields (Id, Link, MimeType,
 * Name) sit beside local ones: a random localID made at construction, the owning message's and
 * theme's local ids, the source path, the creation time and an uploaded flag. toContentValues and
 * fromCursor use the same column names, so a saved row reads back into the same fields.
 */
package ru.rennezo.beat24.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.provider.Contract;

/**
 * Прикрепленный файл сообщения
 * 
 */
public class File {
    @SerializedName("Id")
    public String id;

    @SerializedName("Link")
    public String link;

    @SerializedName("MimeType")
    public String mimeType;

    @SerializedName("Name")
    public String name;

    /**
     * The Gson instances created here are plain, with no Expose filtering, so these local fields
     * are still written by toJson and read by fromJson.
     */
    @Expose(deserialize = false)
    public String sourcePath;

    @Expose(deserialize = false)
    public String messageLocalID;

    /**
     * A new random value for each instance. fromCursor replaces it with the stored one. Gson uses
     * the no-argument constructor, so a parsed file gets a fresh value unless the JSON contains
     * localID.
     */
    @Expose(deserialize = false)
    public String localID = UUID.randomUUID().toString();

    @Expose(deserialize = false)
    public String themeLocalID;

    @Expose(deserialize = false)
    public long dateCreated = System.currentTimeMillis();

    @Expose(deserialize = false)
    public boolean uploaded;

    public File() {
	}

    public File(String pMessageLocalID, String pSourcePath) {
        this();
        messageLocalID = pMessageLocalID;
        sourcePath = pSourcePath;
    }

    public void save(Context c) {
        EMP.d(this, "save()");
	}

    public enum FILE_TYPE {
        IMAGE, PDF, DOC, XLS, TXT, UNSUPPORTED;

        static FILE_TYPE fromMime(String pMimeType) {
            FILE_TYPE ft = FILE_TYPE.UNSUPPORTED;
            if (TextUtils.isEmpty(pMimeType))
                return ft;
            // The part before the slash is the major type: "image/png" gives IMAGE and
            // "application/pdf" gives PDF, while "application/zip" and "video/mp4" stay
            // UNSUPPORTED.
            String[] splitted = pMimeType.split("/");
            if ("image".equalsIgnoreCase(splitted[0]))
                ft = IMAGE;
            else if ("application".equalsIgnoreCase(splitted[0])) {
                if ("pdf".equalsIgnoreCase(splitted[1])) {
                    ft = PDF;
                } else if ("vnd.openxmlformats-officedocument.spreadsheetml.sheet".equalsIgnoreCase(splitted[1])
                        || "vnd.ms-excel".equalsIgnoreCase(splitted[1])) {
                    ft = XLS;
                } else if ("msword".equalsIgnoreCase(splitted[1])
                        || "vnd.openxmlformats-officedocument.wordprocessingml.document"
                        .equalsIgnoreCase(splitted[1])) {
                    ft = DOC;
                } else if (splitted.length != 2) {
                    ft = FILE_TYPE.UNSUPPORTED;
                }
            } else if ("text".equalsIgnoreCase(splitted[0])) {
                ft = TXT;
            }
            return ft;
        }
    }

    public static File fromCursor(Cursor c) {
        File keeper = new File();
        keeper.id = c.getString(c.getColumnIndex("Id"));
        keeper.name = c.getString(c.getColumnIndex("Name"));
        keeper.link = c.getString(c.getColumnIndex("Link"));
        keeper.mimeType = c.getString(c.getColumnIndex("MimeType"));
        keeper.sourcePath = c.getString(c.getColumnIndex("sourcePath"));
        keeper.localID = c.getString(c.getColumnIndex("localID"));
        keeper.messageLocalID = c.getString(c.getColumnIndex("MessageLocalID"));
        keeper.themeLocalID = c.getString(c.getColumnIndex("ThemeLocalID"));
        keeper.dateCreated = c.getLong(c.getColumnIndex("dateCreated"));
        // toContentValues stores the boolean as 1 or 0, so only 1 reads back as true.
        keeper.uploaded = c.getInt(c.getColumnIndex("uploaded")) == 1;
        return keeper;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("Id", id);
        cv.put("Name", name);
        cv.put("Link", link);
        cv.put("MimeType", mimeType);
        cv.put("sourcePath", sourcePath);
        cv.put("localID", localID);
        cv.put("MessageLocalID", messageLocalID);
        cv.put("ThemeLocalID", themeLocalID);
        cv.put("dateCreated", dateCreated);
        cv.put("uploaded", uploaded);
        EMP.d(this, "toContentValues() " + cv);
        return cv;
    }

    public FILE_TYPE getFileType() {
        return FILE_TYPE.fromMime(mimeType);
	}

    @Override
	public boolean equals(Object o) {
        // Compares only the server id, so two files that have no id yet (both null) count as
        // equal.
        if (o != null && o instanceof File)
            return id == null ? ((File) o).id == null : id.equals(((File) o).id);
		return false;
	}

    public static void removeFileByLocalID(Context c, String pLocalID) {
        // Deletes every provider row whose localID equals the argument, which is passed as a bound
        // selection argument.
        c.getContentResolver().delete(Contract.Files.CONTENT_URI, "localID = ?",
                new String[] {
                        pLocalID
                });
    }

    public static File fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, File.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
