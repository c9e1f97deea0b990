/*
 * Forwards each click, with the clicked view, unchanged to
 * MessageFragment.onClickForTitileRightBtn; the only state it holds is the fragment reference.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.View;

class MessageFragmentRightListener implements View.OnClickListener {
    final MessageFragment fragment;

    MessageFragmentRightListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.onClickForTitileRightBtn(v);
    }
}
