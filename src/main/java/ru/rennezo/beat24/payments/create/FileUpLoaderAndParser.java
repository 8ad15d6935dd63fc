/*
 * Background loader that uploads the file at the path given in its bundle and, when the upload
 * returns a file id, requests a create model built from that scan and returns the response text. A
 * failed, unsuccessful or id-less upload yields null instead.
 */
package ru.rennezo.beat24.payments.create;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.api.HTTPClient;
import ru.rennezo.beat24.api.errors.ConnectionError;
import ru.rennezo.beat24.api.errors.InternalServerError;
import ru.rennezo.beat24.objects.FileResponse;

public class FileUpLoaderAndParser extends AsyncTaskLoader<String> {
    public static final String KEY_FILE_PATH = "path";
    private Bundle bundle;

    public FileUpLoaderAndParser(Context context, Bundle bundle) {
        super(context);
        this.bundle = bundle;
    }

    @Override
    public String loadInBackground() {
        String filePath = bundle.getString(KEY_FILE_PATH);
        String fileID = uploadFile(filePath);
        return TextUtils.isEmpty(fileID) ? null : ApiCommands.getCreateModelForScan(fileID);
    }

    private String uploadFile(String filePath) {
        FileResponse result = null;
        try {
            result = new HTTPClient().uploadFile(getContext(), filePath);
        } catch (ConnectionError connectionError) {
            connectionError.printStackTrace();
        } catch (InternalServerError internalServerError) {
            internalServerError.printStackTrace();
        }
        // Null when a connection or server error was caught or the response reports no success.
        return result != null && result.success ? result.result.Id : null;
    }
}
