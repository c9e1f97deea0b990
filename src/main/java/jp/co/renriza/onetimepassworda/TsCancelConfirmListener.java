/*
 * Closes the keyboard and dismisses the dialog, then removes the "showTsCancelConfDialog" extra
 * from the given intent. Finally, it stores a newly created TsAuthTask in the fragment's
 * updateTask and executes it. backKeyHandled and the tab state are left as they were.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Confirms cancelling TS and runs a new TsAuthTask.
 */
class TsCancelConfirmListener implements DialogInterface.OnClickListener {
    final TsFragment fragment;
    final Intent intent;

    TsCancelConfirmListener(TsFragment tsFragment, Intent intent) {
        this.fragment = tsFragment;
        this.intent = intent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.tabActivity.closeSoftKeyboad();
        dialogInterface.dismiss();
        this.intent.removeExtra("showTsCancelConfDialog");
        this.fragment.updateTask = new TsAuthTask(this.fragment);
        this.fragment.updateTask.execute();
    }
}
