/*
 * Shows an anonymous chat as a list with the newest message at the bottom, and loads older pages
 * from the server each time the user scrolls to the top. onStart builds the list, a top progress
 * header and the adapter, then starts loader 0. onScroll restarts that loader whenever the first
 * row is visible and hasMore allows it. onLoadFinished merges each page into the shared messages
 * list and keeps the same rows on screen. A layout listener keeps the last message visible when
 * the soft keyboard opens while the user is at the bottom, and attachment clicks open an image,
 * open a local copy of the file or start a download.
 */
package ru.rennezo.beat24.firstdownload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.api.DownloadService;
import ru.rennezo.beat24.api.HTTPClient;
import ru.rennezo.beat24.api.Urls;
import ru.rennezo.beat24.chat.ChatAdapter;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.File;
import ru.rennezo.beat24.objects.Message;
import ru.rennezo.beat24.utils.FileUtils;

public class FirstChatListViewLazyFragment extends ListFragment implements AbsListView.OnScrollListener, ViewTreeObserver.OnGlobalLayoutListener, LoaderManager.LoaderCallbacks<FirstChatListViewLazyFragment.MessagesLoader.MessageLoaderResult>, ChatAdapter.OnMessageClickListener {
    private static final String LOG_TAG = FirstChatListViewLazyFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private ChatAdapter chatAdapter;
    /**
     * Page sent with the next request; it advances only after a non-null result, so each load asks
     * for the page after the last one received.
     */
    private int pageNumber = 1;
    /**
     * Gate for loading: onStart and onScroll set it false before a load, and only a non-null
     * result sets it again, so a failed load stops further paging.
     */
    volatile boolean hasMore = true;
    private String hubToken;
    /**
     * 100 dp in pixels, e.g. density 2.0 gives 200 px; a height gap at least this large is taken
     * as the keyboard being shown.
     */
    private float keyboardHeight;
    private List<Message> messages;
    /**
     * v, index and top are written in onPause and read by onResume to restore the scroll position;
     * both ints start at 0.
     */
    View v;
    int index;
    int top;

    /**
     * True once the list has reached its bottom; cleared by changeState only after the list has
     * stayed away from the bottom for a second.
     */
    private boolean lastItemVisible = false;
    /**
     * Stops onGlobalLayout from selecting the last row on two layout passes in a row.
     */
    private boolean adjusted = false;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messages = new ArrayList<>();
        keyboardHeight = getActivity().getResources().getDisplayMetrics().density * 100;
        // newInstance puts the token here; it is sent as the Authorization header of every page
        // request.
        hubToken = getArguments().getString("hubToken");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (chatAdapter != null) { // back from the camera or gallery: the list and its loader are set up
            return;
        }
        getListView().setDivider(new ColorDrawable(Color.WHITE));
        // Rows fill from the bottom up, so the newest message sits above the input area.
        getListView().setStackFromBottom(true);
        setRetainInstance(true);

        View footer = getActivity().getLayoutInflater().inflate(R.layout.progress_bar_footer, getListView(), false);
        progressBar = (ProgressBar) footer.findViewById(R.id.progressBar);
        // The progress footer is added as a header, at the top of the list where older pages are
        // inserted.
        getListView().addHeaderView(footer);
        progressBar.setVisibility(View.INVISIBLE);

        chatAdapter = new ChatAdapter(this);
        setListAdapter(chatAdapter);

        // Keeps onScroll, which fires with firstVisibleItem 0 on the still empty list, from
        // restarting the loader while the first page loads.
        hasMore = false;
        getLoaderManager().initLoader(0, null, this);

        getListView().setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    Runnable changeState = new Runnable() {
        @Override
        public void run() {
            lastItemVisible = false;
            adjusted = false;
        }
    };

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean atBottom;

        // Example: 20 rows, first visible 15, 5 visible gives 15 + 5 = 20, so the list is at its
        // bottom.
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
        if (firstVisibleItem == 0 && hasMore) {
            LOG.d(LOG_TAG, "" + firstVisibleItem);
            // initLoader with an existing id reuses the old loader and its result, so the old one
            // is destroyed to get a new loader built with the current pageNumber.
            if (getLoaderManager().getLoader(0) != null) {
                getLoaderManager().destroyLoader(0);
            }
            getLoaderManager().initLoader(0, null, this);
            hasMore = false;
        }

        // Each scroll event cancels the pending reset, so the one-second timer restarts on every
        // move.
        getListView().removeCallbacks(changeState);

        // Away from the bottom after being there: schedule the reset. Back at the bottom: the
        // pending reset was cancelled above and the flag is set again.
        if (lastItemVisible && !atBottom && getView() != null) {
            getListView().postDelayed(changeState, 1000);

        } else if (atBottom) {
            lastItemVisible = true;
        }
    }

    public static FirstChatListViewLazyFragment newInstance(String hubToken) {
        FirstChatListViewLazyFragment chatListViewLazyFragment = new FirstChatListViewLazyFragment();
        Bundle args = new Bundle();
        args.putString("hubToken", hubToken);
        chatListViewLazyFragment.setArguments(args);
        return chatListViewLazyFragment;
    }

    /**
     * Requires onStart to have run, since chatAdapter is created there.
     */
    public void addNewMessage(Message message) {
        messages.add(message);
        chatAdapter.setMessages(messages);

        // Posted so the selection runs after the list has taken in the new adapter data.
        getListView().postDelayed(
                new Runnable() {
                    public void run() {
                        getListView().setSelection(getListAdapter().getCount() - 1);
                    }
                }, 0
        );

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            if (getView().getViewTreeObserver().isAlive()) {
                // Registered here and removed in onPause, so keyboard checks run only while the
                // fragment is resumed.
                getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
            if (getListView() != null) {
                // Restores the row and pixel offset saved by onPause; the first resume uses 0 and
                // 0.
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            // removeOnGlobalLayoutListener exists from API 16; older versions only have the
            // deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            if (getListView() != null) {
                index = getListView().getFirstVisiblePosition();
                v = getListView().getChildAt(0);
                // Offset of the first visible row from the list's top padding, the form
                // setSelectionFromTop expects.
                top = (v == null) ? 0 : (v.getTop() - getListView().getPaddingTop());
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        int rootHeight = getActivity().findViewById(android.R.id.content).getRootView().getHeight();
        int contentHeight = getActivity().findViewById(android.R.id.content).getHeight();

        // a large difference means the soft keyboard is shown
        int heightDiff = rootHeight - contentHeight;

        EMP.d(this, "h1: " + rootHeight);
        EMP.d(this, "h1: " + contentHeight);
        EMP.d(this, "l: " + lastItemVisible);
        // Example: density 2 gives a 200 px threshold; root 1920 and content 1100 give a gap of
        // 820, so if the user was at the bottom the last row is selected. Any pass that does not
        // select clears adjusted.
        if (!adjusted && (heightDiff) >= (keyboardHeight) && lastItemVisible) {
            EMP.d(this, "setListSelection to last item");
            getListView().setSelection(getListAdapter().getCount() - 1);

            adjusted = true;
        } else {
            adjusted = false;
        }
    }

    @Override
    public Loader<MessagesLoader.MessageLoaderResult> onCreateLoader(int id, Bundle bundle) {
        // Shown for each new loader and hidden only in onLoadFinished on a non-null result.
        progressBar.setVisibility(View.VISIBLE);
        // The loader keeps the page number it was built with; later changes to pageNumber do not
        // affect it.
        return new MessagesLoader(getActivity(), hubToken, pageNumber);
    }

    @Override
    public void onLoadFinished(Loader<MessagesLoader.MessageLoaderResult> messageLoaderResultLoader, MessagesLoader.MessageLoaderResult messageLoaderResult) {
        if (messageLoaderResult != null) {
            pageNumber++;
            hasMore = messageLoaderResult.hasMore;

            // Taken before the prepend so the selection below can shift by the number of added
            // rows.
            int position = getListView().getFirstVisiblePosition();

            // Removing the loaded messages first keeps rows that are already present from being
            // duplicated (by Message.equals), then the sort puts everything in Message's natural
            // order.
            messages.removeAll(messageLoaderResult.messages);
            messages.addAll(0, messageLoaderResult.messages);
            Collections.sort(messages);

            chatAdapter.setMessages(messages);

            progressBar.setVisibility(View.GONE);

            // Example: first visible position 0 and a page of 20 messages selects position 20, so
            // the rows that were on screen stay there.
            getListView().setSelection(messageLoaderResult.messages.size() + position);
        }
    }

    @Override
    public void onLoaderReset(Loader<MessagesLoader.MessageLoaderResult> messageLoaderResultLoader) {
    }

    public static final class MessagesLoader extends CoreAsyncTaskLoader<MessagesLoader.MessageLoaderResult> {

        private final int page;
        private final String hubToken;
        /**
         * Endpoint is Urls.apiUri plus the path segments anonymousmessages and getmessages.
         */
        private Uri uri = Urls.apiUri.buildUpon().appendPath("anonymousmessages").appendPath("getmessages").build();

        public MessagesLoader(Context context, String hubToken, int page) {
            super(context);
            this.hubToken = hubToken;
            this.page = page;
        }

        /**
         * Returns null on IOException, or when the body is not JSON, or when success is missing or
         * false, or when result is absent or lacks Messages or HasMore.
         */
        @Override
        public MessageLoaderResult loadInBackground() {
            MessageLoaderResult res = null;
            try {
                HttpClient httpclient = HTTPClient.getHttpClient();
                // The page number goes in the Page query parameter.
                HttpGet http = new HttpGet(uri.toString() + "?Page=" + page);
                http.setHeader("Content-type", "application/json");
                http.setHeader("Authorization", hubToken);
                http.setHeader("X-Version", Urls.versionOfApi);
                HttpResponse resp = httpclient.execute(http);
                String json = EntityUtils.toString(resp.getEntity());
                EMP.d(LOG_TAG, "request: " + http.getURI());
                EMP.d(LOG_TAG, "response: " + json);
                JsonParser parser = new JsonParser();
                // A body that does not parse throws JsonParseException, and one that is not an
                // object throws IllegalStateException; both are caught below.
                JsonObject jsonObject = parser.parse(json).getAsJsonObject();
                if (jsonObject.has("success") && jsonObject.get("success").getAsBoolean() && jsonObject.has("result")) {
                    jsonObject = jsonObject.get("result").getAsJsonObject();
                    JsonElement messagesJson = jsonObject.get("Messages");

                    Gson gson = new Gson();
                    // The anonymous subclass captures the generic type List<Message> so Gson can
                    // build a typed list.
                    Type collectionType = new TypeToken<List<Message>>() {
                    }.getType();
                    // Gson returns null for a null element, so a result without Messages ends in
                    // the null check below.
                    List<Message> messages = gson.fromJson(messagesJson, collectionType);
                    if (messages == null || !jsonObject.has("HasMore")) {
                        return null;
                    }
                    for (int j = 0; j < messages.size(); j++) {
                        // Sets sent to 1 on every loaded message before it reaches the fragment.
                        messages.get(j).sent = 1;
                    }
                    res = new MessageLoaderResult(messages, jsonObject.get("HasMore").getAsBoolean());
                }
            } catch (IOException | JsonParseException | IllegalStateException e) {
                // On any caught exception res stays null, which onLoadFinished ignores.
                e.printStackTrace();
            }
            return res;
        }

        /**
         * One page of messages plus the server's HasMore flag, which onLoadFinished copies into
         * the fragment's hasMore.
         */
        public static class MessageLoaderResult {
            List<Message> messages;
            boolean hasMore;

            public MessageLoaderResult(List<Message> messages, boolean hasMore) {
                this.messages = messages;
                this.hasMore = hasMore;
            }
        }
    }

    @Override
    public void onMessageClick(ChatAdapter.ViewHolder holder) {
    }

    @Override
    public void onMessageLongClick(ChatAdapter.ViewHolder holder) {
    }

    @Override
    public void onAttachmentClick(Uri uri, File file) {
        // A null uri does nothing.
        if (uri != null) {
            File.FILE_TYPE type = file.getFileType();
            EMP.d(LOG_TAG, "onAttachmentClick(" + uri + ", " + type + ");");
            if (type == File.FILE_TYPE.IMAGE) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/*");
                startActivity(intent);
            } else {
                if (type == File.FILE_TYPE.UNSUPPORTED) {
                    return;
                }
                // Other supported files are opened from the local copy if it exists; otherwise a
                // download is started.
                java.io.File f = FileUtils.getAttachmentFile(file);
                if (f.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    intent.setDataAndType(Uri.fromFile(f), file.mimeType);

                    // Checking for a handling app first avoids starting an intent that no app can
                    // take.
                    List<ResolveInfo> viewers = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                    if (viewers.size() > 0) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "На устройстве нет приложений для открытия даного типа файлов", Toast.LENGTH_LONG).show();
                        // Fallback: offers to open the folder holding the file with any type, only
                        // if some app can handle that.
                        intent.setDataAndType(Uri.fromFile(f.getParentFile()), "*/*");
                        if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                            startActivity(intent);
                        }
                    }
                } else {
                    downloadFile(uri, file);
                }
            }
        }
    }

    private void downloadFile(Uri uri, File file) {
        EMP.d(LOG_TAG, "downloadFile(" + uri + ");");
        Toast.makeText(getActivity(), "Начинаем загрузку...", Toast.LENGTH_LONG).show();
        // DownloadService gets the uri as its data and the file as JSON in the "file" extra.
        getActivity().startService(new Intent(getActivity(), DownloadService.class).setData(uri).putExtra("file", file.toJson()));
    }

}
