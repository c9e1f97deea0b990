/*
 * Handles the cancel button of TsFragment. When the tab activity's backKeyHandled flag is clear,
 * it sets the flag, disables the tabs and asks the fragment to show its cancel confirmation
 * dialog.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

class TsFragmentCancelClickListener implements View.OnClickListener {
    final TsFragment fragment;

    TsFragmentCancelClickListener(TsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if(!this.fragment.tabActivity.backKeyHandled) {
            this.fragment.tabActivity.backKeyHandled = true;
            this.fragment.tabActivity.setTabEnabled(false);
            this.fragment.showCancelConfirmDialog();
        }
    }
}
