/*
 * Feeds a chat ListView with message rows, plus an optional loading row at position 0 that pushes
 * every message down by one. getItemViewType picks the row kind from the author's role. getView
 * inflates a layout only when the recycled view's view-type tag differs, and the shared ViewHolder
 * then binds text, time, author line, delivery icon and attachment thumbnails. Attachments are
 * drawn by the nested FilesAdapter.ViewHolder, which loads images through the app's ImageLoader
 * and records the disk-cache file of each loaded image. Clicks on rows and on attachments go to
 * the one OnMessageClickListener given to the constructor.
 */
package ru.rennezo.beat24.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.emp.richedittext.view.RichTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.File;
import ru.rennezo.beat24.objects.Message;
import ru.rennezo.beat24.objects.Resolver;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.RoundCornersImageView;

public class ChatAdapter extends BaseAdapter {
    private final OnMessageClickListener onMessageClickListener;
    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_SUPPORT = 1;
    private static final int VIEW_TYPE_HEADER = 2;
    /**
     * Held by reference, not copied; null counts as zero messages.
     */
    private List<Message> messages;
    /**
     * True while the loading row occupies position 0; every position-to-message mapping then
     * subtracts one.
     */
    private boolean showHeader = false;


    public ChatAdapter(OnMessageClickListener onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    @Override
    public int getCount() {
        // For example, 20 messages with the loading row shown give 21 rows.
        return (messages != null ? messages.size() : 0) + (showHeader ? 1 : 0);
    }

    @Override
    public Message getItem(int position) {
        // Position 5 with the loading row shown reads messages index 4; position 0 would map to
        // -1, so getItemViewType and getView handle the header before ever calling this.
        return messages.get(position - (showHeader ? 1 : 0));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type ids must stay below this count, and the header type 2 needs the count of 3. The list
        // reads it once, when the adapter is set, so it stays 3 whether the header shows or not.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int res;
        if(showHeader && position == 0){
            res = VIEW_TYPE_HEADER;
        } else {
            Message message = getItem(position);
            // A message with no author, or one whose author has the CLIENT role, is drawn as the
            // user's own bubble; any other role gets the support layout.
            res = (message.author != null && message.author.role != Resolver.Role.CLIENT) ? VIEW_TYPE_SUPPORT : VIEW_TYPE_USER;
        }
        return res;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_USER:
                // Both message kinds share one ViewHolder class, so the R.id.view_type tag is what
                // tells whether a recycled row came from the same layout; otherwise a fresh row is
                // inflated, and fonts are applied only at that moment.
                if (convertView == null || (Integer) convertView.getTag(R.id.view_type) != VIEW_TYPE_USER) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chat_item_my, parent, false);
                    ViewHolder vh = new ViewHolder(convertView,onMessageClickListener);
                    convertView.setTag(vh);
                    convertView.setTag(R.id.view_type, viewType);
                    FontManager.getInstance(convertView.getContext()).apply(convertView, FontManager.TYPEFACE.OPENSANS_LIGHT);
                }
                ((ViewHolder) convertView.getTag()).fill(getItem(position));
                break;
			case VIEW_TYPE_SUPPORT:
                if (convertView == null || (Integer) convertView.getTag(R.id.view_type) != VIEW_TYPE_SUPPORT) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chat_item, parent, false);
                    ViewHolder vh = new ViewHolder(convertView,onMessageClickListener);
                    convertView.setTag(vh);
                    convertView.setTag(R.id.view_type, viewType);
                    FontManager.getInstance(convertView.getContext()).apply(convertView, FontManager.TYPEFACE.OPENSANS_LIGHT);
                }
                ((ViewHolder) convertView.getTag()).fill(getItem(position));
                break;
            case VIEW_TYPE_HEADER:
                // The loading row keeps no ViewHolder and is never rebound; its frame animation is
                // started only when the row is inflated.
                if(convertView == null || (Integer) convertView.getTag(R.id.view_type) != VIEW_TYPE_HEADER){
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_m_footer, parent, false);
                    View imageView = convertView.findViewById(R.id.imageView);
                    MainApplication.setLoaderSize(imageView);
                    AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
                    frameAnimation.start();
                    convertView.setTag(R.id.view_type, viewType);
                }
                break;
			default: break;
        }
        return convertView;
    }

	/**
	 * Each toggle calls notifyDataSetChanged because the count and every later position shift by
	 * one.
	 */
	public void showHeader(){
		this.showHeader = true;
		notifyDataSetChanged();
    }
	
	public void hideHeader(){
		this.showHeader = false;
		notifyDataSetChanged();
    }
	
    /**
     * Replacing the list also drops the loading row, so a page load that ends in setMessages needs
     * no separate hideHeader call.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
		this.showHeader = false;
        notifyDataSetChanged();
    }

    /**
     * Binds one message row; both the user and the support layouts must contain every view id
     * looked up in the constructor, since filesGrid is used without a null check.
     */
    public static class ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final ImageView avatar;
        private final RichTextView text;
        private final TextView time;
        private final TextView name;
        private final TextView position;
        private final GridView filesGrid;
        private final GridLayout filesGridLayout;
        private final FilesAdapter filesAdapter;
        public final View rootView;
        private final OnMessageClickListener onMessageClickListener;
        /**
         * One Calendar is reused on every bind, first for the current date and then for the
         * message date.
         */
        private final Calendar calendar;
        /**
         * Uses the device's default locale and time zone; the pattern yields strings such as
         * "05.03 в 14:30".
         */
        private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM в HH:mm");
        private final ImageLoader imageLoader;
        public Message message;
        DisplayMetrics displayMetrics;

        public ViewHolder(View itemView,OnMessageClickListener onMessageClickListener) {
            // Fails at once instead of later, when getContext is called on a null view.
            if(itemView == null){
                throw new NullPointerException();
            }
            this.calendar = Calendar.getInstance();
            this.imageLoader = MainApplication.getImageLoader(itemView.getContext());
            this.onMessageClickListener = onMessageClickListener;
            this.rootView = itemView;
            this.displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
            rootView.setOnClickListener(this);
            avatar = (ImageView) itemView.findViewById(R.id.imageViewAvatar);
            text = (RichTextView) itemView.findViewById(R.id.textViewMessage);
            time = (TextView) itemView.findViewById(R.id.textViewTime);
            name = (TextView) itemView.findViewById(R.id.textViewName);
            position = (TextView) itemView.findViewById(R.id.textViewPosition);
            filesAdapter = new FilesAdapter(imageLoader, onMessageClickListener);
            filesGrid = (GridView) itemView.findViewById(R.id.chat_item_files);
            filesGridLayout = (GridLayout) itemView.findViewById(R.id.chat_item_files_grid);
            filesGrid.setAdapter(filesAdapter);
        }

        public void fill(Message message) {
			// The name font is reapplied on each bind, on top of the light font set on the whole
			// row at inflation.
			FontManager.getInstance(rootView.getContext()).apply(name, FontManager.TYPEFACE.ROBOTO_REGULAR);
            this.message = message;
            if (TextUtils.isEmpty(message.text)) {
                text.setText(null);
                text.setVisibility(View.GONE);
            } else {
                // Paragraph tags are stripped and each closing tag becomes a newline before
                // Html.fromHtml; for example "<p>Hi</p><p>Ok</p>" becomes "Hi\nOk\n".
                text.setText(Html.fromHtml(message.text.replaceAll("<p>", "").replaceAll("</p>", "\n")));
                text.setVisibility(View.VISIBLE);
            }
			boolean sameDay = false;
			boolean sameYear = false;
			// The calendar first captures today's day and year, then is moved to the message time;
			// dateCreated is in seconds, hence the conversion to milliseconds.
			calendar.setTimeInMillis(System.currentTimeMillis());
			int day = calendar.get(Calendar.DAY_OF_YEAR);
			int year = calendar.get(Calendar.YEAR);
			calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(message.dateCreated));
			String messageTime = dateFormatter.format(calendar.getTime());
			// Day of year and year are compared separately and both must match, so the same date a
			// year earlier does not count as today.
			if(day == calendar.get(Calendar.DAY_OF_YEAR)){
				sameDay = true;
			}
			if(year == calendar.get(Calendar.YEAR)){
				sameYear  = true;
			}
			// Messages from today show only the time
			if(sameDay && sameYear){
				// substring(8) drops the "dd.MM в " prefix, so "05.03 в 14:30" becomes "14:30".
				messageTime = messageTime.substring(8);
			}
			time.setText(messageTime);
            showFiles();
            // showFiles leaves old thumbnails in place when files is null, so the grid is hidden
            // for a null or empty list to keep a reused row from showing another message's
            // attachments.
            filesGridLayout.setVisibility(message.files == null || message.files.size() == 0 ? View.GONE : View.VISIBLE);
            // Support messages show the avatar and a name line with a role suffix; ROBOT messages
            // show a fixed team name instead.
            if (message.author != null && message.author.role != Resolver.Role.CLIENT) {
                imageLoader.displayImage(message.author.avatarUrl, avatar);
                avatar.setVisibility(View.VISIBLE);
                switch (message.author.role) {
                    case ACCOUNTANT:
                        name.setText(message.author.name + " " + message.author.lastName + ", бухгалтер");
                        break;
                    case LAWYER:
                        name.setText(message.author.name + " " + message.author.lastName + ", юрист");
                        break;
                    case ASSISTANT:
                        name.setText(message.author.name + " " + message.author.lastName + ", ассистент");
                        break;
                    case ROBOT:
                        position.setText("");
                        name.setText("Команда ПримерСервис");
                        break;
                    default:
                        position.setText("");
                        name.setText("");
                        break;
                }
            } else {
                // The user's own messages hide the position line and keep the avatar's space with
                // INVISIBLE. A delivery icon goes to the right of the time: sent values 0, 1 and 2
                // pick the sending, sent and read icons, and other values leave the drawable
                // already there.
                position.setVisibility(View.GONE);
                avatar.setVisibility(View.INVISIBLE);
                switch (message.sent) {
                    case 0:
                        time.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(rootView.getContext(), R.drawable.ic_message_sending), null);
                        break;
                    case 1:
                        time.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(rootView.getContext(), R.drawable.ic_message_sended), null);
                        break;
                    case 2:
                        time.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(rootView.getContext(), R.drawable.ic_message_read), null);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Rebuilds the attachment grid on each bind. Every file gets a new ImageView with its own
         * FilesAdapter.ViewHolder, which sets the click listener and starts the load.
         */
        private void showFiles() {
            if (message.files != null) {
                filesGridLayout.removeAllViews();
                for (int i = 0; i < message.files.size(); i++) {
                    ImageView view = new ImageView(rootView.getContext());
                    FilesAdapter.ViewHolder viewHolder = new FilesAdapter.ViewHolder(view, imageLoader, onMessageClickListener);
                    GridLayout.LayoutParams vp = new GridLayout.LayoutParams();
                    vp.height = GridLayout.LayoutParams.MATCH_PARENT;
                    vp.width = GridLayout.LayoutParams.MATCH_PARENT;
                    int margins = dpToPx(5);
                    vp.setMargins(margins, margins, margins, margins);
                    view.setLayoutParams(vp);
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The MATCH_PARENT values set above are overwritten here, so each cell ends up
                    // 70 by 70 dp plus 5 dp margins.
                    int size = dpToPx(70);
                    view.getLayoutParams().height = size;
                    view.getLayoutParams().width = size;
                    filesGridLayout.addView(view);
                    viewHolder.fill(message.files.get(i));
                }
            }
        }
        /**
         * Scales by the screen's physical horizontal dpi over the 160 dpi baseline, not by the
         * density bucket; xdpi 320 turns 70 dp into 140 px, and 5 dp at xdpi 400 gives 12.5,
         * rounded to 13.
         */
        public int dpToPx(int dp){
            return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }

        @Override
        public void onClick(View v) {
            if (onMessageClickListener != null) {
                // Passes the holder itself, so the listener can reach the bound message and
                // rootView.
                onMessageClickListener.onMessageClick(this);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onMessageClickListener != null) {
                onMessageClickListener.onMessageLongClick(this);
            }
            // Returning true consumes the long press, so no ordinary click follows.
            return true;
        }
    }

    /**
     * Adapter for the GridView in each message row; its ViewHolder is also used directly by
     * showFiles for the GridLayout cells.
     */
    private static class FilesAdapter extends BaseAdapter {
        private final OnMessageClickListener onMessageClickListener;
        private final ImageLoader imageLoader;
        private List<File> files;

        public FilesAdapter(ImageLoader imageLoader, OnMessageClickListener onMessageClickListener) {
            this.imageLoader = imageLoader;
            this.onMessageClickListener = onMessageClickListener;
        }

        @Override
        public int getCount() {
            return files != null ? files.size() : 0;
        }

        @Override
        public File getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                ImageView imageView = new RoundCornersImageView(parent.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView = imageView;
                // Cells are fixed at 150 by 150 pixels, not dp.
                convertView.setLayoutParams(new AbsListView.LayoutParams(150, 150));
                convertView.setTag(new ViewHolder(convertView, imageLoader, onMessageClickListener));
            }
            ((ViewHolder) convertView.getTag()).fill(getItem(position));
            return convertView;
        }

        public void setFiles(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

        public static class ViewHolder implements View.OnClickListener, ImageLoadingListener {
            private final ImageView fileImage;
            private final OnMessageClickListener onMessageClickListener;
            private final ImageLoader imageLoader;
            private Uri uri;
            private File file;
            private Uri cacheFileUri;

            public ViewHolder(View itemView, ImageLoader imageLoader, OnMessageClickListener onMessageClickListener) {
                fileImage = (ImageView) itemView;
                fileImage.setOnClickListener(this);
                this.imageLoader = imageLoader;
                this.onMessageClickListener = onMessageClickListener;
            }

            public void fill(File file) {
                this.file = file;
                // A server link wins over a local source path; with neither, the image is cleared
                // and uri becomes null.
                if (!TextUtils.isEmpty(file.link)) {
                    uri = Uri.parse(file.link);
                } else if (!TextUtils.isEmpty(file.sourcePath)) {
                    uri = Uri.parse(file.sourcePath);
                } else {
                    uri = null;
                    fileImage.setImageBitmap(null);
                }
                switch (file.getFileType()) {
                    case PDF:
                        fileImage.setImageResource(R.drawable.ic_info_file_pdf);
                        fileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                    case DOC:
                        fileImage.setImageResource(R.drawable.ic_info_file_doc);
                        fileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                    case XLS:
                        fileImage.setImageResource(R.drawable.ic_info_file_xls);
                        fileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                    case IMAGE:
                        // The loader drawable is cast to AnimationDrawable and runs until the
                        // image loader replaces it with the picture; this holder is passed as
                        // listener so that the cached file gets recorded.
                        fileImage.setImageResource(R.drawable.loader);
                        fileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        AnimationDrawable frameAnimation = (AnimationDrawable) fileImage.getDrawable();
                        frameAnimation.start();
                        imageLoader.displayImage(uri.toString(), fileImage,this);
                        break;
                    default:
                        fileImage.setImageResource(R.drawable.ic_info_file);
                        fileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                }
            }

            @Override
            public void onClick(View v) {
                if (onMessageClickListener != null) {
                    // Images report their disk-cache file, which stays null until loading
                    // completes; other types report the parsed link or path.
                    onMessageClickListener.onAttachmentClick(file.getFileType()== File.FILE_TYPE.IMAGE?cacheFileUri:uri,file);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Clears the previous image's cache file when a holder is reused, so a click
                // during loading does not hand over an older attachment.
                this.cacheFileUri = null;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Records the file the loader cached under this URI, for onClick to pass on.
                cacheFileUri = Uri.fromFile(imageLoader.getDiskCache().get(imageUri));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }
    }


    /**
     * Implemented by the screen that owns the list; all three callbacks are called from click
     * handlers on the UI thread.
     */
    public interface OnMessageClickListener {

        void onMessageClick(ViewHolder messageViewHolder);

        void onMessageLongClick(ViewHolder messageViewHolder);

        void onAttachmentClick(Uri localUri,File file);
    }
}
