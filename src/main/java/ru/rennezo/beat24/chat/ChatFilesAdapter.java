/*
 * Backs a grid of attachment cells, each with a preview image and a remove button, over a list of
 * File objects held by reference. getView inflates chat_files_grid_item once per recycled cell and
 * rebinds it through ViewHolder.fill, which shows a loader animation and then either a type icon
 * or the image itself. Tapping the preview hands the holder to OnFileActionListener.selectFile,
 * and tapping the remove button hands its File to removeFile. The cell's click handler only
 * notifies the listener; dropping the entry from the list is left to the caller, for instance
 * through this adapter's removeFile.
 */
package ru.rennezo.beat24.chat;

import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.objects.File;

public class ChatFilesAdapter extends BaseAdapter {
    private final OnFileActionListener onFileActionListener;
    private List<File> files;


    public ChatFilesAdapter(OnFileActionListener onFileActionListener) {
        this.onFileActionListener = onFileActionListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_files_grid_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(convertView, onFileActionListener);
            convertView.setTag(viewHolder);
        }
        ((ViewHolder) convertView.getTag()).fill(getItem(position));
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid can be attached before setFiles is called.
        return files == null?0:files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setFiles(List<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }
    /**
     * Removes this very file from the caller's own list (unsent files all have a null id, so
     * File.equals cannot tell them apart). setFiles must have been called first.
     */
    public void removeFile(File file){
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) == file) {
                files.remove(i);
                break;
            }
        }
        // Notifies even when no entry matched, which simply redraws the same cells.
        notifyDataSetChanged();
    }

    public static class ViewHolder implements View.OnClickListener {
        private final View itemView;
        public File file;
        public String fileLocalID;
        private final ImageView fileImage;
        private final ImageButton removeFileButton;
        private final ImageLoader imageLoader;
        private final OnFileActionListener onFileActionListener;
        public Uri fileUri;

        public ViewHolder(View itemView, OnFileActionListener onFileActionListener) {
            this.itemView = itemView;
            this.onFileActionListener = onFileActionListener;
            // Uses the library's process-wide ImageLoader, which must be initialised before any
            // image is displayed.
            imageLoader = ImageLoader.getInstance();
            fileImage = (ImageView) itemView.findViewById(R.id.files_image);
            removeFileButton = (ImageButton) itemView.findViewById(R.id.files_remove);
            fileImage.setOnClickListener(this);
            removeFileButton.setOnClickListener(this);
        }

        /**
         * Binds from a cursor row that has localID and sourcePath columns instead of from a File,
         * and leaves the file field as it was.
         */
        public void fill(Cursor cursor){
            fileLocalID = cursor.getString(cursor.getColumnIndex("localID"));
            String filePath = cursor.getString(cursor.getColumnIndex("sourcePath"));
            if (!TextUtils.isEmpty(filePath)) {
                this.fileUri = Uri.parse(filePath);
                imageLoader.displayImage(fileUri.toString(),fileImage);
            } else {
                fileUri = null;
            }
        }

        public void fill(File file) {
            this.file = file;
            this.fileLocalID = file.localID;
            // The loader shows first and setIcon replaces it with a type icon or the loaded image;
            // with neither a link nor a path, the image is cleared and fileUri becomes null.
            fileImage.setImageResource(R.drawable.loader);
            AnimationDrawable frameAnimation = (AnimationDrawable) fileImage.getDrawable();
            frameAnimation.start();
            if (!TextUtils.isEmpty(file.link)) {
                this.fileUri = Uri.parse(file.link);
                setIcon();

            } else if (!TextUtils.isEmpty(file.sourcePath)) {
                this.fileUri = Uri.parse(file.sourcePath);
                setIcon();
            } else {
                fileUri = null;
                fileImage.setImageBitmap(null);    
            }
            
        }

        public void setIcon(){
            Log.d("asd",file.getFileType().toString());
            switch (file.getFileType()){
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
                    // Images keep the running loader until the image loader sets the bitmap read
                    // from fileUri.
                    fileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.displayImage(fileUri.toString(), fileImage);
                    break;
                default:
                    fileImage.setImageResource(R.drawable.ic_info_file);
                    fileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // One listener serves both views, which are told apart by id.
            switch (v.getId()) {
                case R.id.files_image:
                    if (onFileActionListener != null) {
                        onFileActionListener.selectFile(this);
                    }
                    break;
                case R.id.files_remove:
                    if (onFileActionListener != null) {
                        onFileActionListener.removeFile(file);
                    }
                    break;
            }
        }
    }

    public interface OnFileActionListener {
        void selectFile(ViewHolder filesAdapterViewHolder);
        void removeFile(File file);
    }
}
