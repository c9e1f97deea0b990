/*
 * Forwards each click, with the clicked view, unchanged to MessageActivity.onClickForMainBtn; the
 * only state it holds is the activity reference.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.View;

class MessageActivityMainListener implements View.OnClickListener {
    final MessageActivity activity;

    MessageActivityMainListener(MessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onClickForMainBtn(v);
    }
}
