/*
 * Button handler for the error dialog of a fragment on a tab activity. It re-enables tabs and back
 * handling, then resets the intent's error-dialog extras: flag false, empty message and an empty
 * string list. The intent is dereferenced without a check, so it must be non-null.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

class FragmentErrorDialogListener implements DialogInterface.OnClickListener {

    final BaseFragment fragment;

    final Intent intent;

    FragmentErrorDialogListener(BaseFragment fragment, Intent intent){
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.fragment.tabActivity.setTabEnabled(true);
        this.fragment.tabActivity.backKeyHandled = false;
        this.intent.putExtra("dispErrorDialog", false);
        this.intent.putExtra("errorDialogMes", "");
        this.intent.putStringArrayListExtra("errorDialogMesArg", new ArrayList<String>());
    }
}
