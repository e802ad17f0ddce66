/*
 * Shows gallery category items as rows with a name and a count, inflated from the
 * fragment_category layout. A tap on a row passes the item bound to it to the fragment's
 * interaction listener.
 */
package antx.tools.catchnotification;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CategoryRecyclerViewAdapter extends RecyclerView.Adapter<CategoryRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so later changes to the list show only after the adapter is
     * notified.
     */
    private final List<GalleryCategory.GalleryCategoryItem> mValues;
    private final CategoryFragment.OnListFragmentInteractionListener mListener;

    public CategoryRecyclerViewAdapter(List<GalleryCategory.GalleryCategoryItem> items, CategoryFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is stored on the holder so that the click handler reports whatever item the
        // recycled holder currently shows.
        holder.mItem = mValues.get(position);
        holder.mName.setText(mValues.get(position).name);
        holder.mCnt.setText(mValues.get(position).cnt);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps are ignored.
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's child views once, so binding only sets their text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mName;
        public final TextView mCnt;
        public GalleryCategory.GalleryCategoryItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = view.findViewById(R.id.categoryName);
            mCnt = view.findViewById(R.id.categoryCnt);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }
    }
}
