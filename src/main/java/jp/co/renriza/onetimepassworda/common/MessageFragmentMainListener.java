/*
 * Forwards each click, with the clicked view, unchanged to MessageFragment.onClickForMainBtn; the
 * only state it holds is the fragment reference.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.View;

/** メインボタン押下のリスナクラス */
class MessageFragmentMainListener implements View.OnClickListener {
    final MessageFragment fragment;

    MessageFragmentMainListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.onClickForMainBtn(v);
    }
}
