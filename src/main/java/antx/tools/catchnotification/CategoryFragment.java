/*
 * Shows the gallery categories in a vertical list and tells the host GalleryActivity when to drop
 * its waiting indicator. The adapter is built over the shared GalleryCategory.items, and a
 * GalleryCategory made with that adapter reports through onLoad. onStart covers a galleryCategory
 * that is already non-empty when the view is shown again. onCreateView must run before onStart,
 * since onStart reads the galleryCategory field that onCreateView sets.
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
 * The gallery's categories, with the "browse" entry first.
 */
public class CategoryFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;
    private GalleryCategory galleryCategory;

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(GalleryCategory.GalleryCategoryItem item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnListFragmentInteractionListener; any other host makes
        // this cast throw ClassCastException.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps mListener as it stands at this point, after onAttach has set it.
        CategoryRecyclerViewAdapter adapter = new CategoryRecyclerViewAdapter(GalleryCategory.items, mListener);
        recyclerView.setAdapter(adapter);
        galleryCategory = new GalleryCategory(adapter);
        galleryCategory.onLoadListener(new GalleryCategory.GalleryCategoryListener() {
            @Override
            public void onLoad() {
                hideWaiting();
            }
        });
        return recyclerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The categories are read once and shared, so a list that is already there needs no wait.
        if (!galleryCategory.isEmpty()) {
            hideWaiting();
        }
    }

    private void hideWaiting() {
        // getActivity is null once the fragment is detached, so a late onLoad then does nothing.
        GalleryActivity activity = (GalleryActivity) getActivity();
        if (activity != null) activity.hideCategoryWaiting();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
