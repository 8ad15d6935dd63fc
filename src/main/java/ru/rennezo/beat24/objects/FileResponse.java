/*
 * Gson shape of a server file reply: a success flag and a result with the stored file's id, link,
 * MIME type, name, and owner id and type.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.annotations.SerializedName;

public class FileResponse {

    @SerializedName("result")
    public FileResult result;

    @SerializedName("success")
    public boolean success;

    public static class FileResult {
        @SerializedName("Id")
        public String Id;

        @SerializedName("Link")
        public String link;

        @SerializedName("MimeType")
        public String mimeType;

        @SerializedName("OwnerId")
        public String ownerId;

        @SerializedName("OwnerType")
        public String ownerType;

        @SerializedName("Name")
        public String name;
    }
}
