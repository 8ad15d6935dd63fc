/*
 * Shows a theme's chat messages in a list fed by two loaders: a database loader that fills the
 * adapter, and an API loader that fetches one page of messages at a time. Paging runs backward:
 * when the top row comes into view and the last API page reported more, the next page is
 * requested. Between onResume and onPause, a global layout listener compares root and content
 * heights to spot an on-screen keyboard. If the last message was showing, it is kept in view.
 * Tapping a message offers to copy its text, and tapping an attachment opens, shows or downloads
 * it.
 */
package ru.rennezo.beat24.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Toast;

import java.util.List;

import ru.rennezo.beat24.api.DownloadService;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.File;
import ru.rennezo.beat24.objects.Message;
import ru.rennezo.beat24.provider.Contract;
import ru.rennezo.beat24.utils.FileUtils;

public class ChatListViewLazyFragment extends ListFragment implements LoaderManager.LoaderCallbacks<MessagesLoader.MessageLoaderResult>,
		AbsListView.OnScrollListener, ViewTreeObserver.OnGlobalLayoutListener, ChatAdapter.OnMessageClickListener {
	private static final String LOG_TAG = ChatListViewLazyFragment.class.getSimpleName();
	private ChatAdapter chatAdapter;
	/**
	 * Next API page to request; it starts at 1 and is incremented in onLoadFinished each time an
	 * API load finishes.
	 */
	private int pageNumber = 1;
	/**
	 * When true, the next non-empty database delivery jumps to the last message; it is public so
	 * other code can set it.
	 */
	public boolean scrollDown = true;
	public boolean update = true;
	/**
	 * Height gap in pixels, set in onActivityCreated, at or above which the keyboard is treated as
	 * shown.
	 */
	private float keyboardHeight;
	private String themeLocalID;

	/**
	 * -1 means no theme id is known; onActivityCreated may replace it with the id found for the
	 * local ID.
	 */
	private int parentId = -1;

	/**
	 * Set from each API result and cleared as soon as a page is requested, so reaching the top
	 * starts at most one request until that page arrives.
	 */
	boolean hasMore = false;
	/**
	 * Set while the list bottom is shown, and cleared by changeState one second after scrolling
	 * away from it.
	 */
	private boolean lastItemVisible = false;
	/**
	 * Stops onGlobalLayout from reselecting the last row on back-to-back passes while the keyboard
	 * is up.
	 */
	private boolean adjusted = false;
	private static final int ID_LOADER_DATABASE = 0;
	private static final int ID_LOADER_API = 1;
	ActionMode mActionMode = null;

	/**
	 * For a theme known only by local ID; parentId is -1 until onActivityCreated looks it up in
	 * the themes table.
	 */
	public static ChatListViewLazyFragment newInstance(String localID) {
		EMP.d(LOG_TAG, "newInstance(" + localID + ");");

		ChatListViewLazyFragment chatFragment = new ChatListViewLazyFragment();
		Bundle args = new Bundle();
		args.putInt("parentId", -1);
		args.putString("localID", localID);
		chatFragment.setArguments(args);
		return chatFragment;
	}

	/**
	 * For a theme with a server id; the empty local ID makes onActivityCreated skip the lookup.
	 */
	public static ChatListViewLazyFragment newInstance(Integer themeID) {
		EMP.d(LOG_TAG, "newInstance(" + themeID + ");");

		ChatListViewLazyFragment chatFragment = new ChatListViewLazyFragment();

		Bundle args = new Bundle();
		args.putInt("parentId", themeID);
		args.putString("localID", "");
		chatFragment.setArguments(args);

		return chatFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			parentId = getArguments().getInt("parentId");
			themeLocalID = getArguments().getString("localID");
		}

		EMP.d(LOG_TAG, "onCreate(" + "themeID: " + parentId + ", localID: " + themeLocalID + ");");

		chatAdapter = new ChatAdapter(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 100 dp in pixels, e.g. 100 × 2.0 density = 200 px.
		keyboardHeight = 100 * getActivity().getResources().getDisplayMetrics().density;
		getListView().setDivider(new ColorDrawable(0x000000));
		// Short lists sit against the bottom edge, and new rows appear at the bottom.
		getListView().setStackFromBottom(true);
		setRetainInstance(true);

		// If no theme row matches, parentId keeps its argument value (-1 for local-ID instances),
		// so no API load starts.
		if (!TextUtils.isEmpty(this.themeLocalID)) {
			Cursor cursor = getActivity().getContentResolver().query(Contract.Themes.CONTENT_URI, null, "localID = ?",
					new String[] { this.themeLocalID }, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				this.parentId = cursor.getInt(cursor.getColumnIndex("Id"));
				cursor.close();
			} else if (cursor != null && cursor.getCount() == 0) {
				cursor.close();
			}
		}

		// The API is queried only with a known server theme id.
		if (this.parentId != -1) {
			this.triggerLoadFromApi();
		}

		this.hasMore = false;
		setListAdapter(this.chatAdapter);
		this.getListView().setOnScrollListener(this);
		this.scrollDown = true;

		// KEY_SOURCE is not set, so MessagesLoader reads the getInt default 0, which is
		// SOURCE_DATABASE; MessagesLoader does not read localID.
		Bundle bundle = new Bundle();
		bundle.putInt(MessagesLoader.KEY_THEME_ID, parentId);
		bundle.putString("localID", String.valueOf(themeLocalID));
		// restartLoader discards any earlier database loader, so a recreated activity gets a fresh
		// query for the current parentId.
		getLoaderManager().restartLoader(ID_LOADER_DATABASE, bundle, this);

	}

	public void triggerLoadFromApi() {
		EMP.d(LOG_TAG, "triggerLoadFromApi()" + pageNumber);

		Bundle bundle = new Bundle();
		bundle.putInt(MessagesLoader.KEY_THEME_ID, parentId);
		bundle.putInt(MessagesLoader.KEY_PAGE, pageNumber);
		bundle.putInt(MessagesLoader.KEY_SOURCE, MessagesLoader.SOURCE_API);

		// initLoader reuses an existing loader with its old bundle, so the old API loader is
		// destroyed first to make the new one use the current pageNumber.
		Loader<MessagesLoader.MessageLoaderResult> loader = getLoaderManager().getLoader(ID_LOADER_API);

		if (loader != null) {
			getLoaderManager().destroyLoader(ID_LOADER_API);
		}

		getLoaderManager().initLoader(ID_LOADER_API, bundle, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getView() != null) {
			getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (getView() != null) {
			// The remove method was renamed in API 16; older versions only have the deprecated
			// name.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
			} else {
				@SuppressWarnings("deprecation")
				ViewTreeObserver obs = getView().getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		}
	}

	/**
	 * scroll chat view to last message
	 */
	public void scrollDown() {
		// With an empty adapter this selects index -1.
		getListView().setSelection(getListAdapter().getCount() - 1);
	}

	@Override
	public void onMessageClick(ChatAdapter.ViewHolder holder) {
		LOG.d(this, holder.message.text + " fast");
		copyAlertDialog(holder.message);
	}

	/**
	 * Long clicks are accepted but do nothing.
	 */
	@Override
	public void onMessageLongClick(ChatAdapter.ViewHolder holder) {
	}

	public void copyAlertDialog(final Message message) {
		// Create a new AlertDialog offering to copy the message text to the clipboard
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Сообщение").setCancelable(true).setPositiveButton("Копировать текст", new DialogInterface.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int id) {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(
						Context.CLIPBOARD_SERVICE);
				// Html.fromHtml strips the message markup, so the clipboard gets plain text.
				android.content.ClipData clip = android.content.ClipData.newPlainText("", Html.fromHtml(message.text).toString());
				clipboard.setPrimaryClip(clip);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onAttachmentClick(android.net.Uri dataUri, File file) {
		// Clicks with no data URI are ignored.
		if (dataUri != null) {
			File.FILE_TYPE fileType = file.getFileType();

			EMP.d(LOG_TAG, "onAttachmentClick(" + dataUri + ", " + fileType + ");");

			// Images open straight from the data URI; other supported types need the downloaded
			// local file.
			if (fileType == File.FILE_TYPE.IMAGE) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(dataUri, "image/*");
				startActivity(intent);
			} else if (fileType != File.FILE_TYPE.UNSUPPORTED) {
				java.io.File attachmentFile = FileUtils.getAttachmentFile(file);

				if (attachmentFile.exists()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(android.net.Uri.fromFile(attachmentFile), file.mimeType);

					PackageManager packageManager = getActivity().getPackageManager();
					// Checking for a handler first avoids starting an intent that nothing can
					// open.
					List<ResolveInfo> viewers = packageManager.queryIntentActivities(intent, 0);

					if (viewers.size() > 0) {
						startActivity(intent);
					} else {
						Toast.makeText(getActivity(), "На устройстве нет приложений для открытия данного типа файлов", Toast.LENGTH_LONG).show();

						// fall back to showing the folder that contains the file
						intent.setDataAndType(android.net.Uri.fromFile(attachmentFile.getParentFile()), "*/*");

						if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
							startActivity(intent);
						}

					}
				} else {
					// Without a local copy, the file is downloaded, and opening it takes a further
					// tap.
					downloadFile(dataUri, file);
				}
			}
		}
	}

	private void downloadFile(android.net.Uri dataUri, File file) {
		EMP.d(LOG_TAG, "downloadFile(" + dataUri + ");");
		Toast.makeText(getActivity(), "Начинаем загрузку...", Toast.LENGTH_LONG).show();

		// The service receives the URI as intent data and the file description as a JSON extra.
		getActivity().startService(new Intent(getActivity(), DownloadService.class).setData(dataUri).putExtra("file", file.toJson()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean wasLastItemVisible = this.lastItemVisible;
		// Shadows the field. It is true when the last row is on screen, e.g. first 40 + visible 10
		// = total 50.
		boolean scrollDown = (totalItemCount == firstVisibleItem + visibleItemCount);

		if (getView() != null) {
			// Drops any pending reset, so only the most recent scroll away from the bottom starts
			// the one-second timer.
			getView().removeCallbacks(changeState);

			if (wasLastItemVisible && !scrollDown && getView() != null) {
				getView().postDelayed(changeState, 1000);
			} else if (scrollDown) {
				this.lastItemVisible = true;
			}

			EMP.d(this, "lastVisibleItem: " + scrollDown);

			// Reaching the top row with more pages available loads the next older page.
			if (firstVisibleItem == 0 && this.hasMore) {
				this.triggerLoadFromApi();
				this.hasMore = false;
			}
		}
	}

	/**
	 * Clears both keyboard-tracking flags once the user has stayed away from the bottom for a
	 * second.
	 */
	Runnable changeState = new Runnable() {
		@Override
		public void run() {
			ChatListViewLazyFragment.this.lastItemVisible = false;
			ChatListViewLazyFragment.this.adjusted = false;
		}
	};

	@Override
	public void onGlobalLayout() {
		int rootHeight = getActivity().findViewById(android.R.id.content).getRootView().getHeight();
		int contentHeight = getActivity().findViewById(android.R.id.content).getHeight();
		// E.g. root 1920 − content 1100 = 820 px, which passes a 200 px threshold.
		int heightDiff = rootHeight - contentHeight;

		EMP.d(this, "h1: " + rootHeight);
		EMP.d(this, "h1: " + contentHeight);
		EMP.d(this, "l: " + this.lastItemVisible);

		// Adjusts only when the keyboard is up and the bottom was visible. A pass that adjusts
		// sets the flag, so the next pass takes the else branch and clears it.
		if (!this.adjusted && heightDiff >= this.keyboardHeight && this.lastItemVisible) {
			EMP.d(this, "setListSelection to last item");
			getListView().setSelection(getListAdapter().getCount() - 1);
			this.adjusted = true;
		} else {
			this.adjusted = false;
		}
	}

	@Override
	public Loader<MessagesLoader.MessageLoaderResult> onCreateLoader(int id, Bundle bundle) {
		MessagesLoader loader = null;
		switch (id) {
		// api
		case ID_LOADER_API: {
			// The adapter header is shown each time a new API loader is created.
			chatAdapter.showHeader();
			loader = new MessagesLoader(getActivity(), bundle);

			break;
		}
		// db
		case ID_LOADER_DATABASE: {
			loader = new MessagesLoader(getActivity(), bundle);
			break;
		}
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<MessagesLoader.MessageLoaderResult> loader, MessagesLoader.MessageLoaderResult result) {
		switch (loader.getId()) {
		// api
		case ID_LOADER_API:
			// Incremented even for a null result, so the next request asks for the following page.
			this.pageNumber++;
			// A null result counts as no more pages.
			this.hasMore = result == null || !result.hasMore ? false : true;
			break;
		// db
		case ID_LOADER_DATABASE:
			// A null result (the query returned no cursor) clears the adapter.
			if (result != null) {
				this.chatAdapter.setMessages(result.messages);

				// Jumps to the last message on the first non-empty delivery, then clears the flag.
				// An empty delivery sets it again, as a sent message does.
				if (scrollDown && result.messages != null && result.messages.size() != 0) {
					getListView().setSelection(chatAdapter.getCount() - 1);
					scrollDown = false;
				} else if (result.messages == null || result.messages.size() == 0) {
					scrollDown = true;
				}
			} else {
				this.chatAdapter.setMessages(null);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Nothing is released here; the adapter keeps its last list.
	 */
	@Override
	public void onLoaderReset(Loader<MessagesLoader.MessageLoaderResult> loader) {
	}

}
