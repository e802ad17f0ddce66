/*
 * Handles a notification button broadcast by cancelling the notification whose id arrives in the
 * notificationId extra; without that extra, id 0 is cancelled.
 */
package antx.tools.catchnotification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int mesgid = intent.getIntExtra("notificationId", 0);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(mesgid);
        // OK answers the alert without opening it, so melodies may play again.
        MyApplication.alertActivityVisible = false;
    }

}
