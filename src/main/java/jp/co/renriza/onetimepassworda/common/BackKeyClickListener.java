/*
 * Turns a view click into a simulated Back key press on the hosting tab activity. If a back action
 * is already being handled, the click is ignored. Otherwise it disables tab switching and closes
 * the soft keyboard, then dispatches a key-down event.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.KeyEvent;
import android.view.View;

public class BackKeyClickListener implements View.OnClickListener {

    final BaseFragment fragment;

    public BackKeyClickListener(BaseFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if(this.fragment.tabActivity.backKeyHandled){
            return;
        }
        this.fragment.tabActivity.setTabEnabled(false);
        this.fragment.tabActivity.closeSoftKeyboad();
        this.fragment.tabActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
