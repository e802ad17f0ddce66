/*
 * Adapts a list of AppProperty entries to rows showing app name, package and icon, for a
 * spinner-style picker. getView and getDropDownView both delegate to getCustomView, so the closed
 * selection and the dropdown rows look alike. A recycled convertView is reused instead of
 * inflating a new row.
 */
package antx.tools.catchnotification;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class AppAdapter extends ArrayAdapter<String> {

    public Resources res;
    private Activity activity;
    /**
     * Raw list holding AppProperty objects even though the adapter is typed for String;
     * getCustomView casts each entry.
     */
    private ArrayList data;
    LayoutInflater inflater;

    public AppAdapter(Activity activitySpinner, int textViewResourceId, ArrayList objects, Resources resLocal) {
        super(activitySpinner, textViewResourceId, objects);

        activity = activitySpinner;
        data     = objects;
        res      = resLocal;

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Builds one row; the first position stands for "any application"
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            row = inflater.inflate(R.layout.adapter_app, parent, false);
        }

        // An entry of another type throws ClassCastException here; a null entry leaves the row as
        // it was inflated or recycled.
        AppProperty appProperty = (AppProperty) data.get(position);

        if (appProperty!=null) {

            TextView tvAppName = row.findViewById(R.id.tvAppName);
            TextView tvPackageName = row.findViewById(R.id.tvPackageName);
            ImageView ivAppIcon = row.findViewById(R.id.ivAppIcon);

            // Position 0 ignores the stored entry's fields and uses fixed text, an empty package
            // and the none_black icon.
            if (position==0) {
                tvAppName.setText("Any application");
                tvPackageName.setText("");
                Drawable icon = ContextCompat.getDrawable(activity, R.drawable.none_black);
                ivAppIcon.setImageDrawable(icon);
            } else {
                tvAppName.setText(appProperty.appName);
                tvPackageName.setText(appProperty.packageName);
                ivAppIcon.setImageDrawable(appProperty.icon);
            }

        }

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

}
