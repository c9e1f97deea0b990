/*
 * Closes the TS cancel dialog without starting any task. It clears the tab activity's
 * backKeyHandled flag, re-enables tab switching and removes the "showTsCancelConfDialog" extra
 * from the given intent, so guarded clicks and tabs respond again.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;
import android.content.Intent;

class TsCancelDialogListener implements DialogInterface.OnClickListener {
    final TsFragment fragment;
    final Intent intent;

    TsCancelDialogListener(TsFragment tsFragment, Intent intent) {
        this.fragment = tsFragment;
        this.intent = intent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.tabActivity.backKeyHandled = false;
        this.fragment.tabActivity.setTabEnabled(true);
        dialogInterface.dismiss();
        this.intent.removeExtra("showTsCancelConfDialog");
    }
}
