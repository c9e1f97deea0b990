/*
 * Confirm button of the tab activity's exit dialog; it does the same steps as
 * ExitDialogConfirmListener. It clears the dispExitDialog flag, the dialog reference and the
 * app-lock authenticated flag, then broadcasts OTP_A_FINISH locally. FinishBroadcastReceiver
 * handles that action by closing the database, clearing session data and finishing.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class TabExitDialogConfirmListener implements DialogInterface.OnClickListener {

    final TabActivity activity;

    final Intent intent;

    TabExitDialogConfirmListener(TabActivity activity, Intent intent){
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.intent.putExtra("dispExitDialog", false);
        this.activity.exitDialog = null;
        //アプリロック認証済みフラグをfalseへ戻す
        this.activity.getAppObj().setAppliLockAuth(false);
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(new Intent("OTP_A_FINISH"));
    }
}
