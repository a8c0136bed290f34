/*
 * Shows the photos picked for feedback as 64 dp square thumbnails, each with a cross in its top
 * end corner. The photo list, the sent paths and the added paths are each copied in by their
 * setters. onBindViewHolder checks a photo's selected path against the sent and added paths to
 * decide whether the cross shows. Taps on the picture or the cross go to the FileActionListener
 * with the row's current adapter position. No setter refreshes the list, so the caller must notify
 * the adapter after a change.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import photos.PhotoItem;

/**
 * The photos picked for the trip's feedback, as small pictures. A tap on a picture opens it; a
 * photo not sent yet has a cross that removes it.
 */
public class SelectedFileAdapter extends RecyclerView.Adapter<SelectedFileAdapter.FileHolder> {

    /** What the client does with a photo, by its position. */
    public interface FileActionListener {
        void onFileRemoved(int index);

        void onFileClicked(int index);
    }

    private final Context context;
    private List<PhotoItem> files = new ArrayList<>();
    private List<String> sentPhotos = new ArrayList<>();
    private List<String> addedPhotos = new ArrayList<>();
    private FileActionListener listener;

    public SelectedFileAdapter(Context context) {
        this.context = context;
    }

    public void setFiles(List<PhotoItem> files) {
        // Copies the list, so later changes to the caller's list do not reach the rows until it is
        // set again; null leaves no rows.
        this.files = files != null ? new ArrayList<>(files) : new ArrayList<>();
    }

    /** Paths already sent with the feedback: they can no longer be removed. */
    public void setSentPhotos(List sentPhotos) {
        this.sentPhotos = sentPhotos != null ? new ArrayList<String>(sentPhotos) : new ArrayList<>();
    }

    /** Paths picked after the feedback went out: they are sent on the next try. */
    public void setAddedPhotos(List addedPhotos) {
        this.addedPhotos = addedPhotos != null ? new ArrayList<String>(addedPhotos) : new ArrayList<>();
    }

    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 64 dp in pixels, cut to an int: at density 2.75 this is 176 px, at 1.5 it is 96 px.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        ImageView picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(picture, new FrameLayout.LayoutParams(size, size));
        TextView remove = new TextView(context);
        remove.setText("\u00d7");
        frame.addView(remove, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return new FileHolder(frame, picture, remove);
    }

    @Override
    public void onBindViewHolder(@NonNull FileHolder holder, int position) {
        PhotoItem item = files.get(position);
        Bitmap bitmap = BitmapFactory.decodeFile(item.getSelectedPath());
        holder.picture.setImageBitmap(bitmap);
        // A photo counts as sent only when its path is in the sent list and not in the added list,
        // so a path found in both still shows its cross.
        boolean sent = sentPhotos.contains(item.getSelectedPath()) && !addedPhotos.contains(item.getSelectedPath());
        holder.remove.setVisibility(sent ? TextView.GONE : TextView.VISIBLE);
        holder.picture.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind, so a row shifted by
            // later changes reports where it is now; NO_POSITION, seen while a change is not yet
            // laid out, is dropped.
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) {
                listener.onFileClicked(at);
            }
        });
        holder.remove.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) {
                listener.onFileRemoved(at);
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class FileHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView remove;

        FileHolder(FrameLayout view, ImageView picture, TextView remove) {
            super(view);
            this.picture = picture;
            this.remove = remove;
        }
    }
}
