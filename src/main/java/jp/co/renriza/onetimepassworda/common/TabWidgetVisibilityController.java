/*
 * Hides the tab bar while the soft keyboard is showing and restores it when the keyboard closes.
 * Each callback looks up the TabWidget through the activity's TabHost. View.GONE removes the bar
 * from layout, not just from sight, so the content can use the freed space while typing.
 */
package jp.co.renriza.onetimepassworda.common;

import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import jp.co.renriza.onetimepassworda.view.KeyboardVisibilityListener;

class TabWidgetVisibilityController implements KeyboardVisibilityListener {

    final TabActivity activity;

    TabWidgetVisibilityController(TabActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onKeyboardShown() {
        TabHost tabHost = activity.getTabHost();
        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setVisibility(View.GONE);
    }

    @Override
    public void onKeyboardHidden() {
        TabHost tabHost = activity.getTabHost();
        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setVisibility(View.VISIBLE);
    }

}
