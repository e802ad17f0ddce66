/*
 * Maps call-state changes onto the shared MyApplication.PhoneState flag, read elsewhere in the
 * app. Ringing and off-hook set it to true, while idle and any unrecognised state value set it to
 * false. Each change is logged under TAG.
 */
package antx.tools.catchnotification;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ncPhoneStateListener extends PhoneStateListener {
    private static final String TAG = "NCatchPhoneState";

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                MyApplication.PhoneState = false;
                Log.d(TAG, "onCallStateChanged: state - IDLE");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                MyApplication.PhoneState = true;
                Log.d(TAG, "onCallStateChanged: state - OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                MyApplication.PhoneState = true;
                Log.d(TAG, "onCallStateChanged: state - RINGING");
                break;
            // Unknown state values are treated like idle, so the flag does not stay true after one
            // arrives.
            default:
                MyApplication.PhoneState = false;
                Log.d(TAG, "onCallStateChanged: state - IDLE (default)");
                break;
        }
    }
}
