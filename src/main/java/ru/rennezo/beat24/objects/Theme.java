/*
 * Represents a titled message thread that arrives as JSON through Gson, is kept as one row of the
 * Themes content provider table, and is shown through data binding. fromJson and fromJsonTree
 * build it from the server format. toContentValues and fromCursor map it to and from a table row,
 * packing the resolution and the file list into JSON text columns. save keeps the row's localID
 * stable across re-downloads by reading the stored value before inserting, and loadTheme or
 * loadThemeWithFiles2 read the row back by that localID. The bindable setters refresh bound views,
 * and compareTo sets the list order.
 */
package ru.rennezo.beat24.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.text.TextUtils;

import com.android.databinding.library.baseAdapters.BR;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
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

public class Theme extends BaseObservable implements Comparable<Theme> {
	@SerializedName("Id")
	public int id;
	@SerializedName("Title")
	public String title;
	/**
	 * Local key for the provider row. The constructor generates it, and save replaces it with any
	 * localID already stored for the same Id; lookups and file links use it.
	 */
	@Expose(deserialize = false)
	public String localID;
	/**
	 * Written to and read from the DateCreated column; the constructor sets it in whole seconds.
	 */
	@SerializedName("DateUpdated")
	public long dateUpdated;

	@SerializedName("AnswersCount")
	public int answersCount;

	@SerializedName("UnreadMessagesCount")
	public int unreadMessagesCount;
	@SerializedName("LastMessageText")
	public String lastMessageText;
	@SerializedName("HasUnreadMessages")
	public boolean hasUnread;


	@SerializedName("Resolution")
	public Resolution resolution;

	@SerializedName("LastMessageUserAvatar")
	public String avatar;

	/**
	 * Kept twice: as a JSON array in the theme row's Files column and, through save, as separate
	 * rows of the Files table.
	 */
	@SerializedName("Files")
	public List<File> files;

	@SerializedName("Ticks")
	public String ticks;


	@Bindable
	public String getTitle() {
		return title;
	}

	/**
	 * Each setter pairs a field write with notifyPropertyChanged on its generated BR id so bound
	 * views refresh; assigning the public field directly skips that notification.
	 */
	public void setTitle(String title) {
		this.title = title;
		notifyPropertyChanged(BR.title);
	}

	@Bindable
	public String getLastMessageText() {
		return lastMessageText;
	}

	public void setLastMessageText(String lastMessageText) {
		this.lastMessageText = lastMessageText;
		notifyPropertyChanged(BR.lastMessageText);
	}

	@Bindable
	public int getAnswersCount() {
		return answersCount;
	}

	public void setAnswersCount(int answersCount) {
		this.answersCount = answersCount;
		notifyPropertyChanged(BR.answersCount);
	}

	@Bindable
	public long getDateUpdated() {
		return dateUpdated;
	}

	public void setDateUpdated(long dateUpdated) {
		this.dateUpdated = dateUpdated;
		notifyPropertyChanged(BR.dateUpdated);
	}

	@Bindable
	public boolean isHasUnread() {
		return hasUnread;
	}

	public void setHasUnread(boolean hasUnread) {
		this.hasUnread = hasUnread;
		notifyPropertyChanged(BR.hasUnread);
	}

	@Bindable
	public int getUnreadMessagesCount() {
		return unreadMessagesCount;
	}

	public void setUnreadMessagesCount(int unreadMessagesCount) {
		this.unreadMessagesCount = unreadMessagesCount;
		notifyPropertyChanged(BR.unreadMessagesCount);
	}

	@Bindable
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
		notifyPropertyChanged(BR.avatar);
	}

	/**
	 * Returns the first row whose localID matches, or null when the provider gives no cursor or no
	 * rows. The cursor is closed on each path that opens it, and the files come only from the
	 * row's Files JSON column.
	 */
	public static Theme loadTheme(Context context, String themeLocalID) {

		Cursor cursor;
		Theme theme = null;
		cursor = context.getContentResolver().query(
				Contract.Themes.CONTENT_URI, null, "localID = ?",
				new String[]{themeLocalID}, null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				// A fresh cursor sits before the first row, so it must be moved before fromCursor
				// reads columns.
				cursor.moveToFirst();
				theme = Theme.fromCursor(cursor);
				cursor.close();
			}
		}
		return theme;
	}

	/**
	 * Works like loadTheme, then replaces the files decoded from the row with the Files table rows
	 * linked by ThemeLocalID; when that table has no matching rows, the decoded list is kept.
	 */
	public static Theme loadThemeWithFiles2(Context context, String themeLocalID) {
		Cursor cursor, filesCursor;
		Theme theme = null;
		cursor = context.getContentResolver().query(
				Contract.Themes.CONTENT_URI, null, "localID = ?",
				new String[]{themeLocalID}, null);
		if (cursor == null) {
			theme = null;
		} else if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			theme = Theme.fromCursor(cursor);
			cursor.close();
			filesCursor = context.getContentResolver().query(
					Contract.Files.CONTENT_URI, null, "ThemeLocalID = ?",
					new String[]{themeLocalID}, null);
			if (filesCursor != null) {
				if (filesCursor.getCount() == 0) {
					filesCursor.close();
				} else {
					List<File> files = new ArrayList<>();
					// moveToNext from the initial before-first position visits every row, starting
					// with the first.
					while (!filesCursor.isClosed() && filesCursor.moveToNext()) {
						files.add(File.fromCursor(filesCursor));
					}
					filesCursor.close();
					theme.files = files;
				}
			}
		}
		return theme;
	}

	/**
	 * Writes the theme row and its files; afterwards localID holds the key used in the provider,
	 * which the files are then linked to.
	 */
	public void save(Context context) {
		// A theme already stored under this Id keeps its localID, which open screens look it up by.
		Cursor stored = context.getContentResolver().query(Contract.Themes.CONTENT_URI, new String[]{"localID"}, "Id = ?", new String[]{String.valueOf(id)}, null);
		if (stored != null) {
			if (stored.moveToFirst()) {
				localID = stored.getString(0);
			}
			stored.close();
		}
		context.getContentResolver().insert(Contract.Themes.CONTENT_URI, toContentValues());
		if (files != null) {
			for (int i = 0; i < files.size(); i++)
				files.get(i).save(context);
		}
		// Stamps each file with this theme's localID before saving it, so the saved file rows
		// point at the key chosen above.
		if (files != null && files.size() != 0)
			for (int i = 0; i < files.size(); i++) {
				File f = files.get(i);
				f.messageLocalID = this.localID;
				f.save(context);
			}
	}

	/**
	 * A plain Gson runs the public no-argument constructor, so any key missing from the JSON
	 * leaves the fresh UUID localID, the current-time dateUpdated and the time-based id in place.
	 */
	public static Theme fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, Theme.class);
	}

	public static Theme fromJsonTree(JsonElement json) {
		Gson gson = new Gson();
		return gson.fromJson(json, Theme.class);
	}

	/**
	 * Reads the row the cursor is currently on without moving it, and closes an empty cursor and
	 * returns null. Resolution and Files come back from JSON text; a null or empty Files value
	 * gives an empty list rather than null.
	 */
	public static Theme fromCursor(Cursor data) {
		Theme theme = null;
		if (data != null) {
			if (data.getCount() == 0) {
				data.close();
			} else {
				theme = new Theme();
				theme.id = data.getInt(data.getColumnIndex("Id"));
				theme.title = data.getString(data.getColumnIndex("Title"));
				theme.unreadMessagesCount = data
						.getInt(data.getColumnIndex("UnreadMessagesCount"));
				theme.lastMessageText = data
						.getString(data.getColumnIndex("LastMessageText"));
				theme.dateUpdated = data.getLong(data.getColumnIndex("DateCreated"));
				theme.answersCount = data.getInt(data.getColumnIndex("AnswersCount"));
				// The flag is stored as 1 or 0, so any other integer reads as false.
				theme.hasUnread = data.getInt(data.getColumnIndex("HasUnreadMessages")) == 1;
				String resolution = data.getString(data.getColumnIndex("Resolution"));
				theme.resolution = TextUtils.isEmpty(resolution) ? null : Resolution
						.fromJson(resolution);
				theme.avatar = data.getString(data.getColumnIndex("LastMessageUserAvatar"));
				theme.localID = data.getString(data.getColumnIndex("localID"));
				String files = data.getString(data.getColumnIndex("Files"));
				if (TextUtils.isEmpty(files)) {
					theme.files = new ArrayList<>();
				} else {
					Type listType = new TypeToken<List<File>>() {
					}.getType();
					theme.files = new Gson().fromJson(files, listType);
				}

			}
		}
		return theme;
	}

	/**
	 * Column names mirror fromCursor, including dateUpdated going to DateCreated. A null
	 * resolution or file list is stored as NULL, which fromCursor turns back into null and an
	 * empty list respectively.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("Id", id);
		cv.put("Title", title);
		cv.put("LastMessageText", lastMessageText);
		cv.put("DateCreated", dateUpdated);
		cv.put("AnswersCount", answersCount);
		cv.put("UnreadMessagesCount", unreadMessagesCount);
		cv.put("LastMessageUserAvatar", avatar);
		cv.put("HasUnreadMessages", hasUnread ? 1 : 0);
		cv.put("Resolution", resolution != null ? resolution.toJson() : null);
		cv.put("localID", localID);
		cv.put("Files", files != null ? new Gson().toJson(files) : null);
		EMP.d(this, "toContentValues(" + cv + ");");
		return cv;
	}

	@Override
	public boolean equals(Object o) {
		boolean rv = false;
		if (o != null && o instanceof Theme) {
			rv = id == ((Theme) o).id;
			EMP.d(this, "equals: " + id + ":" + ((Theme) o).id + ", " + localID + ":"
					+ ((Theme) o).localID);
		}
		return rv;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

	// Unread themes first, then unresolved ones, then the most recently updated.
	@Override
	public int compareTo(Theme another) {
		int rv = 1;
		if (!another.hasUnread && hasUnread) {
			rv = -1;
		} else if (another.hasUnread && !hasUnread) {
			rv = 1;
		} else if (another.resolution == null && resolution != null) {
			rv = 1;
		} else if (another.resolution != null && resolution == null) {
			rv = -1;
		} else {
			// Within the same unread and resolution group, a dateUpdated of 200 against another's
			// 100 gives -1, placing this theme ahead.
			if (another.dateUpdated > dateUpdated) {
				rv = 1;
			} else if (another.dateUpdated < dateUpdated) {
				rv = -1;
			} else {
				rv = 0;
			}
		}
		return rv;
	}

	/**
	 * Stored inside the theme row as JSON text through toJson and read back with fromJson. rateUp
	 * is a boxed Boolean, so it can be null as well as true or false.
	 */
	public static class Resolution {

		@SerializedName("RateUp")
		public Boolean rateUp;

		@SerializedName("DateResolved")
		public double dateResolved;

		@SerializedName("ResolvedBy")
		public Resolver resolver;

		public static Resolution fromJson(String json) {
			Gson gson = new Gson();
			return gson.fromJson(json, Resolution.class);
		}

		public String toJson() {
			return new Gson().toJson(this);
		}

	}

	/**
	 * Gives every new theme a random localID and sets dateUpdated to whole seconds since the epoch
	 * by truncation, so 5,999 ms becomes 5. The id is that seconds count cast to int, so two
	 * themes created in the same second share an id and therefore compare equal.
	 */
	public Theme() {
		localID = UUID.randomUUID().toString();
		dateUpdated = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		id = (int) dateUpdated;
	}
}
