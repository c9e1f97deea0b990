/*
 * Forwards each click, with the clicked view, unchanged to
 * MessageActivity.onClickForTitileLeftBtn; the only state it holds is the activity reference.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.View;

class MessageActivityLeftListener implements View.OnClickListener {

    final MessageActivity activity;

    MessageActivityLeftListener(MessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onClickForTitileLeftBtn(v);
    }
}
