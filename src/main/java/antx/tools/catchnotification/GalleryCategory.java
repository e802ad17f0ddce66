/*
 * Loads the sound categories from the Firebase Realtime Database node "root" into a static list
 * that all instances share. Only a constructor call made while the list is empty issues a request,
 * and it is a single read. When the data arrives, it adds a "browse" entry with id 0, then one
 * entry per child numbered 1, 2, and so on, with the key as name and the value's string as cnt. It
 * then refreshes the adapter and calls the listener. onLoadListener must be set before the data
 * arrives, because onDataChange calls it without a null check.
 */
package antx.tools.catchnotification;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryCategory {

    public static final List<GalleryCategoryItem> items = new ArrayList<GalleryCategoryItem>();
    private GalleryCategoryListener listener;

    public static class GalleryCategoryItem {
        public final int id;
        public final String name;
        public final String cnt;

        public GalleryCategoryItem(int id, String name, String cnt) {
            this.id = id;
            this.name = name;
            this.cnt = cnt;
        }
    }

    public GalleryCategory(final CategoryRecyclerViewAdapter mAdapter)
    {
        if (items.isEmpty()) {
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("root");
            mDatabase.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            items.add(new GalleryCategoryItem(0, MyApplication.context.getResources().getString(R.string.browse),""));
                            int i = 1;
                            for (DataSnapshot categories : dataSnapshot.getChildren()) {
                                items.add(new GalleryCategoryItem(i, categories.getKey(), categories.getValue().toString()));
                                i++;
                            }
                            mAdapter.notifyDataSetChanged();
                            listener.onLoad();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    }
            );
        }
    }

    public boolean isEmpty() {return items.isEmpty();}

    public interface GalleryCategoryListener {
        void onLoad();
    }

    public void onLoadListener(GalleryCategoryListener listener) {
        this.listener = listener;
    }

}
