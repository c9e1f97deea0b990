/*
 * Returns from the PIN auto-input settings screen to the PIN input screen. It carries over the
 * current intent's flags and strips this screen's extras from the app object's intent before
 * navigating back.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.view.View;

/**
 * PIN入力画面へ戻るボタンのタップリスナークラス
 */
class SettingPinAutoInputClickListener implements View.OnClickListener {
    /** PIN自動入力設定画面 */
    final SettingPinAutoInputActivity at;

    /**
     * コンストラクタ
     */
    SettingPinAutoInputClickListener(final SettingPinAutoInputActivity at) {
        this.at = at;
    }

    /**
     * ボタンが押下されたときの処理
     */
    @Override
    public void onClick(final View v) {
        //二重処理防止
        if (at.backKeyHandled) {
            return;
        }
        at.backKeyHandled = true;

        // PIN入力画面へ切替
        final Intent intent = new Intent(at.getApplicationContext(), InputPinActivity.class);
        // Reusing the current intent's flags keeps the same launch behaviour for the PIN screen.
        intent.setFlags(at.getIntent().getFlags());
        // Extras are removed before leaving, so InputPinActivity does not see values left over
        // from this screen.
        at.removeExtraAtSettingPinAutoInput(at.getAppObj().getIntent());
        at.backActivityLandscape(intent);
    }
}
