/*
 * Lets the user pick a trending Giphy GIF from a two-column grid shown in a dialog. show attaches
 * this gallery to a new GifDialog, and the dialog's view asks the Giphy client for up to GIF_COUNT
 * trending GIFs. It then downloads each one into the app's cache and refreshes that GIF's cell
 * when the file is there. Cells read the GIF from the cache file, so a cell stays blank until its
 * download finishes; a tap passes the Media to the listener and dismisses the dialog.
 */
package antx.tools.catchnotification;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.engine.LocalGifFolderSession;
import com.giphy.sdk.core.network.response.ListMediaResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Trending GIFs from Giphy in a dialog. A tap hands that Media to the OnSelectionListener and
 * closes the dialog.
 */
public class GifGallery {

    /**
     * This is the page size of the trending request, which is fetched from offset 0, so at most 50
     * GIFs are shown and no further pages are loaded.
     */
    private static final int GIF_COUNT = 50;

    public interface OnSelectionListener {
        void onSelected(Media media);
    }

    private final Context context;
    private final GPHApiClient client;
    private OnSelectionListener onSelectionListener;

    public GifGallery(Context context) {
        this.context = context;
        client = new GPHApiClient(context.getString(R.string.giphy_api_key), new LocalGifFolderSession());
    }

    public void setOnSelectionListener(OnSelectionListener onSelectionListener) {
        this.onSelectionListener = onSelectionListener;
    }

    public void show(FragmentManager fragmentManager) {
        GifDialog dialog = new GifDialog();
        // The gallery is set directly rather than through arguments, so only this dialog instance
        // has it; a dialog the system recreates starts with gallery null.
        dialog.gallery = this;
        dialog.show(fragmentManager, "GifGallery");
    }

    /** Each GIF is shown from a copy in the cache folder, downloaded once the list arrives. */
    private File preview(Media media) {
        // Named by the Media id, so the same GIF maps to the same cache file across dialogs.
        return new File(context.getCacheDir(), media.getId() + ".gif");
    }

    public static class GifDialog extends DialogFragment {

        private GifGallery gallery;
        /**
         * Starts empty and is filled by the trending callback; the adapter's item count and
         * positions follow this list.
         */
        private final List<Media> medias = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Recreated after a configuration change, the dialog has no gallery to show.
            if (gallery == null) {
                dismiss();
                return null;
            }
            RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            final GifAdapter adapter = new GifAdapter();
            recyclerView.setAdapter(adapter);
            gallery.client.trending(MediaType.gif, GIF_COUNT, 0, RatingType.g, new CompletionHandler<ListMediaResponse>() {
                @Override
                public void onComplete(ListMediaResponse result, Throwable e) {
                    // A null result or null data leaves the grid empty, and no error is shown.
                    if (result == null || result.getData() == null) return;
                    medias.addAll(result.getData());
                    adapter.notifyDataSetChanged();
                    // One download runs per GIF, from its original-size URL to its cache path.
                    // position is copied into a final local so that each completion refreshes only
                    // its own cell, e.g. the third GIF's download calls notifyItemChanged(2).
                    for (int i = 0; i < medias.size(); i++) {
                        final int position = i;
                        DownloadFileFromURL download = new DownloadFileFromURL();
                        download.setOnDownloadCompleteListener(new DownloadFileFromURL.OnDownloadComplete() {
                            @Override
                            public void done() {
                                adapter.notifyItemChanged(position);
                            }
                        });
                        download.execute(medias.get(i).getImages().getOriginal().getGifUrl(), gallery.preview(medias.get(i)).getAbsolutePath());
                    }
                }
            });
            return recyclerView;
        }

        @Override
        public void onStart() {
            super.onStart();
            // A dialog wraps its content, and the grid has none before the GIFs arrive.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private class GifAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The root of adapter_gif must be a GifImageView, since onBindViewHolder casts
                // itemView to it.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gif, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final Media media = medias.get(position);
                GifImageView view = (GifImageView) holder.itemView;
                try {
                    // GifDrawable opens the file at bind time, so the GIF appears only when the
                    // download's notifyItemChanged makes the cell bind again.
                    view.setImageDrawable(new GifDrawable(gallery.preview(media).getAbsolutePath()));
                } catch (IOException e) {
                    // Not downloaded yet: the cell stays empty until it is.
                    view.setImageDrawable(null);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read from the gallery at tap time, so a listener set
                        // after show still receives the choice.
                        if (gallery.onSelectionListener != null) gallery.onSelectionListener.onSelected(media);
                        dismiss();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return medias.size();
            }
        }
    }
}
