/*
 * Opens the tab activity's system-error screen with the SEH_ET6_A999 message and one detail code
 * built from "A999", "99" and "83". The four boolean arguments are passed to showErrorActivity
 * unchanged.
 */
package jp.co.renriza.onetimepassworda.common;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.R;

/**
 * システムエラー情報
 */
class SystemErrorDisplay {
    final TabActivity activity;

    SystemErrorDisplay(TabActivity activity) {
        this.activity = activity;
    }

    /**
     * システムエラー画面を表示する
     */
    public void showSystemErrorActivity() {
        ArrayList<String> errorMessageList = new ArrayList<String>();
        errorMessageList.add(activity.getErrorDetailCode("A999", "99", "83"));
        activity.showErrorActivity(R.string.SEH_ET6_A999, errorMessageList, false, false, true, true);
    }
}
