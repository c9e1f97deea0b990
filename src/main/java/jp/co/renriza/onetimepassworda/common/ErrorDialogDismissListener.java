/*
 * Button handler for a BaseActivity's error dialog. It clears backKeyHandled so back handling
 * resumes. If an intent is held, it also resets that intent's error-dialog extras: the display
 * flag to false, an empty message and an empty argument list. A null intent skips only this reset.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

class ErrorDialogDismissListener implements DialogInterface.OnClickListener {

    final BaseActivity activity;

    final Intent intent;

    ErrorDialogDismissListener(BaseActivity activity, Intent intent){
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.backKeyHandled = false;
        if(this.intent != null){
            this.intent.putExtra("dispErrorDialog", false);
            this.intent.putExtra("errorDialogMes", "");
            this.intent.putExtra("errorDialogMesArg", new ArrayList<String>());
        }
    }
}
