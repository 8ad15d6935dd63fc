/*
 * Drives creating a payment from a picture: it shows the file-choice fragment, launches the
 * gallery picker or the in-app camera screen, copies the chosen image into a cache file and
 * uploads it through a loader. The loader's JSON response is checked for success and for at least
 * one filled payment field; on success the model goes as JSON text to the form screen and this
 * screen closes, otherwise the error fragment is shown. The fragment manager field and the temp
 * file are set in onCreate and used by the result and processing paths.
 */
package ru.rennezo.beat24.payments.create;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreActivity;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.NewPayment;

public class NewPaymentActivity extends CoreActivity implements FragmentCallbacksListener, LoaderManager.LoaderCallbacks<String> {
    private static final String LOG_TAG = NewPaymentActivity.class.getSimpleName();
    /**
     * Request codes matched in onActivityResult; REQUEST_MANUAL is only handled there, by closing
     * this screen on RESULT_OK.
     */
    private final int REQUEST_PHOTO = 1,
            REQUEST_GALLERY = 2,
            REQUEST_MANUAL = 3;
    private FragmentManager fragmentManager;
    /**
     * File named tmp under external storage; read as the photo when the camera screen returns
     * without a data URI.
     */
    private File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_new);
        fragmentManager = getSupportFragmentManager();
        // On first creation the file-choice fragment is shown and the temp file is recreated
        // empty; after recreation the fragment manager restores the fragments and the same path is
        // only referenced again, so a photo already written there is kept.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.payments_new_root, NewPaymentFilesFragment.getInstance()).commit();
            tempFile = prepareTempFile(Environment.getExternalStorageDirectory() + "/" + "tmp");
        } else {
            tempFile = new File(Environment.getExternalStorageDirectory(), "tmp");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a marker entry so onCreate receives a non-null bundle on recreation and takes the
        // branch that keeps the temp file.
        outState.putString("stub", "saved state won't be null!");
    }

    @Override
    public void requestImportFromGallery() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, REQUEST_GALLERY);
    }

    @Override
    public void requestImportByCamera() {
        Intent intent = new Intent(this, CustomCameraActivity.class);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    @Override
    protected   void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than cancel is handled, including custom result codes; only the manual
        // case also requires RESULT_OK.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_PHOTO:
                    final Uri uri;
                    // When the camera screen returns no URI, the image is read from the temp file
                    // instead.
                    if (data == null || data.getData() == null) {
                        uri = Uri.fromFile(tempFile);
                    } else {
                        uri = data.getData();
                    }
                    processFile(uri);
                    break;
                case REQUEST_GALLERY:
                    processFile(data.getData());
                    break;
                case REQUEST_MANUAL:
                    if (resultCode == RESULT_OK)
                        finish();
                    break;
            }
        }
    }

    /**
     * Copies the content behind uri byte by byte into target through buffered streams and returns
     * target, or null if opening or copying throws. On success the buffered wrappers are closed,
     * which also closes the streams under them; on failure the raw streams are closed if they were
     * opened.
     */
    private File copyFile(Uri uri, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(target);
            BufferedInputStream fin = new BufferedInputStream(in);
            BufferedOutputStream fout = new BufferedOutputStream(out);
            int i;
            do {
                i = fin.read();
                if (i != -1) {
                    fout.write(i);
                }
            } while (i != -1);
            fin.close();
            fout.close();
            return target;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deletes any existing file at path, creates missing parent directories and an empty file, and
     * returns it; a failure to create is only printed, so the returned File may not exist on disk.
     */
    private static File prepareTempFile(String path) {
        LOG.d(LOG_TAG, "prepareTempFile("+path+")");
        File file = new File(path);
        if (file.exists())
            file.delete();
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Each call overwrites the same temp.jpg in the cache directory. restartLoader with id 1 drops
     * an earlier loader and its finished result, so only this upload's result is delivered;
     * forceLoad makes it run.
     */
    private void processFile(Uri uri) {
        // The processing fragment replaces the current one before the copy and upload start, so it
        // is on screen while the loader runs.
        fragmentManager.beginTransaction().replace(R.id.payments_new_root, NewPaymentProcessingFragment.getInstance()).commit();

        File target = prepareTempFile(getCacheDir()+"/temp.jpg");
        copyFile(uri, target);

        Bundle bundle = new Bundle();
        bundle.putString(FileUpLoaderAndParser.KEY_FILE_PATH, target.getPath());
        getLoaderManager().restartLoader(1, bundle, this).forceLoad();

        findViewById(android.R.id.content).postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 3000);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Each restart builds a fresh loader from the bundle holding the temp file path.
        return new FileUpLoaderAndParser(this, args);
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        EMP.d(this,"photo parse: "+data);
        // Null means the upload or the model request failed.
        if (data == null) {
            fragmentManager.beginTransaction().replace(R.id.payments_new_root, NewPaymentErrorFragment.getInstance()).commit();
        } else {
            final JsonParser parser = new JsonParser();
            final JsonObject object = parser.parse(data).getAsJsonObject();

            // For example a response with success true and a result member passes; a missing or
            // false success, or no result member, leads to the error fragment.
            final boolean success = object.has("success") && object.get("success").getAsBoolean() && object.has("result");
            if (success) {
                final JsonObject document = object.get("result").getAsJsonObject().get("model").getAsJsonObject();
                final NewPayment newPayment = NewPayment.fromJson(document);
                // A model with every listed field empty is treated like a failed parse and shows
                // the error fragment.
                if (TextUtils.isEmpty(newPayment.accountID) && TextUtils.isEmpty(newPayment.accountNumber)
                        && TextUtils.isEmpty(newPayment.correspondentFullName)
                        && TextUtils.isEmpty(newPayment.correspondentAccountNumber)
                        && TextUtils.isEmpty(newPayment.correspondentInn)
                        && TextUtils.isEmpty(newPayment.correspondentKpp)
                        && TextUtils.isEmpty(newPayment.correspondentBankBik)
                        && TextUtils.isEmpty(newPayment.kbk)
                        && TextUtils.isEmpty(newPayment.okato)
                        && TextUtils.isEmpty(newPayment.ground)) {
                    fragmentManager.beginTransaction().replace(R.id.payments_new_root, NewPaymentErrorFragment.getInstance()).commit();
                } else {
                    Bundle extras = new Bundle();
                    // The model is passed on as its JSON text, not as the parsed NewPayment.
                    extras.putString(NewPaymentFormActivity.KEY_NEW_PAYMENT, document.toString());
                    Intent intent = new Intent(this, NewPaymentFormActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                    // This screen closes, so Back from the form does not return to it.
                    finish();
                }

            } else {
                fragmentManager.beginTransaction().replace(R.id.payments_new_root, NewPaymentErrorFragment.getInstance()).commit();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up closes the screen after logging the back event.
                trackEvent(Events.NEW_PAYMENT_BACK);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
