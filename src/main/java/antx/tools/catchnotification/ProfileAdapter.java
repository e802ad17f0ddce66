/*
 * Backs a list view with SoundProfile entries, one row per element of the given list, each row
 * showing the profile's name and an icon. getView reuses a recycled row when one is passed in and
 * inflates adapter_profile only otherwise, then fills the row from getItem. For ids above 0 the
 * icon is a melody icon when type is 0 and an alarm icon for any other type; for ids of 0 or less
 * the icon is hidden.
 */
package antx.tools.catchnotification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ProfileAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater lInflater;
    private ArrayList<SoundProfile> profilesList;

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to that list
     * show up once the view redraws.
     */
    ProfileAdapter(Context context, ArrayList<SoundProfile> profiles) {
        ctx = context;
        profilesList = profiles;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return profilesList.size();
    }

    @Override
    public Object getItem(int i) {
        return profilesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // profile.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // используем созданные, но не используемые view
        if (view == null) {
            view = lInflater.inflate(R.layout.adapter_profile, viewGroup , false);
        }

        SoundProfile p = (SoundProfile) getItem(i);
        // заполняем View в пункте списка данными
        if (p != null){
            TextView profileName = view.findViewById(R.id.tvAdapterProfileName);
            ImageView profileIcon = view.findViewById(R.id.ivAdapterProfileIcon);
            profileName.setText(p.name);
            // Visibility is set in both branches because a recycled row may still carry the state
            // left by the profile it showed before.
            if (p.getId() > 0) {
                profileIcon.setVisibility(View.VISIBLE);
                if (p.type == 0){
                    profileIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.melody_icon));
                } else {
                    profileIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.alarm_icon));
                }
            } else {
                // INVISIBLE keeps the icon's space in the row, unlike GONE.
                profileIcon.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }
}
