/*
 * Confirm button of a BaseActivity's exit dialog. It clears the dispExitDialog flag, the dialog
 * reference and the app-lock authenticated flag, then broadcasts OTP_A_FINISH locally. The actual
 * shutdown happens in FinishBroadcastReceiver, which handles that action by ending the session and
 * finishing the activity.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class ExitDialogConfirmListener implements DialogInterface.OnClickListener {

    final BaseActivity activity;

    final Intent intent;

    ExitDialogConfirmListener(BaseActivity activity, Intent intent){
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
