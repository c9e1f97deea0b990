/*
 * Forwards each click, with the clicked view, unchanged to
 * MessageActivity.onClickForTitileRightBtn; the only state it holds is the activity reference.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.View;

class MessageActivityRightListener implements View.OnClickListener {
    final MessageActivity activity;

    MessageActivityRightListener(MessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onClickForTitileRightBtn(v);
    }
}
