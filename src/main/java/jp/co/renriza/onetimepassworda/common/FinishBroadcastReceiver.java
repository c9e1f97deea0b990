/*
 * Ends the app session when it receives the OTP_A_FINISH action that the exit-dialog confirm
 * listeners broadcast; any other action is ignored. It clears the stored intent, closes the
 * database, clears all session data, then moves the task to the back and finishes the activity.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

class FinishBroadcastReceiver extends BroadcastReceiver {

    final BaseActivity activity;

    FinishBroadcastReceiver(BaseActivity activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("OTP_A_FINISH".equals(action)){
            activity.getAppObj().setIntent(null);
            AppSessionUtils.closeDatabase();
            AppSessionUtils.clearAllSessionData();
            activity.moveTaskToBack(true);
            activity.finish();
        }
    }
}
