/*
 * Loads a theme's messages on a worker thread, either from the local content provider or as one
 * page from the API, as chosen by the bundle's source key. The database path keeps its cursor open
 * with a content observer, so changes to the queried data trigger a reload. The API path parses
 * the JSON reply, sets each message's theme and sent state, and saves it. Both paths pass the
 * loaded ids to SignalR.readMessages. The cached result and the cursor are shared with the main
 * thread under the loader's monitor.
 */
package ru.rennezo.beat24.chat;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.api.signalR.SignalR;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.objects.Message;
import ru.rennezo.beat24.provider.Contract;

public class MessagesLoader extends CoreAsyncTaskLoader<MessagesLoader.MessageLoaderResult> {
	public static final String KEY_SOURCE = "type";
	public static final String KEY_THEME_ID = "themeID";
	public static final String KEY_PAGE = "page";

	/**
	 * 0 is also the getInt default, so a bundle without a source key takes the database path.
	 */
	public static final int SOURCE_DATABASE = 0;
	public static final int SOURCE_API = 1;

	private Cursor cursor;
	private final ContentObserver observer;
	/**
	 * Last delivered result, redelivered by onStartLoading after a restart.
	 */
	private MessageLoaderResult result;
	/**
	 * Set during each load and read by onCanceled and onReset to decide whether a cursor was
	 * opened.
	 */
	private int source;
	private final Bundle bundle;

	public MessagesLoader(Context context, Bundle bundle) {
		super(context);
		this.bundle = bundle;
		// The observer reacts to content changes on the registered cursor by reloading, or by
		// marking the loader changed while it is stopped.
		this.observer = new ForceLoadContentObserver();
	}

	@Override
	public MessageLoaderResult loadInBackground() {
		source = this.bundle.getInt(MessagesLoader.KEY_SOURCE);
		int themeID = this.bundle.getInt(MessagesLoader.KEY_THEME_ID);

		EMP.d(this, "load messages for theme: " + themeID + ", source: " + (source == SOURCE_API ? "API" : "DB"));

		List<Message> messages = null;
		boolean hasMore = false;

		if (source == SOURCE_DATABASE) {
			// Only the cursor, which the main thread also closes, is held under the lock. The API
			// branch waits on the network without it, so stopping the screen never waits for that.
			synchronized (this) {
				if (cursor != null) {
					// a cursor was already returned earlier
					cursor.unregisterContentObserver(observer);
					cursor.close();
				}

				cursor = getContext().getContentResolver().query(Contract.Messages.CONTENT_URI, null, "themeID = ?",
						new String[] { String.valueOf(themeID) }, "DateCreated ASC");

				// A null cursor yields a null result, which the fragment treats as clearing the
				// list.
				if (cursor == null) {
					return null;
				}

				try {
					// Ensure the cursor window is filled
					cursor.getCount();
					cursor.registerContentObserver(observer);
				} catch (RuntimeException ex) {
					cursor.close();
					throw ex;
				}

				messages = new ArrayList<Message>();
				List<Integer> messageIds = new ArrayList<Integer>();
				while (!cursor.isClosed() && cursor.moveToNext()) {
					Message message = Message.fromCursor(cursor);

					messages.add(message);
					messageIds.add(message.id);
				}

				SignalR.readMessages(getContext(), messageIds);
			}
		} else if (source == SOURCE_API) {
			int pageNumber = this.bundle.getInt(MessagesLoader.KEY_PAGE);

			// Runs on the worker thread; an empty or null reply gives a null result.
			String sJSON = ApiCommands.getMessages(themeID, pageNumber);

			if (TextUtils.isEmpty(sJSON)) {
				return null;
			}

			EMP.d(this, "messages: " + sJSON);

			JsonParser parser = new JsonParser();
			JsonObject jsonObject;
			try {
				jsonObject = parser.parse(sJSON).getAsJsonObject();
			} catch (JsonSyntaxException ex) {
				ex.printStackTrace();
				return null;
			}

			// Expects {"success": true, "result": {"Messages": [...], "HasMore": bool}}. Any other
			// reply returns a result with null messages and hasMore false.
			if (jsonObject.has("success") && jsonObject.get("success").getAsBoolean() && jsonObject.has("result")) {
				jsonObject = jsonObject.get("result").getAsJsonObject();

				Gson gson = new Gson();
				messages = gson.fromJson(jsonObject.get("Messages").getAsJsonArray(), new TypeToken<List<Message>>() {
				}.getType());
				hasMore = jsonObject.get("HasMore").getAsBoolean();
				int count = messages.size();
				Message message;

				List<Integer> messageIds = new ArrayList<Integer>();

				for (int i = 0; i < count; i++) {
					message = messages.get(i);
					message.themeID = themeID;
					// Unread messages get sent state 1, all others 2.
					message.sent = message.isUnread ? 1 : 2;

					messageIds.add(message.id);
					message.save(getContext());
				}

				SignalR.readMessages(getContext(), messageIds);
			}
		}

		return new MessageLoaderResult(messages, hasMore);
	}

	@Override
	public synchronized void deliverResult(MessageLoaderResult data) {
		// After a reset, data is dropped and nothing is delivered.
		if (isReset()) {
			if (data != null) {
				result = null;
			}
			return;
		}

		result = data;

		// While stopped, the data is only cached, and onStartLoading delivers it later.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected synchronized void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		}
		// Reloads when nothing is cached or the content changed while the loader was stopped.
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	protected synchronized void onStopLoading() {
		cancelLoad();
	}

	@Override
	public synchronized void onCanceled(MessageLoaderResult data) {
		super.onCanceled(data);
		// Only the database path opens a cursor that needs closing.
		if (source == SOURCE_DATABASE && cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected synchronized void onReset() {
		super.onReset();
		// Cancels any running load before the cursor is closed and forgotten.
		onStopLoading();
		if (source == SOURCE_DATABASE && cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}

	public static class MessageLoaderResult {
		List<Message> messages;
		boolean hasMore;

		public MessageLoaderResult(List<Message> messages, boolean hasMore) {
			this.messages = messages;
			this.hasMore = hasMore;
		}
	}
}
