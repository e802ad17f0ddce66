/*
 * Feeds the notification catch rules to a list, one row per NotificationCatch with its app icon
 * and name, keywords, sound profile name and an enable switch. Indicator icons show whether the
 * rule's hour window contains the current hour, whether a sound profile with an id above zero is
 * set, and whether history is kept. Toggling the switch writes enable straight into the shared
 * catchesList. Tapping the icon or the expand arrow opens HistoryActivity with the rule's id when
 * history is kept. Item ids equal positions.
 */
package antx.tools.catchnotification;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CatchAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * The caller's own list; switch toggles change its NotificationCatch objects in place.
     */
    private ArrayList<NotificationCatch> catchesList;

    CatchAdapter(Context context, ArrayList<NotificationCatch> notificationCatches) {
        ctx = context;
        catchesList = notificationCatches;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return catchesList.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return catchesList.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.adapter_catch, parent, false);
        }

        NotificationCatch p = (NotificationCatch) getItem(position);
        if (p != null) {

            TextView tvCatchAppName = view.findViewById(R.id.tvCatchAppName);
            TextView tvCatchKeywords = view.findViewById(R.id.tvCatchKeywords);
            ImageView ivCatchAppIcon = view.findViewById(R.id.ivCatchAppIcon);
            ImageView ivExpand = view.findViewById(R.id.ivExpand);

            ImageView ivCatchNote = view.findViewById(R.id.ivCatchNote);
            ImageView ivClockActive = view.findViewById(R.id.ivClockActive);
            ImageView ivClockInactive = view.findViewById(R.id.ivClockInactive);

            int activeFrom = p.activeFrom;
            int activeTo = p.activeTo;
            // Equal start and end hours mean no time window, so both clock icons are hidden.
            if (activeFrom == activeTo) {
                ivClockActive.setVisibility(View.INVISIBLE);
                ivClockInactive.setVisibility(View.INVISIBLE);
            } else {
                Calendar now = Calendar.getInstance();
                // HH yields the hour from 00 to 23 in the default time zone; hourNow stays -1 if
                // parsing fails.
                SimpleDateFormat sdf = new SimpleDateFormat("HH");

                int hourNow = -1;
                try {
                    hourNow = Integer.parseInt(sdf.format(now.getTime()));
                } catch (NumberFormatException e) {
                    // do nothing
                }
                // The start hour is inclusive and the end hour exclusive, and a start after the
                // end wraps past midnight: window 9-17 is active at 12, and window 22-6 is active
                // at 23 and at 3 but not at 12.
                if ((activeFrom < activeTo) && (activeFrom<=hourNow) && (hourNow<activeTo) ||
                        (activeFrom > activeTo) && ((activeFrom<=hourNow) || (hourNow<activeTo))) {
                    ivClockActive.setVisibility(View.VISIBLE);
                    ivClockInactive.setVisibility(View.INVISIBLE);
                } else {
                    ivClockActive.setVisibility(View.INVISIBLE);
                    ivClockInactive.setVisibility(View.VISIBLE);
                }
            }

            int idSoundProfile = p.soundProfile.getId();
            // Only sound profile ids above zero show the note icon.
            if (idSoundProfile > 0) {
                ivCatchNote.setVisibility(View.VISIBLE);
            } else {
                ivCatchNote.setVisibility(View.INVISIBLE);
            }

            SwitchCompat swEnable = view.findViewById(R.id.swCatchEnable);
            TextView tvCatchSoundProfile = view.findViewById(R.id.tvCatchSoundProfile);

            tvCatchAppName.setText(p.app.appName);
            tvCatchKeywords.setText(p.keywords);
            ivCatchAppIcon.setImageDrawable(p.app.icon);

            // The old listener is detached first because a recycled row still carries the listener
            // of its previous position, and setChecked would fire it, writing this row's state
            // into another rule.
            swEnable.setOnCheckedChangeListener(null);
            swEnable.setChecked(p.enable);
            swEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // Writes through the captured position; any exception, such as a position
                        // no longer in the list, is swallowed.
                        catchesList.get(position).enable = isChecked;
                    } catch (Exception e) {
                        // nothing
                    }
                }
            });

            tvCatchSoundProfile.setText(p.soundProfile.name);

            if (p.keepHistory) ivExpand.setVisibility(View.VISIBLE);
            else ivExpand.setVisibility(View.INVISIBLE);

            // Copied into finals for the click listeners; both the icon and the expand arrow open
            // HistoryActivity with id_catch, and only when history is kept.
            final boolean keepHistory = p.keepHistory;
            final int id = p.getId();

            ivCatchAppIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keepHistory) {
                        Intent start = new Intent(ctx, HistoryActivity.class);
                        start.putExtra("id_catch", id);
                        ctx.startActivity(start);
                    }
                }
            });

            ivExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keepHistory) {
                        Intent start = new Intent(ctx, HistoryActivity.class);
                        start.putExtra("id_catch", id);
                        ctx.startActivity(start);
                    }
                }
            });

        }
        return view;
    }

}
