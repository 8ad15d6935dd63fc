/*
 * Keeps a SignalR hub connection to the API open inside an Android Service and links it to the
 * app's local content provider. Intent extras given to onStartCommand become hub calls through
 * addToQueue. That method invokes at once when Connected; otherwise it stores a Runnable that
 * stateChanged runs on the next Connected transition. Hub pushes for new messages, new themes,
 * unread counts and read receipts are written as rows through the content resolver. Attached files
 * are first uploaded on a worker thread, whose callback is posted back to the service Handler
 * before the hub call is made. A connectivity receiver and the error callback restart the
 * connection or stop the service.
 */
package ru.rennezo.beat24.api.signalR;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hugo.weaving.DebugLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler3;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler4;
import microsoft.aspnet.signalr.client.transport.NegotiationException;

import ru.rennezo.beat24.api.HTTPClient;
import ru.rennezo.beat24.api.Urls;
import ru.rennezo.beat24.api.errors.ConnectionError;
import ru.rennezo.beat24.api.errors.InternalServerError;
import ru.rennezo.beat24.core.CoreApplication;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.File;
import ru.rennezo.beat24.objects.FileResponse;
import ru.rennezo.beat24.objects.Message;
import ru.rennezo.beat24.objects.Resolver;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.provider.Contract;

/**
 * Implements the SignalR callback interfaces itself, so startHub can pass this instance as the
 * connection logger and as its state and error listener.
 */
public class SignalRService extends Service implements StateChangedCallback, ErrorCallback, Logger {

    private static final String LOG_TAG = SignalRService.class.getSimpleName();
    private HubConnection hubConnection;
    private HubProxy hubProxy;
    private Gson gson;
    /**
     * Set only by onError, on an authentication IOException, and never reset here; once true,
     * onStartCommand ignores every command and returns START_NOT_STICKY.
     */
    private boolean reAuth = false;
    /**
     * Mirrors the last state passed to stateChanged and starts as Disconnected. Until the first
     * callback arrives, each addToQueue call both queues its command and triggers restartHub.
     */
    private ConnectionState state = ConnectionState.Disconnected;
    private String hubToken;
    /**
     * FIFO of pending hub invocations, filled by addToQueue and drained only when stateChanged
     * sees Connected.
     */
    public Queue<Runnable> queue = new LinkedList<Runnable>();
    /**
     * Created in onCreate, so it is bound to the main looper; upload callbacks use it to leave the
     * worker thread.
     */
    private Handler handler;

    /**
     * Handles the four-argument displayNewMessage push: it saves the message as delivered, saves
     * the enclosing theme, then asks the server for a fresh unread count.
     */
    private SubscriptionHandler4<JsonElement, JsonElement, JsonElement, JsonElement> displayNewMessageHandler = new SubscriptionHandler4<JsonElement, JsonElement, JsonElement, JsonElement>() {
        @Override
        public void run(final JsonElement themeID, final JsonElement messageJson, final JsonElement themeJson, final JsonElement localIdJson) {
            EMP.d(LOG_TAG, "run(themeID: " + themeID + ", message: " + messageJson + ", theme: " + themeJson + ", localID: " + localIdJson + ");");

            // The numeric Role is replaced in place by its serialized name, so the Gson parse of
            // messageJson below sees the rewritten author.
            JsonObject userJsonObject = messageJson.getAsJsonObject().get("Author").getAsJsonObject();
            userJsonObject.addProperty("Role", Resolver.Role.fromInt(userJsonObject.get("Role").getAsInt()).getSerializeName());

            Message message = gson.fromJson(messageJson,Message.class);
            // The theme id comes from the separate first argument and overrides any value parsed
            // from the message JSON.
            message.themeID = themeID.getAsInt();

            // A non-empty local id echoed by the server is kept; an empty one is replaced by a
            // random UUID, so every saved message carries a local id.
            String tempID = localIdJson.getAsString();
            if (!TextUtils.isEmpty(tempID)) {
                message.localID = localIdJson.getAsString();
            }else{
                message.localID = UUID.randomUUID().toString();
            }
            // sent is 0 for rows not yet delivered (stateChanged resends those), 1 once the server
            // has them, and 2 after a read receipt.
            message.sent = 1;
            message.save(getContext());

            Theme t = Theme.fromJsonTree(themeJson);
            t.save(getContext());

            addToQueue("UpdateUnreadMessagesCount");
        }
    };

    /**
     * Registered for both displayNewMobileTheme and displayNewTheme; the theme and its first
     * message are saved under the same echoed local id.
     */
    private SubscriptionHandler3<JsonElement, JsonElement, JsonElement> displayNewThemeHandler = new SubscriptionHandler3<JsonElement, JsonElement, JsonElement>() {
        @Override
        public void run(final JsonElement themeJson, final JsonElement messageJson, final JsonElement localIdJson) {
            EMP.d(LOG_TAG, "run(theme: " + themeJson + ", localID: " + localIdJson + ");");

            String localID = localIdJson.getAsString();

            JsonObject jsonObject = messageJson.getAsJsonObject();
            // DateCreated may arrive as a floating-point number. It is truncated to a long before
            // Message.fromJson parses it; for example, 1.5E12 becomes 1500000000000.
            jsonObject.addProperty("DateCreated", (long) jsonObject.get("DateCreated").getAsDouble());

            Theme t = Theme.fromJsonTree(themeJson);
            t.localID = localID;
            t.save(getContext());

            Message m = Message.fromJson(jsonObject.toString());
            m.localID = localID;
            m.sent = 1;
            m.save(getContext());

            // After the theme is saved, its server id is copied into every message row whose
            // themeLocalId matches. This links messages that were written before the theme had a
            // server id.
            ContentValues cv = new ContentValues();
            cv.put("themeID", t.id);

            getContentResolver().update(Contract.Messages.CONTENT_URI, cv, "themeLocalId = ? ", new String[]{t.localID});
        }
    };

    /**
     * Writes the Total field of the pushed object into the Unread table, always under _id 0.
     */
    private SubscriptionHandler1<JsonElement> updateUnreadMessageCountHandler = new SubscriptionHandler1<JsonElement>() {
        @Override
        public void run(final JsonElement unread) {
            EMP.d(LOG_TAG, "run(unread: " + unread + ");");
            ContentValues cv = new ContentValues();
            cv.put("_id", 0);
            cv.put("UnreadNumber", unread.getAsJsonObject().get("Total").getAsInt());
            getContentResolver().insert(Contract.Unread.CONTENT_URI, cv);
        }
    };

    /**
     * Takes only the first element of the pushed array as the message Id and marks that row read
     * (sent = 2). For [42, 43], only Id 42 is updated.
     */
    private SubscriptionHandler1<JsonElement> displayReadMessageHandler = new SubscriptionHandler1<JsonElement>() {
        @Override
        public void run(final JsonElement displayReadMessage) {
            EMP.d(LOG_TAG, "run(displayReadMessage: " + displayReadMessage + ");");

            long id = displayReadMessage.getAsJsonArray().get(0).getAsLong();
            ContentValues cv = new ContentValues();
            cv.put("sent", 2);

            getContentResolver().update(Contract.Messages.CONTENT_URI, cv, "Id = ? ", new String[]{String.valueOf(id)});
        }
    };
    NetworkStateReceiver networkStateReceiver;

    /**
     * Returns no binder, so clients can only start the service; all commands come in through
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        EMP.d(LOG_TAG, "onBind()");
        return null;
    }

    /**
     * The receiver is registered here and unregistered in onDestroy. The SignalR state flag set to
     * true here is set back to false in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        networkStateReceiver = new NetworkStateReceiver();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        handler = new Handler();
        EMP.d(LOG_TAG, "onCreate()");
        gson = new Gson();
        CoreApplication.setSignalRState(this, true);
    }


    /**
     * Each call builds a new connection and proxy from the token stored under "tokenHub" (which
     * may be null). The new proxy has no handlers until stateChanged registers them on Connected.
     */
    public void startHub() {
        hubToken = getSharedPreferences("userIdToken", Context.MODE_PRIVATE).getString("tokenHub", null);
        EMP.d(LOG_TAG, "hubToken: " + (hubToken != null ? "<set>" : null));
        hubConnection = new HubConnection(Urls.apiUrl, "", true, this);
        hubConnection.setTokenHub(hubToken);
        hubProxy = hubConnection.createHubProxy("messagesHub");
        hubConnection.stateChanged(this);
        hubConnection.error(this);

        // Adds the Authorization header both to the connection-wide headers and to each request,
        // and only when it is absent, so a header that is already present is not overwritten.
        hubConnection.setCredentials(new Credentials() {
            @Override
            public void prepareRequest(Request request) {
                EMP.d(this, "prepareRequest()");

                String headerName = "Authorization";

                Map<String, String> headers = hubConnection.getHeaders();
                if (!headers.containsKey(headerName)) {
                    headers.put(headerName, hubToken);
                }

                if (!request.getHeaders().containsKey(headerName)) {
                    request.addHeader(headerName, hubToken);
                }
            }
        });

        // start returns without waiting for the connection; progress is reported through
        // stateChanged and onError.
        hubConnection.start();
    }

    /**
     * Expects startHub to have run at least once, because it dereferences hubConnection before
     * building a replacement.
     */
    public void restartHub() {
        hubConnection.disconnect();
        startHub();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hubConnection.disconnect();
        CoreApplication.setSignalRState(this, false);
        unregisterReceiver(networkStateReceiver);
    }

    /**
     * Commands are matched without regard to case, and unknown commands are ignored. The hub is
     * started lazily on the first command, unless reAuth has already stopped the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EMP.d(LOG_TAG, "onStartCommand()");

        if (reAuth) {
            return START_NOT_STICKY;
        }

        if (hubConnection == null) {
            startHub();
        }

        if (intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            Bundle b = intent.getExtras();

            String command = b.getString("command");

            if ("CreateTheme".equalsIgnoreCase(command)) {
                createTheme(b.getString("localID"));
            }else if ("CreateMessage".equalsIgnoreCase(command)) {
                createMessage(b.getString("localID"));
            }else if ("CloseTheme".equalsIgnoreCase(command)) {
                addToQueue("CloseTheme", b.getInt("themeID"));
            }else if ("ReopenTheme".equalsIgnoreCase(command)) {
                addToQueue("ReopenTheme", b.getInt("themeID"));
            }else if ("RateTheme".equalsIgnoreCase(command)) {
                addToQueue("RateTheme", b.getInt("themeID"), b.getBoolean("rate"));
            }else if ("UpdateUnreadMessagesCount".equalsIgnoreCase(command)) {
                addToQueue("UpdateUnreadMessagesCount");
            }else if ("ReadMessages".equalsIgnoreCase(command)) {
                // Converts the ArrayList<Integer> into an int[] (for example [3, 5] becomes {3,
                // 5}). Wrapping it in Object[] leaves args with one element, so the hub receives
                // the ids as a single array parameter.
                List<Integer> idsIntegers = b.getIntegerArrayList("ids");
                int[] ids = new int[idsIntegers.size()];
                for (int i = 0; i < idsIntegers.size(); i++) {
                    ids[i] = idsIntegers.get(i);
                }
                EMP.d(LOG_TAG, "readMessages(" + Arrays.toString(ids) + ");");
                addToQueue("ReadMessages", new Object[]{ids});
                // Queued after ReadMessages, so in FIFO order the count is requested only after
                // the reads are sent.
                addToQueue("UpdateUnreadMessagesCount");
            }else if ("ReadTheme".equalsIgnoreCase(command)) {
                addToQueue("ReadTheme", b.getInt("themeID"));
            }

            return super.onStartCommand(intent, flags, startId);
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * On Connected it joins the group, requests the unread count and registers the push handlers.
     * On Reconnecting it drops the library's own reconnection and builds a fresh connection. On
     * Disconnected it does nothing.
     */
    @Override
    public void stateChanged(ConnectionState oldState, ConnectionState newState) {
        EMP.d(LOG_TAG, "stateChanged(" + oldState + ", " + newState + ");");
        state = newState;
        if (newState == ConnectionState.Connected) {
            hubProxy.invoke("JoinGroup");
            hubProxy.invoke("updateUnreadMessagesCount");
            hubProxy.on("displayNewMessage", displayNewMessageHandler, JsonElement.class, JsonElement.class, JsonElement.class, JsonElement.class);
            hubProxy.on("displayNewMobileTheme", displayNewThemeHandler, JsonElement.class, JsonElement.class, JsonElement.class);
            hubProxy.on("displayNewTheme", displayNewThemeHandler, JsonElement.class, JsonElement.class, JsonElement.class);
            hubProxy.on("updateUnreadMessagesCount", updateUnreadMessageCountHandler, JsonElement.class);
            hubProxy.on("displayReadMessage", displayReadMessageHandler, JsonElement.class);
            // Unsent messages are not queued (addToQueue): they are rebuilt from rows with
            // sent = 0, oldest first. Because state is already Connected, each resend is invoked
            // directly; the other queued calls follow.
            // resend messages that were stored locally but not yet sent
            Cursor c = getContentResolver().query(Contract.Messages.CONTENT_URI, null, "sent = ? ", new String[]{String.valueOf(0)}, "DateCreated ASC");
            while(c.moveToNext()) {
                createMessage(Message.fromCursor(c).localID);
            }

            // state is already Connected while the queue drains, so any addToQueue call made
            // during a Runnable invokes directly instead of re-queuing.
            if (queue != null && queue.size() > 0) {
                while (!queue.isEmpty()) {
                    Runnable command = queue.remove();
                    command.run();
                    EMP.d(LOG_TAG, "invokeCommand()");
                }
            }

        } else if(newState == ConnectionState.Reconnecting) {
            restartHub();
        } else if(newState == ConnectionState.Disconnected) {
        }
    }

    /**
     * Discards all library log output.
     */
    @Override
    public void log( String s, LogLevel logLevel ) {
    }

    /**
     * Only an IOException whose message equals the authentication-challenge text (ignoring case)
     * stops the service. The reAuth check makes stopSelf run once; every other error is only
     * logged.
     */
    @Override
    public synchronized void onError(Throwable throwable) {
        EMP.e(LOG_TAG, "onError", throwable);
        if (throwable instanceof IOException){
            String msg = throwable.getMessage();
            EMP.e(this, "IOException: " + msg);
            if (!TextUtils.isEmpty(msg)){
                if (!reAuth && "No authentication challenges found".equalsIgnoreCase(msg)){
                    reAuth = true;
                    EMP.e(this, "need to reAuf");
                    stopSelf();
                }
            }
        } else if (throwable instanceof NegotiationException){
        }
    }

    /**
     * Loads the locally stored theme by its local id and does nothing if none exists. The
     * CreateTheme hub call is sent either directly or after the attached files are uploaded.
     */
    public void createTheme(String localID) {
        EMP.d(LOG_TAG, "createTheme(" + localID + ");");
        final Theme theme = Theme.loadTheme(this, localID);
        if (theme != null) {
            // An empty title falls back to the first 50 characters of the last message text: a
            // 120-character text yields characters 0 to 49. With no text but with files, a fixed
            // title is used instead.
            if (TextUtils.isEmpty(theme.title) && !TextUtils.isEmpty(theme.lastMessageText)){
                theme.title = theme.lastMessageText.length() > 50 ? theme.lastMessageText.substring(0, 50) : theme.lastMessageText;
            }else if (TextUtils.isEmpty(theme.title) && theme.files.size() > 0){
                theme.title = "Отправка документа";
            }
            // With files, CreateTheme goes out only once the upload callback runs on the main
            // thread, after the saves below have finished; the call carries only the ids of files
            // that uploaded. Without files, an empty string stands in for the file ids.
            if (theme.files != null && theme.files.size() != 0) {
                uploadFiles(theme.files, new FileUploadCallback() {
                    @Override
                    public void call(List<String> fileIds) {
                        addToQueue("CreateTheme", theme.title, theme.lastMessageText, fileIds.toArray(), theme.localID);
                    }
                });
            }else{
                addToQueue("CreateTheme", theme.title, theme.lastMessageText, "",  theme.localID);
            }
            theme.save(getContext());
            // Stores the theme's first message locally under the theme's local id, with the same
            // files and text.
            Message m = new Message();
            m.themeID = theme.id;
            m.localID = theme.localID;
            m.files = theme.files;
            m.text = theme.lastMessageText;
            m.save(this);
        }
    }

    /**
     * Synchronized with addToQueue. stateChanged calls it for each unsent row, and onStartCommand
     * calls it for new ones.
     */
    public synchronized void createMessage(String localID) {
        final Message message = Message.loadMessage(this, localID);
        if (message != null) {
            EMP.d(LOG_TAG, "createMessage(" + localID + ");" + new GsonBuilder().setPrettyPrinting().create().toJson(message));

            // When the upload callback fires, addToQueue sends CreateMessage only if the state is
            // Connected at that moment.
            if (message.files != null && message.files.size() != 0) {
                uploadFiles(message.files, new FileUploadCallback() {
                    @Override
                    public void call(List<String> fileIds) {
                        EMP.d(LOG_TAG, "CreateMessage(" + message.text + ", " + message.themeID + ", " + Arrays.toString(fileIds.toArray()) + ", " + message.localID + ");");
                        addToQueue("CreateMessage", message.text, message.themeID, fileIds.toArray(), message.localID);
                    }
                });
            }else{
                addToQueue("CreateMessage", message.text, message.themeID, "", localID);
            }
        }
    }

    /**
     * Returns the service itself; anonymous handler classes use it where this would refer to the
     * handler.
     */
    public Context getContext() {
        return SignalRService.this;
    }
    /**
     * When Connected, the call goes out immediately. Otherwise it waits in queue until the next
     * Connected transition, except CreateMessage, which that transition rebuilds from the unsent
     * rows. A Disconnected state also forces a fresh connection so that transition can happen.
     */
    @DebugLog
    public synchronized void addToQueue(final String command, final Object ...args) {
        EMP.d(LOG_TAG, state + "addToQueue(" + command + ", " + ((args != null && args.length > 0) ? Arrays.toString(args) : "") + ");");
        if (state == ConnectionState.Connected) {
            hubProxy.invoke(command, args);
        } else if (!"CreateMessage".equals(command)) {
            queue.add(new Runnable() {
                @Override
                public void run() {
                    hubProxy.invoke(command, args);
                }
            });
        }
        if (state == ConnectionState.Disconnected){
            restartHub();
        }
    }

    /**
     * Receives the ids of the files that uploaded successfully, in list order, on the Handler's
     * thread.
     */
    private interface FileUploadCallback{
        void call(List<String> fileIds);
    }

    /**
     * Runs on the upload worker thread. Connection and server errors are printed and reported as
     * false. On success, the server's id, link and MIME type are copied into the file, and its
     * local name is kept when the server returns an empty one; the file is then marked uploaded
     * and saved.
     */
    private boolean uploadFile(File file){
        String filePath = getFilePath(Uri.parse(file.sourcePath));
        FileResponse fileResponse = null;
        try {
            fileResponse = new HTTPClient().uploadFile(getContext(), filePath);
        } catch (ConnectionError connectionError) {
            connectionError.printStackTrace();
        } catch (InternalServerError internalServerError) {
            internalServerError.printStackTrace();
        }
        boolean result = false;
        if (fileResponse != null){
            if (fileResponse.success){
                result = true;
                file.id = fileResponse.result.Id;
                file.link = fileResponse.result.link;
                file.mimeType = fileResponse.result.mimeType;
                file.name = TextUtils.isEmpty(fileResponse.result.name) ? file.name : fileResponse.result.name;
                file.uploaded = true;
                file.save(this);
            }
        }
        return result;
    }
    /**
     * A single thread uploads the files one after another. Failed files are left out, so three
     * files with the second failing give two ids. A null list gives an empty list, and the
     * callback is still posted.
     */
    private void uploadFiles(final List<File> files, final FileUploadCallback callback){
        EMP.d(LOG_TAG, "uploadFiles("+(files != null ? files.size() : 0)+");");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> fileIds = new ArrayList<>();
                if (files != null) {
                    for (int i = 0; i < files.size(); i++) {
                        File file = files.get(i);
                        boolean uploaded = uploadFile(file);
                        if (uploaded) {
                            fileIds.add(file.id);
                        }
                    }
                }
                if (callback != null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            EMP.d(LOG_TAG, "files upload finished. uploaded " + (fileIds != null ? fileIds.size() : 0) + " files");
                            callback.call(fileIds);
                        }
                    });
                }
            }
        }).start();
    }
    // content:// uris are copied into the cache dir so that a file path can be uploaded
    private String getFilePath(Uri uri){
        String result;
        if (uri.getScheme().compareTo("content") == 0) {
            try {
                // The cache copy is named by the current time in milliseconds, always with a .jpg
                // suffix. If copying throws an IOException, the URI's own path is returned
                // instead.
                java.io.File file = new java.io.File(getCacheDir(), String.valueOf(System.currentTimeMillis()) + ".jpg");
                file.getParentFile().mkdirs();
                if (!file.exists()) {
                    file.createNewFile();
                }
                String path = file.getPath();
                InputStream in = getContentResolver().openInputStream(uri);
                copyFile(in, path);
                in.close();
                result = path;
            } catch (IOException e) {
                e.printStackTrace();
                result = uri.getPath();
            }
        } else {
            result = uri.getPath();
        }
        return result;
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1. The output stream is closed in
     * finally; closing the input stream is left to the caller.
     */
    private void copyFile(InputStream in, String dstPath) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(new java.io.File(dstPath));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * The hub is restarted only when the network extra reports CONNECTED (not in the sticky
     * broadcast that comes on registering) and a probe request succeeds. The probe runs on its own
     * thread because Android forbids network calls on the main thread.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        /**
         * The probe and restartHub run on a new thread. The connectivity log lines run right away,
         * whatever the probe's result.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getExtras() != null) {
                final NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if(ni != null && ni.getState() == NetworkInfo.State.CONNECTED && !isInitialStickyBroadcast()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (hasActiveInternetConnection(context)) {
                                restartHub();
                            }
                        }
                    }).start();
                    Log.d("app", "Network connectivity changed to:" + ni.getState());
                    Log.i("app", "Network " + ni.getTypeName() + " connected");
                }
            }

            // A no-connectivity broadcast is only logged and does not change the connection.
            if(intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.d("app", "There's no network connectivity");
            }
        }


        /**
         * Counts as online only when the API base URL answers HTTP 200 within a 1500 ms connect
         * timeout. Any other status, or an IOException (which is logged), returns false.
         */
        public boolean hasActiveInternetConnection(Context context) {
            boolean connected = false;
            try {
                HttpURLConnection urlc = (HttpURLConnection) new URL(Urls.apiUrl).openConnection();
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1500);
                urlc.connect();
                connected = (urlc.getResponseCode() == 200);
            } catch (IOException e) {
                LOG.e("Internet connection", "Error checking internet connection", e);
            }

            return connected;
        }
    }
}
