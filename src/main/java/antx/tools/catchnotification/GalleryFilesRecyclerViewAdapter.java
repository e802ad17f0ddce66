/*
 * Turns a category's sound list into rows and routes every tap on a row's play, pause, info or
 * select control to the fragment's listener as a (holder, action) pair. mValues is the caller's
 * own list, so rows appear only after the owner fills it and calls notifyDataSetChanged. Handing
 * over the whole holder lets the listener reach both the item and the row's views, such as the
 * progress bar pbWaitFile, which is left to the listener.
 */
package antx.tools.catchnotification;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists a category's sounds. Each row's controls hand the row to the fragment's listener with an
 * action: 1 PLAY, 2 PAUSE, 3 INFO, 4 SELECT.
 */
public class GalleryFilesRecyclerViewAdapter extends RecyclerView.Adapter<GalleryFilesRecyclerViewAdapter.ViewHolder> {

    /**
     * These values arrive as the action argument of onListFragmentInteraction, and the listener
     * tells the controls apart by comparing against these constants.
     */
    public static final int PLAY = 1;
    public static final int PAUSE = 2;
    public static final int INFO = 3;
    public static final int SELECT = 4;

    /**
     * This is the list shared with GallerySoundFile.items, not a copy, so its current size drives
     * getItemCount.
     */
    private final List<GallerySoundFile.GallerySoundFileItem> mValues;
    private final GalleryFilesFragment.OnListFragmentInteractionListener mListener;

    public GalleryFilesRecyclerViewAdapter(List<GallerySoundFile.GallerySoundFileItem> items, GalleryFilesFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_gallery_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Rows are recycled, so mItem and all four click handlers are reset on every bind;
        // otherwise a reused row would report the previous sound.
        holder.mItem = mValues.get(position);
        holder.mName.setText(holder.mItem.name);
        bind(holder, holder.ivPlayFile, PLAY);
        bind(holder, holder.ivPauseFile, PAUSE);
        bind(holder, holder.ivInfoFile, INFO);
        bind(holder, holder.btnSelectFile, SELECT);
    }

    private void bind(final ViewHolder holder, View control, final int action) {
        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The holder is handed over instead of the position, and the listener reads
                    // holder.mItem to know which sound was tapped.
                    mListener.onListFragmentInteraction(holder, action);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mName;
        public final ImageView ivPlayFile;
        public final ImageView ivPauseFile;
        public final ProgressBar pbWaitFile;
        public final ImageView ivInfoFile;
        public final View btnSelectFile;
        public GallerySoundFile.GallerySoundFileItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = view.findViewById(R.id.tvFileName);
            ivPlayFile = view.findViewById(R.id.ivPlayFile);
            ivPauseFile = view.findViewById(R.id.ivPauseFile);
            pbWaitFile = view.findViewById(R.id.pbWaitFile);
            ivInfoFile = view.findViewById(R.id.ivInfoFile);
            btnSelectFile = view.findViewById(R.id.btnSelectFile);
        }
    }
}
