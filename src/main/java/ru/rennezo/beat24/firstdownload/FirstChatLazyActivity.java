/*
 * Runs an anonymous question chat: it picks a device identifier, shows a message-list fragment,
 * and on each start opens a SignalR hub connection whose proxy is "anonymousMessagesHub". Incoming
 * "displayNewMessage" events have their numeric author role turned into a serialized name, are
 * parsed into Message objects and are passed to the fragment. Outgoing commands go through
 * addToQueue, which invokes them at once when the last reported state is Connected and otherwise
 * buffers them as Runnables that stateChanged drains on the next connection. Attachments come from
 * a camera-or-gallery chooser, are re-encoded to JPEG and uploaded over HTTP, and the returned Ids
 * are collected in attach until the next message is sent.
 */
package ru.rennezo.beat24.firstdownload;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler2;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.api.HTTPClient;
import ru.rennezo.beat24.api.Urls;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.Message;
import ru.rennezo.beat24.objects.Resolver;

/**
 * Acts as its own click listener for every chat button and as the state callback of the hub
 * connection it creates.
 */
public class FirstChatLazyActivity extends FragmentActivity implements View.OnClickListener, StateChangedCallback {
    private static final String LOG_TAG = FirstChatLazyActivity.class.getSimpleName();

    /**
     * The same value serves as the fragment argument, the hub token and the raw Authorization
     * header on each hub request.
     */
    private String hubToken;
    private HubConnection hubConnection;
    private HubProxy hubProxy;
    /**
     * Last state reported by stateChanged and null before the first callback, so commands issued
     * before that are queued and do not trigger restartHub.
     */
    private ConnectionState state;
    /**
     * Created by initHub and dismissed and set to null by the first error or state change that
     * finds it showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Pending hub invocations, run in insertion order once the connection reports Connected.
     */
    public Queue<Runnable> queue = new LinkedList<Runnable>();

    private LinearLayout blockButtons;
    private LinearLayout linearLayoutAddContent;
    private RelativeLayout closeTheme;
    private Message message;

    private Uri outputFileUri;
    ImageButton buttonSend;

    private EditText messageTextView;

    private RelativeLayout relativeLayout3;
    private RelativeLayout relativeLayoutCloseTheme1;
    private ImageButton imageButton10, imageButton11;

    /**
     * One {"Id": ...} object per upload that finished successfully; cleared after each send.
     */
    private ArrayList<JSONObject> attach = new ArrayList<>();
    private FirstChatListViewLazyFragment fragment;

    private final Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hubToken = manager.getDeviceId(); // Get phone hubToken.
        if (hubToken == null) { // no telephony (a tablet): the Android id names the device instead
            hubToken = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        setContentView(R.layout.activity_chat_lazy);
        message = new Message();

        // The fragment receives the token at creation, before the transaction that places it.
        fragment = FirstChatListViewLazyFragment.newInstance(hubToken);
        blockButtons = (LinearLayout) findViewById(R.id.linearLayoutChatButtons);
        closeTheme = (RelativeLayout) findViewById(R.id.closed_theme_layout);
        relativeLayoutCloseTheme1=(RelativeLayout) findViewById(R.id.relativeLayoutCloseTheme1);
        relativeLayout3=(RelativeLayout) findViewById(R.id.relativeLayout3);
        buttonSend=(ImageButton) findViewById(R.id.buttonSend);
        imageButton10=(ImageButton) findViewById(R.id.imageButton10);
        imageButton11=(ImageButton) findViewById(R.id.imageButton11);

        findViewById(R.id.chatContainer).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.chatContainer, fragment).commit();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.color.trans);
        actionBar.setTitle("Задать вопрос");

        messageTextView = (EditText) findViewById(R.id.editTextMessage);
        EditText themeEditText = (EditText) findViewById(R.id.themeEditText);

        // 0 is fully transparent in ARGB, so the field draws no background.
        messageTextView.setBackgroundColor(0);
        themeEditText.setVisibility(View.GONE);
        linearLayoutAddContent=(LinearLayout) findViewById(R.id.LinearLayoutAddContent);

        findViewById(R.id.buttonAtttachment).setOnClickListener(this);
        buttonSend.setOnClickListener(this);
        findViewById(R.id.imageButton).setOnClickListener(this);
        findViewById(R.id.imageButton2).setOnClickListener(this);
        findViewById(R.id.imageButton3).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button).setOnClickListener(this);
        buttonSend.setEnabled(true);
    }

    private void initHub() {
        // Posting puts the setup on the UI thread's message queue, so the dialog is built on the
        // main thread after the current pass, whether the call came from onStart or from
        // restartHub.
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(FirstChatLazyActivity.this);
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);

                // The logger discards every message, so the client's own diagnostics are not
                // recorded.
                hubConnection = new HubConnection(Urls.apiUrl, "", true, new Logger() {
                    @Override
                    public void log(String message, LogLevel level) {
                    }
                });
                hubConnection.setTokenHub(hubToken);
                // A connection error is only logged and the dialog closed; no reconnect is started
                // from here.
                hubConnection.error(new ErrorCallback() {
                    @Override
                    public void onError(Throwable e) {
                        EMP.e(LOG_TAG, "hubError", e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        });
                    }
                });

                hubConnection.setCredentials(new Credentials() {
                    @Override
                    public void prepareRequest(Request request) {
                        request.addHeader("Authorization", hubToken);
                    }
                });

                hubProxy = hubConnection.createHubProxy("anonymousMessagesHub");
                EMP.d(LOG_TAG, "initHub(tokenLength: " + hubToken.length());
                // Registered before start() so the earliest transitions of this connection reach
                // stateChanged.
                hubConnection.stateChanged(FirstChatLazyActivity.this);
                hubConnection.start();
            }
        });
    }

    /**
     * Receives each pushed message. The Author.Role value arrives as an int and is replaced in
     * place with the name from Resolver.Role, so Gson can map the JSON onto Message.
     */
    private SubscriptionHandler2<JsonElement, JsonElement> messageSubscriptionHandler = new SubscriptionHandler2<JsonElement, JsonElement>() {
        @Override
        public void run(final JsonElement messageJson, final JsonElement param) {
            LOG.d(LOG_TAG, "displayNewMessage(message: " + messageJson + ", param: " + param + ");");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EMP.d(this, "before:" + String.valueOf(messageJson));
                    int role = messageJson.getAsJsonObject().get("Author").getAsJsonObject().get("Role").getAsInt();
                    messageJson.getAsJsonObject().get("Author").getAsJsonObject().addProperty(
                            "Role", Resolver.Role.fromInt(role).getSerializeName());
                    EMP.d(this, "after:" + String.valueOf(messageJson));
                    Message message = gson.fromJson(messageJson, Message.class);
                    // Every message pushed by the hub is marked with sent = 1 before the fragment
                    // adds it.
                    message.sent = 1;
                    fragment.addNewMessage(message);
                }
            });
        }
    };

    @Override
    public void stateChanged(ConnectionState oldState, ConnectionState newState) {
        LOG.d(LOG_TAG, "stateChanged(" + oldState + ", " + newState + ");");
        state = newState;
        if (newState == ConnectionState.Connected) {
            // The subscription and JoinGroup are set up on each Connected state because restartHub
            // builds a new proxy. JoinGroup is invoked before the queued commands.
            hubProxy.on("displayNewMessage", messageSubscriptionHandler, JsonElement.class, JsonElement.class);
            hubProxy.invoke("JoinGroup");
            // Each queued Runnable reads the hubProxy field when it runs, so commands queued
            // before a restart are sent through the new proxy.
            if (queue != null && queue.size() > 0) {
                while (!queue.isEmpty()) {
                    Runnable r = queue.remove();
                    r.run();
                    EMP.d(LOG_TAG, "invokeCommand()");
                }
            }
        } else if (newState == ConnectionState.Reconnecting) {
            // Reconnecting is not waited out: the connection is torn down and a new one is built.
            restartHub();
        }
        // Any transition, including Connecting, closes the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Shows the button block and hides the closed-topic layout.
            case R.id.imageButton3:
                blockButtons.setVisibility(View.VISIBLE);
                closeTheme.setVisibility(View.GONE);
                break;
            // This button and imageButton2 swap the same two layouts. After 2000 ms the label
            // changes and imageButton10 here, or imageButton11 below, appears. The Handler is
            // created on the UI thread, so the delayed Runnable runs there.
            case R.id.imageButton:
                relativeLayoutCloseTheme1.setVisibility(View.INVISIBLE);
                relativeLayout3.setVisibility(View.VISIBLE);
                Handler handler= new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TextView textView5 = (TextView) findViewById(R.id.textView5);
                        textView5.setText("Оценка качества ответа:");
                        imageButton10.setVisibility(View.VISIBLE);
                    }
                }, 2000);
                break;
            case R.id.imageButton2:
                relativeLayoutCloseTheme1.setVisibility(View.INVISIBLE);
                relativeLayout3.setVisibility(View.VISIBLE);
                Handler handler1= new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TextView textView5=(TextView) findViewById(R.id.textView5);
                        textView5.setText("Оценка качества ответа:");
                        imageButton11.setVisibility(View.VISIBLE);
                    }
                }, 2000);
                break;
            case R.id.buttonAtttachment:
                // Counts rows in the attachment strip, including rows still uploading and rows
                // hidden by their delete button, which become GONE but remain children. With 10
                // rows the toast is shown instead of the chooser.
                if (linearLayoutAddContent.getChildCount() < 10) {
                    openImageIntent();
                } else {
                    Toast.makeText(this, "Можно загрузить не более 10 файлов одновременно", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.buttonSend:
                // Sends only when there is text or at least one finished upload; an empty field
                // with no Ids does nothing.
                if (messageTextView.getText().toString().length() > 0 || attach.size() > 0 ) {
                    sendMessage();
                }
                break;
        }
    }

    /**
     * Builds the Id array from attach. An entry whose getString fails leaves null at that index.
     * The method then queues or sends CreateMessage with the text, the Ids and an empty third
     * argument, and resets the input. It always returns true.
     */
    boolean sendMessage() {
        String[] filesId = new String[attach.size()];
        if (attach.size() > 0) {
            for (int i = 0; i < attach.size(); i++) {
                try {
                    filesId[i] = attach.get(i).getString("Id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The arguments are captured in the call, so clearing the text field and attach afterwards
        // does not change what a queued command sends.
        addToQueue("CreateMessage", messageTextView.getText().toString(), filesId, "");
        messageTextView.setText("");
        linearLayoutAddContent.removeAllViews();
        attach.clear();
        return true;
    }

    private void openImageIntent() {
        // This check counts uploaded Ids in attach, unlike the row count checked in onClick.
        if (attach.size() <= 10) {
            // The camera target is a timestamp-named file under AppImages. Its URI is kept in
            // outputFileUri because a camera result may carry no data and onActivityResult then
            // reads the field.
            final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "AppImages" + File.separator);
            root.mkdirs();
            final String fname = System.currentTimeMillis() + ".jpg";
            final File imageFile = new File(root, fname);
            outputFileUri = Uri.fromFile(imageFile);

            final List<Intent> cameraIntents = new ArrayList<Intent>();
            final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = getPackageManager();
            // One explicit intent per installed camera activity, each told through EXTRA_OUTPUT to
            // write to the same target file.
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntents.add(intent);
            }
            final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The chooser wraps the gallery pick and lists the cameras as extra initial choices.
            // Request code 1 is the only code onActivityResult handles.
            final Intent chooserIntent = Intent.createChooser(galleryIntent, "Выбрать документ");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
            startActivityForResult(chooserIntent, 1);
        } else {
            Toast.makeText(this, "Можно загрузить не более 10 файлов одновременно", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Uploads one picked image for one loader row. The send button is disabled for the duration of
     * the upload.
     */
    class SendFileUri extends AsyncTask<Void, Void, JSONObject> {

        private Uri uri;
        private String name;
        private View view;

        /**
         * The passed name is replaced in doInBackground by a timestamp name, which is also sent as
         * the X-File-Name header.
         */
        public SendFileUri(Uri uri, View view, String name) {
            this.uri = uri;
            this.name = name;
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            buttonSend.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            File tempImage = null;
            name = System.currentTimeMillis() + ".jpg";
            try {
                InputStream ist = getContentResolver().openInputStream(uri);

                // Decoding and then compressing to JPEG at quality 100 means any format
                // BitmapFactory can read is uploaded as a JPEG written to the external storage
                // root.
                Bitmap bitmap = BitmapFactory.decodeStream(ist, null, null);
                if (bitmap == null) {
                    // not an image, or the camera wrote nothing: nothing to upload
                    return new JSONObject();
                }
                tempImage = new File(Environment.getExternalStorageDirectory(), name);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(tempImage));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new JSONObject();
            }

            String result = "";
            final JSONObject[] answer = new JSONObject[]{new JSONObject()};
            LOG.d("start", "start");
            LOG.d("file", tempImage.exists() + "");
            try {

                HttpClient httpclient = HTTPClient.getHttpClient();
                HttpPost httpPost = new HttpPost(MainApplication.url + "fileservice/upload");

                // The body is the raw file bytes; multipart/form-data is only the declared content
                // type.
                FileEntity fileEntity = new FileEntity(tempImage, "multipart/form-data");


                httpPost.addHeader("X-File-Name", name);
                httpPost.addHeader("X-Version", Urls.versionOfApi);

                httpPost.setEntity(fileEntity);
                HttpResponse response = httpclient.execute(httpPost);


                InputStream inputStream = response.getEntity().getContent();

                if (inputStream != null) {
                    result = MainApplication.convertStreamToString(inputStream);
                } else {
                    result = "Did not work!";
                }
            } catch (Exception e) {
                LOG.d("InputStream", e.getLocalizedMessage());

            }

            LOG.d("result", result);

            // If the body is not JSON, answer[0] stays an empty object. getBoolean("success") then
            // throws, and the empty object is returned, so nothing is attached.
            try {
                answer[0] = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LOG.d("finish", "finish");

            try {
                // The temporary JPEG is deleted on both the success path and the fallback path.
                if (answer[0].getBoolean("success")) {
                    tempImage.delete();
                    return answer[0];
                }
                LOG.d("error", "error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tempImage.delete();
            return answer[0];
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            buttonSend.setEnabled(true);
            try {
                if (jsonObject.getBoolean("success")) {
                    try {
                        final JSONObject id = new JSONObject().put("Id", jsonObject.getJSONObject("result").getString("Id"));
                        attach.add(id);
                        ImageButton imageButtonDelete = (ImageButton) view.findViewById(R.id.imageButtonDelete);
                        imageButtonDelete.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                attach.remove(id);
                                view.setVisibility(View.GONE);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    View progressBar = view.findViewById(R.id.progressBar123);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely.
        if (resultCode == RESULT_OK) {
            Uri selectedImageUri = null;
            if (requestCode == 1) {
                final boolean isCamera;
                // No data is taken to mean a camera that wrote to EXTRA_OUTPUT. Otherwise only an
                // ACTION_IMAGE_CAPTURE action counts as camera, and the gallery's data URI is
                // used. For any request code other than 1 the URI stays null and only a log line
                // follows.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }
                if (isCamera) {
                    selectedImageUri = outputFileUri;
                } else {
                    selectedImageUri = data == null ? null : data.getData();
                }
            }
            LOG.d("selectedImageUri", selectedImageUri == null ? "null" : selectedImageUri.getPath());
            // The row is inflated before the null check but added to the strip only when there is
            // a URI to preview and upload.
            View loaderRow = View.inflate(this, R.layout.filer_loader, null);
            if(selectedImageUri==null){
                LOG.d("imagePickerError", "ChatActivity");
            }else {
                linearLayoutAddContent.addView(loaderRow);
                MainApplication application = (MainApplication) getApplicationContext();
                // The application's image loader shows the preview, and the same row goes to the
                // upload task so its result can wire the delete button and progress bar.
                application.imageLoader.displayImage(selectedImageUri.toString(), (ImageView) loaderRow.findViewById(R.id.imageView));
                new SendFileUri(selectedImageUri, loaderRow, "tempFile").execute();
            }
        }
    }

    /**
     * Single entry point for hub commands. Arguments are logged with Arrays.toString, or omitted
     * when there are none.
     */
    public void addToQueue(final String command, final Object... args) {
        EMP.d(LOG_TAG, "addToQueue(" + command + ", " + ((args != null && args.length > 0) ?
                Arrays.toString(args): "") + ");");
        // Only Connected invokes at once; any other state, including null before the first
        // callback, buffers the command.
        if (state == ConnectionState.Connected) {
            hubProxy.invoke(command, args);
        } else {
            queue.add(new Runnable() {
                @Override
                public void run() {
                    hubProxy.invoke(command, args);
                }
            });
        }
        // A Disconnected state also restarts the connection; the buffered command runs when the
        // new connection reports Connected.
        if (state == ConnectionState.Disconnected) {
            restartHub();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        initHub();
    }

    @Override
    protected void onStop() {
        super.onStop();
        hubConnection.disconnect();
    }

    /**
     * Disconnects the current connection, then initHub replaces hubConnection, hubProxy and the
     * dialog. state is updated only by the new connection's callbacks.
     */
    public void restartHub() {
        hubConnection.disconnect();
        initHub();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
