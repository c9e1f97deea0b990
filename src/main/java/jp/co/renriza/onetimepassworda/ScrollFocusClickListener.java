/*
 * Moves focus from the scroll view to the check box on a click. The scroll view is made
 * unfocusable and the check box focusable, in both normal and touch mode, before focus is
 * requested.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;

class ScrollFocusClickListener implements View.OnClickListener {
    final ScrollView scrollView;
    final CheckBox checkBox;

    ScrollFocusClickListener(AddTokenFragment addTokenFragment, ScrollView scrollView, CheckBox checkBox) {
        this.scrollView = scrollView;
        this.checkBox = checkBox;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.scrollView.setFocusable(false);
        this.scrollView.setFocusableInTouchMode(false);
        this.checkBox.setFocusable(true);
        this.checkBox.setFocusableInTouchMode(true);
        this.checkBox.requestFocus();
    }
}
