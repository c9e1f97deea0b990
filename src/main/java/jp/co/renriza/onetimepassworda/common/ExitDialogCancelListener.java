/*
 * Cancel button of a BaseActivity's exit dialog. It re-enables back handling, records false for
 * dispExitDialog on the intent and drops the activity's dialog reference. The intent is
 * dereferenced here, so it must be non-null.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.DialogInterface;
import android.content.Intent;

class ExitDialogCancelListener implements DialogInterface.OnClickListener {

    final BaseActivity activity;

    final Intent intent;

    ExitDialogCancelListener(BaseActivity activity, Intent intent){
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.backKeyHandled = false;
        this.intent.putExtra("dispExitDialog", false);
        this.activity.exitDialog = null;
    }
}
