package antx.tools.catchnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    // One listener for the process: listen() with the same listener renews its registration
    // instead of adding another.
    private static ncPhoneStateListener phoneStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each broadcast registers the listener for call-state changes, which keeps
        // MyApplication.PhoneState current.
        if (phoneStateListener == null) phoneStateListener = new ncPhoneStateListener();
        phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

}
