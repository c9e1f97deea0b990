/*
 * Forwards each click, with the clicked view, unchanged to
 * MessageFragment.onClickForTitileLeftBtn; the only state it holds is the fragment reference.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.View;

class MessageFragmentLeftListener implements View.OnClickListener {

    final MessageFragment fragment;

    MessageFragmentLeftListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.onClickForTitileLeftBtn(v);
    }
}
