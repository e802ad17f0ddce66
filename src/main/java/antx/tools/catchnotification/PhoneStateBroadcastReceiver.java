package antx.tools.catchnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each broadcast registers a new listener for call-state changes, which keeps
        // MyApplication.PhoneState current.
        phoneManager.listen(new ncPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
    }

}
