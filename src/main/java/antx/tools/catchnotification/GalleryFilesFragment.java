/*
 * Lists the sounds of one category and ends the host GalleryFilesActivity's waiting state once
 * they have been read. The category name comes from the activity's intent, and a GallerySoundFile
 * started with it fills its items list asynchronously. The adapter is built over that same list
 * object, so the onLoad callback only has to notify the adapter rather than hand over any data.
 */
package antx.tools.catchnotification;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The sounds of the category that GalleryFilesActivity was opened with ("categoryName").
 */
public class GalleryFilesFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(GalleryFilesRecyclerViewAdapter.ViewHolder holder, int action);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same contract as the category list: the hosting activity must implement this fragment's
        // listener interface, or the cast throws.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        String categoryName = requireActivity().getIntent().getStringExtra("categoryName");
        GallerySoundFile soundFiles = new GallerySoundFile(categoryName);
        final GalleryFilesRecyclerViewAdapter adapter = new GalleryFilesRecyclerViewAdapter(soundFiles.items, mListener);
        recyclerView.setAdapter(adapter);
        soundFiles.onLoadListener(new GallerySoundFile.GallerySoundFileListener() {
            @Override
            public void onLoad() {
                // onLoad also fires when the read is cancelled and the list is left empty, so the
                // wait ends on failure too.
                adapter.notifyDataSetChanged();
                GalleryFilesActivity activity = (GalleryFilesActivity) getActivity();
                if (activity != null) activity.hideFilesWaiting();
            }
        });
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
