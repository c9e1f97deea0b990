/*
 * Cancel button of the tab activity's exit dialog. It restores back handling and tab switching,
 * records false for dispExitDialog on the intent and drops the dialog reference. The intent must
 * be non-null.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.DialogInterface;
import android.content.Intent;

class TabExitDialogCancelListener implements DialogInterface.OnClickListener {

    final TabActivity activity;

    final Intent intent;

    TabExitDialogCancelListener(TabActivity activity, Intent intent){
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.backKeyHandled = false;
        this.activity.setTabEnabled(true);
        this.intent.putExtra("dispExitDialog", false);
        this.activity.exitDialog = null;
    }
}
