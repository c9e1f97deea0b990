/*
 * Shows a confirmation screen before a token is deleted. The launching intent's "type" extra
 * decides which token is shown, which message is used and how the back actions behave. The type
 * for the delete list takes the delete-target token from the app object and adds a title back
 * button. The other accepted types use the selected token and set explicit colors. A missing type,
 * a bad message pattern or a failed expiration lookup each open the abnormal-end screen with its
 * own detail code. AllTokenDeletedActivity is a message screen whose main button opens
 * InitActivity and whose help button opens the manual URL.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TabActivity;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;
import jp.co.renriza.onetimepassworda.common.MessageActivity;

/**
 * トークン削除確認画面
 */
public class DeleteTokenConfActivity extends BaseActivity {

    /**
     * Read from the intent's "type" extra in onCreate. It is null when that extra is absent, and
     * onCreate then goes straight to the error screen with detail code 00.
     */
    DeleteTokenConfType confType;
    /**
     * The token whose name is shown. It comes from the delete-target slot of the app object for
     * the delete-list type and from the selected-token slot otherwise.
     */
    TokenInfo tokenInfo;

    @Override
    protected void btnBackHardkeyPressed() {
        // Only the delete-list type makes the hardware back key act like the title back button;
        // every other type keeps the base class behavior.
        if (confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
            onClickForTitileLeftBtn(); // タイトルの戻るボタンと同じ処理を行う
        } else {
            super.btnBackHardkeyPressed();
        }
    }

    /**
     * The backKeyHandled flag is set before any work, so a second tap during the transition does
     * nothing.
     */
    protected void onClickForTitileLeftBtn() {

        // 多重押下禁止対応
        if (backKeyHandled) {
            // 多重押下は無視する。
            return;
        }
        // 多重押下禁止対応
        backKeyHandled = true;

        switch (confType) {
        case DeleteTokenConfTypeFromDeleteToken:
            // Drops the held delete target so that cancelling leaves no token marked for deletion.
            getAppObj().clearDeleteTokenInfo();
            Intent i = new Intent(this, TabActivity.class);
            // CLEAR_TOP returns to the tab activity already in the task instead of stacking a new
            // one above this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("returnDeleteTokenFlg", true);
            i.putExtra("deletedTokenFlg", false);
            nextActivityPotrait(i);
            return;

        // Any type other than the delete-list one reaching this handler shows the abnormal-end
        // screen with detail code 10.
        default: // その他の場合は、エラーを表示する
            // エラー画面（S999）へ遷移する
            ArrayList<String> errorCodeList = new ArrayList<String>();
            errorCodeList.add(getErrorDetailCode("A999", "11", "10"));
            // 画面「異常終了」を表示します。
            showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false, false,
                    true, true);
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // レイアウトをインフレート
        setContentView(R.layout.activity_delete_token_conf);

        confType = (DeleteTokenConfType) getIntent().getSerializableExtra(
                "type");

        if (confType == null) {
            ArrayList<String> errorCodeList = new ArrayList<String>();
            errorCodeList.add(getErrorDetailCode("A999", "11", "00"));
            // 画面「異常終了」を表示します。
            showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                    false, true, true);
            return;
        }

        // Picks the token source by type; all later code reads tokenInfo.
        if (confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
            tokenInfo = getAppObj().getDeleteTokenInfo();
        } else {
            tokenInfo = getAppObj().getSelectedTokenInfo();
        }

        setTitleName(getString(R.string.S25_NAME));

        // Ordinal 0 gets a visible title back button and records DeleteTokenFragment as the return
        // target. Ordinals 1 to 4 add nothing. A higher ordinal opens the error screen with detail
        // code 01.
        switch (confType.ordinal()) {
        case 0: // 削除画面からの遷移の場合、戻るボタンを表示する
            Button btnTitleBack = getTitileLeftBtnForBack();
            btnTitleBack.setVisibility(View.VISIBLE);
            // 戻る先情報を保持
            getAppObj().setBackClassName(DeleteTokenFragment.class.getName());
            btnTitleBack.setOnClickListener(new BackClickListener(this));
            break;
        case 1:
        case 2:
        case 3:
        case 4:
            break;

        default: // その他の場合
            // 異常終了画面に遷移する
            ArrayList<String> errorCodeList = new ArrayList<String>();
            errorCodeList.add(getErrorDetailCode("A999", "11", "01"));
            // 画面「異常終了」を表示します。
            showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                    false, true, true);
            return;
        }

        Button btnRightManual = getTitileRightBtnForManual();
        btnRightManual.setOnClickListener(new ManualClickListener(this));

        TextView tv = (TextView) findViewById(R.id.S25_tv_message);
        Object[] objArry = null;
        String serviceNameStr = tokenInfo.getNameAddCustomName();

        try {

            // Broken data takes priority over the type. The message gets a one-element array
            // holding null, so a {0} in that pattern prints as the text "null" rather than a
            // service name.
            if (tokenInfo.getBrokenDataFlg()) {
                // 異常データの場合
                objArry = new Object[1];
                tv.setText(MessageFormat.format(getString(R.string.FORMS25_MSG3),
                        objArry));
            } else if (confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
                tv.setText(MessageFormat.format(getString(R.string.FORMS25_MSG1),
                        serviceNameStr));
            } else {

                tv.setText(MessageFormat.format(getString(R.string.FORMS25_MSG2),
                        serviceNameStr));
            }
        } catch (IllegalArgumentException e) {
            // エラー処理を行う
            ArrayList<String> errorCodeList = new ArrayList<String>();
            errorCodeList.add(getErrorDetailCode("A999", "11", "02"));
            showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                    false, true, true);
            return;
        }

        // 削除ボタンの表示文字を変更
        ButtonForImage btnDelete = (ButtonForImage) findViewById(R.id.S25_btn_delete);
        try {

            // Because && short-circuits, broken tokens never reach the expiration lookup and
            // always get the delete label. A sound token shows the confirm label only when its
            // expiration state has ordinal 2.
            if (tokenInfo.getBrokenDataFlg() == false &&
                    AppSessionUtils.getExpirationState(tokenInfo, getResources()).ordinal() == 2) {
                // 確定ボタン
                btnDelete.setText(getString(R.string.CONFIRM_BUTTON));
            } else {
                // その他の場合
                // 削除ボタン
                btnDelete.setText(getString(R.string.DELETE_BUTTON));
            }
        } catch (OtpException e) {
            // エラー処理を行う
            ArrayList<String> errorCodeList = new ArrayList<String>();
            errorCodeList.add(getErrorDetailCode("A999", "11", "03"));
            showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                    false, true, true);
            return;
        }

        btnDelete.setOnClickListener(new DeleteClickListener(this));

        // テキスト文字のフォントの色を設定する
        if (confType == DeleteTokenConfType.DeleteTokenConfTypeFromDeleteToken) {
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.S25_linear_layout);
            settingFontColor(mainLayout);
            updateLayout();
        } else {
            // リソースを取得する
            Resources resource = getResources();
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.base_layout_title);
            linearLayout.setBackgroundColor(resource
                    .getColor(R.color.title_bg_color));
            TextView titleTvTitle = (TextView) findViewById(R.id.base_tv_title);
            titleTvTitle.setTextColor(resource
                    .getColor(R.color.title_text_color));
            btnRightManual.setTextColor(getResources().getColor(
                    R.color.title_text_color));

            tv.setTextColor(resource.getColor(R.color.text_color));
            btnDelete.setTextColor(resource.getColor(R.color.text_color));
        }

        // Applies the level-1 margin to the message and the level-2 margin to the delete button,
        // with the boolean flags differing between the two.
        setLayoutMarginWidthLevel1(tv, true, false);
        setLayoutMarginWidthLevel2(btnDelete, false, true);
    }

    /**
     * 全サービス削除後のメッセージ画面
     */
    public static class AllTokenDeletedActivity extends MessageActivity {

        @Override
        protected String getTitleName() {
            return getString(R.string.SNS_SUB_TITLE);
        }

        @Override
        protected String getTitleLeftBtnName() {
            return null;
        }

        @Override
        protected String getTitleRightBtnName() {
            return getString(R.string.HELP_BUTTON);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.SNS_MSG_01);
        }

        @Override
        protected String getMainBtnName() {
            return getString(R.string.NEXT_BUTTON);
        }

        /**
         * Taps on the left title button are ignored.
         */
        @Override
        protected void onClickForTitileLeftBtn(View v) {
            return;
        }

        @Override
        protected String getServiceName() {
            return null;
        }

        /**
         * Opens the manual in a browser. An OtpException from openBrowser shows the error screen
         * with detail code 99/22.
         */
        @Override
        protected void onClickForTitileRightBtn(View v) {
            // 多重押下禁止対応
            if (backKeyHandled) {
                // 多重押下は無視する。
                return;
            }
            // 多重押下禁止対応
            backKeyHandled = true;

            // 操作マニュアルを開く。
            String urlStr = getString(R.string.MANUAL_URL_SNS);
            try {
                openBrowser(urlStr);
            } catch (OtpException e) {
                ArrayList<String> errorCodeList = new ArrayList<String>();
                errorCodeList.add(getErrorDetailCode("A999", "99", "22"));
                showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                        false, true, true);
            }
        }

        /**
         * Guarded by backKeyHandled like the other handlers, then moves to InitActivity in
         * landscape.
         */
        @Override
        protected void onClickForMainBtn(View v) {
            // 多重押下禁止対応
            if (backKeyHandled) {
                // 多重押下は無視する。
                return;
            }
            // 多重押下禁止対応
            backKeyHandled = true;

            nextActivityLandscape(new Intent(this, InitActivity.class));
        }
    }
}
