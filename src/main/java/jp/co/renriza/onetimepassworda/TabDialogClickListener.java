/*
 * Button handler for a fragment's dialog. It returns to the tab whose tag is at the head of the
 * tab activity's queue, or to tabIdOtp when the queue is empty or its head is empty. It then
 * clears backKeyHandled and re-enables the tabs.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;

import app.errors.OtpUtils;

class TabDialogClickListener implements DialogInterface.OnClickListener {
    final TabDialogHolder holder;

    TabDialogClickListener(TabDialogHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // peek reads the head without removing it, so the same tag stays queued.
        String peek = (String) this.holder.fragment.tabActivity.getTabsQueue().peek();
        if (!OtpUtils.isEmpty(peek)) {
            this.holder.fragment.tabActivity.getTabHost().setCurrentTabByTag(peek);
        } else {
            this.holder.fragment.tabActivity.getTabHost().setCurrentTabByTag("tabIdOtp");
        }
        this.holder.fragment.tabActivity.backKeyHandled = false;
        this.holder.fragment.tabActivity.setTabEnabled(true);
    }
}
