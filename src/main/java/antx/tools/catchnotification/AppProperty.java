/*
 * Holds an app's display name, package and icon; the no-argument constructor makes the
 * any-application entry with an empty package and the none_black icon.
 */
package antx.tools.catchnotification;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class AppProperty {

    public String appName;
    public String packageName;
    public Drawable icon;

    AppProperty() {
        appName = MyApplication.getAppContext().getResources().getString(R.string.AppProperty_anyapplication);
        packageName = "";
        icon = ContextCompat.getDrawable(MyApplication.context, R.drawable.none_black);
    }

}
