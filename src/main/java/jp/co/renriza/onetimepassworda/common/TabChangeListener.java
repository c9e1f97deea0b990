/*
 * Runs on every tab switch of the tab activity. It closes the keyboard, recolors the tabs, records
 * the tab ID in the bounded history queue and refreshes the static TabActivity.tokenInfo from the
 * selected token. For the TS tab it disables tabs and may set tsWaitRequested. For the OTP tab it
 * disables tabs and routes by token state, opening a follow-up screen or the system-error screen
 * as needed.
 */
package jp.co.renriza.onetimepassworda.common;

import android.content.Intent;
import android.widget.TabHost;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.DeleteTokenConfActivity;
import jp.co.renriza.onetimepassworda.DeleteTokenConfType;
import jp.co.renriza.onetimepassworda.R;
import jp.co.renriza.onetimepassworda.UpdateBeforeExpiredActivity;
import jp.co.renriza.onetimepassworda.bean.ExpirationState;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

class TabChangeListener implements TabHost.OnTabChangeListener {

    final TabActivity activity;

    TabChangeListener(TabActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabChanged(String tabId) {
        this.activity.closeSoftKeyboad();
        this.activity.setTabColors();
        // The queue drops its oldest ID when full, so this ID is always recorded.
        this.activity.tabsQueue.offerDroppingOldest(tabId);
        // Both tab branches below read the static field, so it must be refreshed before them. Any
        // other reader of TabActivity.tokenInfo sees this newly selected token.
        TabActivity.tokenInfo = this.activity.getAppObj().getSelectedTokenInfo();

        if ("tabIdTs".equals(tabId)) {
            this.activity.setTabEnabled(false);
            // The mode is compared by calling equals on the literal, so a null mode is simply not
            // "1" and leaves tsWaitRequested unchanged.
            String useAuthMode = TabActivity.tokenInfo.getUseAuthMode();
            // A use-auth mode of "1" with no TS info sets tsWaitRequested.
            if ("1".equals(useAuthMode) && !this.activity.getAppObj().isExistTsInfo()) {
                //利用認証モードが"1"でTS情報が存在しない場合
                this.activity.tsWaitRequested = true;
            }
        }

        if ("tabIdOtp".equals(tabId)) {
            this.activity.setTabEnabled(false);
            ExpirationState currentUserState;
            // A broken token goes to deletion confirmation before any expiration lookup and
            // returns at once, so its state is never computed.
            if (TabActivity.tokenInfo.getBrokenDataFlg()) {
                //破損トークンの場合は常にトークン削除の確認画面へ

                //Intent実行時フラグ
                this.activity.launchingNextActivity = true;
                // トークン削除確認画面へインテントを生成してDeleteTokenConfActivityを起動。
                Intent intent = new Intent(this.activity, DeleteTokenConfActivity.class);
                //トークン削除の起点画面
                intent.putExtra("type",
                        DeleteTokenConfType.DeleteTokenConfTypeFromStart);
                //次画面遷移呼出
                this.activity.nextActivityLandscape(intent);
                return;
            } else {
                //トークンの有効期限状態を取得する
                try {
                    // If the lookup throws OtpException, the system error is shown with the detail
                    // triple "A999", "99", "39" and no other screen is opened.
                    currentUserState = AppSessionUtils.getExpirationState(TabActivity.tokenInfo, this.activity.getResources());
                } catch (OtpException e) {
                    ArrayList<String> errorMessageList = new ArrayList<String>();
                    errorMessageList.add(this.activity.getErrorDetailCode("A999", "99", "39"));

                    this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorMessageList, false, false, true, true);
                    return;
                }
                // The switch uses the enum's ordinal, so reordering ExpirationState's constants
                // changes which screen opens. Ordinal 0 stays on this tab, 1 opens
                // UpdateBeforeExpiredActivity and 2 opens deletion confirmation.
                switch (currentUserState.ordinal()) {
                    case 0:
                        break;
                    case 1:
                        //Intent実行時フラグ
                        this.activity.launchingNextActivity = true;
                        //トークン有効期限更新要求ボタン表示画面へインテントを生成してUpdateBeforeExpiredActivityを起動。
                        Intent updateCodeActivityIntent = new Intent(
                                this.activity, UpdateBeforeExpiredActivity.class);

                        //次画面遷移呼出
                        this.activity.nextActivityLandscape(updateCodeActivityIntent);
                        break;
                    case 2:
                        //Intent実行時フラグ
                        this.activity.launchingNextActivity = true;
                        //トークン削除確認画面へインテントを生成してDeleteTokenConfActivityを起動。
                        Intent intent = new Intent(
                                this.activity, DeleteTokenConfActivity.class);
                        //トークン削除の起点画面
                        intent.putExtra("type",
                                DeleteTokenConfType.DeleteTokenConfTypeFromStart);

                        //次画面遷移呼出
                        this.activity.nextActivityLandscape(intent);
                        break;
                    default:
                        // An unrecognized ordinal sets launchingNextActivity, unlike the exception
                        // path above, then shows the system error with the detail triple ending in
                        // "40".
                        this.activity.launchingNextActivity = true;
                        ArrayList<String> errorMessageList = new ArrayList<String>();
                        errorMessageList.add(this.activity.getErrorDetailCode("A999", "99", "40"));

                        this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorMessageList, false, false, true, true);
                        break;
                }
            }
        }
    }
}
