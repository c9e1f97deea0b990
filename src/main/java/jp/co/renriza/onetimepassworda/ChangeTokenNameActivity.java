/*
 * Lets the user change the custom name of the token that the app object holds as selected, then
 * moves on to a screen chosen by how many tokens are registered. onCreate fills a read-only
 * "before" field and an editable "after" field from that token and wires the manual, editor-action
 * and submit listeners. It also restores a draft that onPause saves as an extra on the app
 * object's intent, keyed by the string form of the edit field's id. processRun hides the keyboard
 * and checks the new name for banned characters, a length over 16 and a clash with another token
 * of the same service. It then saves the name, updates the cached token and calls goNextView. A
 * storage failure clears all session data and opens the error screen with a detail code.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.CustomNameValidator;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * トークン編集画面.<br>
 * 画面イベント実装クラス.<br>
 */
public class ChangeTokenNameActivity extends BaseActivity {

    /**
     * Used by processRun and onPause to get the window token for hiding the keyboard, and by
     * processRun as the target for focus.
     */
    LinearLayout linearLayout;
    InputMethodManager inputMethodManager;

    /** 選択されたサービスの情報 */
    private TokenInfo tokenInfo;

    /** 画面実装 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here; processRun compares the edited text with this object's custom name, not
        // with a copy reloaded from storage.
        tokenInfo = getAppObj().getSelectedTokenInfo();

        setContentView(R.layout.activity_change_token_name);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        linearLayout = (LinearLayout) this.findViewById(R.id.S28_linear_layout);

        // 画面タイトルラベル.
        setTitleName(getResources().getString(R.string.S28_TITLE_LABEL));

        // 右側ボタン.
        Button rightBtn = getTitileRightBtnForManual();
        rightBtn.setTextColor(getResources().getColor(R.color.title_text_color));
        rightBtn.setOnClickListener(new ManualUrlClickListener(this));

        // サービス名表示欄.
        TextView textServiceName = (TextView)findViewById(R.id.S28_tv_service_name);
        textServiceName.setText(tokenInfo.getNameAddCustomName());

        // 編集前表示欄.
        EditText textBeforeName = (EditText)findViewById(R.id.S28_et_before_name);
        textBeforeName.setTextColor(Color.WHITE);
        if (!OtpUtils.isEmpty(tokenInfo.getCustomName())) {
            textBeforeName.setText(tokenInfo.getCustomName());
        }
        // Removing the key listener blocks typing into the field, while the old name stays
        // visible.
        textBeforeName.setKeyListener(null);

        // 編集後編集欄.
        EditText textAfterName = (EditText)findViewById(R.id.S28_after_edit);
        if (!OtpUtils.isEmpty(tokenInfo.getCustomName())) {
            textAfterName.setText(tokenInfo.getCustomName());
        }

        textAfterName.setOnEditorActionListener(new ActivityEditorActionListener(this));

        // 指定例.
        TextView textExample = (TextView)findViewById(R.id.S28_msg_example);
        // The token's name fills the placeholders of the example label resource.
        String message =
                MessageFormat.format(getResources().getString(R.string.S28_EXAMPLE_LABEL),
                        tokenInfo.getName());
        textExample.setText(message);

        // 登録ボタン.
        Button button = (ButtonForImage)findViewById(R.id.S28_btn_regist);
        button.setOnClickListener(new ActivitySubmitClickListener(this));

        // 編集後編集情報復元.
        Intent intent = getAppObj().getIntent();
        // Runs after the field is prefilled, so a draft saved by onPause replaces the stored
        // custom name; an empty draft leaves the stored name in place.
        if (!OtpUtils.isEmpty(intent.getStringExtra(String.valueOf(R.id.S28_after_edit)))) {
            textAfterName.setText(intent.getStringExtra(String.valueOf(R.id.S28_after_edit)));
        }

        // グラデーション枠.
        TextView titleTextView = (TextView)findViewById(R.id.S28_name_text);
        // Both gradient stops use the same colour, so the title gets a flat fill with a border
        // whose width comes from the S28_name_rect dimension.
        GradientDrawable titleGra =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        getResources().getColor(R.color.title_bg_color),
                        getResources().getColor(R.color.title_bg_color)});
        titleGra.setStroke((int)getResources().getDimension(R.dimen.S28_name_rect),
                getResources().getColor(R.color.text_color));

        // View.setBackground exists only from API 16; older platforms get the same drawable
        // through setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            titleTextView.setBackground(titleGra);
        } else {
            titleTextView.setBackgroundDrawable(titleGra);
        }
        titleTextView.setTextColor(getResources().getColor(R.color.title_text_color));

        // 枠線.
        GradientDrawable serviceNameGra = new GradientDrawable();
        serviceNameGra.setColor(Color.TRANSPARENT);
        serviceNameGra.setStroke((int)getResources().getDimension(R.dimen.S28_name_rect),
                getResources().getColor(R.color.text_color));

        if (Build.VERSION.SDK_INT >= 16) {
            textServiceName.setBackground(serviceNameGra);
        } else {
            textServiceName.setBackgroundDrawable(serviceNameGra);
        }

        /** 幅調整 */
        // 表題レイアウト.
        setLayoutMarginWidthLevel1(findViewById(R.id.S28_name_linear_layout), true,
                false);
        // 説明テキストレイアウト.
        setLayoutMarginWidthLevel1(findViewById(R.id.S28_tv_operation), false, false);
        // 編集前.
        setLayoutMarginWidthLevel1(findViewById(R.id.S28_before_name_linear_layout),
                false, false);
        // 編集後.
        setLayoutMarginWidthLevel1(findViewById(R.id.S28_after_name_linear_layout),
                false, false);
        // 説明テキストレイアウト
        setLayoutMarginWidthLevel1(findViewById(R.id.S28_char_max_text), false, false);
        // アカウント指定例レイアウト.
        setLayoutMarginWidthLevel1(findViewById(R.id.S28_example_linear_layout), false,
                false);
        // 登録ボタンレイアウト.
        setLayoutMarginWidthLevel2(button, false, true);
    }

    /**
     * 編集処理
     *
     * @return 常にtrue
     */
    final boolean processRun() {
        // ソフトキーボードを隠す
        inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        // レイアウトにフォーカスを移す
        linearLayout.requestFocus();
        // アカウント編集
        EditText editTextName = (EditText)findViewById(R.id.S28_after_edit);
        String oldString = tokenInfo.getCustomName();
        String newString = editTextName.getText().toString();
        // A token with no custom name is treated as "", so leaving the field empty counts as no
        // change.
        oldString = (oldString == null) ? "" : oldString;
        newString = (newString == null) ? "" : newString;
        // 入力内容確認
        if (oldString.equals(newString)) {
            // An unchanged name skips validation and storage and goes straight to the next screen.
            return goNextView();
        } else {
            // Collects the error detail code passed to the dialog or error screen; the last part
            // tells the steps apart: 00 list load, 01 detail load, 02 update.
            ArrayList list = new ArrayList<>();
            // 使用不可文字チェック
            if (newString.matches(".*(\\p{Cntrl}| |\u3000|\t|&|'|\"|<|>|%).*")
                    || CustomNameValidator.isProhibited(newString)) {
                // エラーダイアログを表示
                // エラーコード取得
                list.add(getErrorDetailCode("A921", "14", "00"));
                // Reached when the name contains a control character, a half-width or full-width
                // space, a tab, &, ', ", <, > or % anywhere, or when
                // CustomNameValidator.isProhibited rejects it; for example "my bank" fails on its
                // space.
                showErrorDialog(R.string.SEH_ET5_A921, list);
                return true;
            }
            // The length comes from CustomNameValidator.getLength rather than String.length; a
            // value of exactly 16 passes the check below.
            int valueLen = CustomNameValidator.getLength(newString);
            // 文字数オーバー判定
            if (valueLen > 16) {
                // エラーメッセージ表示
                // エラーコード取得
                list.add(getErrorDetailCode("A922", "14", "00"));
                showErrorDialog(R.string.SEH_ET5_A922, list);
                return true;
            }
            // トークン一覧
            List<TokenInfo> tokenInfoArray = null;
            try {
                tokenInfoArray = AppSessionUtils.loadTokenDetailList();
            } catch (OtpException e) {
                // データ削除
                AppSessionUtils.clearAllSessionData();
                // エラーコード取得
                list.add(getErrorDetailCode("A999", "14", "00"));
                showErrorActivity(R.string.SEH_ET6_A999, list, false, false, true, true);
                return true;
            }
            // 選択したアカウント情報
            TokenInfo checkTokenInfo;
            try {
                // The selected token is reloaded by id so that the duplicate check uses the
                // service id held in storage.
                checkTokenInfo = AppSessionUtils.loadTokenDetail(tokenInfo.getId());
            } catch (OtpException e) {
                // データ削除
                AppSessionUtils.clearAllSessionData();
                // エラーコード取得
                list.add(getErrorDetailCode("A999", "14", "01"));
                showErrorActivity(R.string.SEH_ET6_A999, list, false, false, true, true);
                return true;
            }
            // すでに同名アカウントがあるかをチェック
            for (int i = 0; i < tokenInfoArray.size(); i++) {
                // Only other tokens (different id) whose service id arrays are equal element by
                // element are compared; a null custom name counts as "". So clearing the name
                // fails if another token of the same service also has no custom name.
                if ((!tokenInfoArray.get(i).getId().equals(checkTokenInfo.getId()))
                        && Arrays.equals(tokenInfoArray.get(i).getServiceId(),
                                checkTokenInfo.getServiceId())) {
                    String val = tokenInfoArray.get(i).getCustomName();
                    val = (val == null) ? "" : val;
                    if (val.equals(newString)) {
                        // エラーメッセージ表示
                        showErrorDialog(R.string.FORMS28_MSG2, list);
                        return true;
                    }
                }
            }
            // 任意項目
            String newString2 = "".equals(newString) ? null : newString;
            // カスタム名を更新
            try {
                // An empty name is stored as null, the same state as a token that never had a
                // custom name.
                AppSessionUtils.updateCustomName(tokenInfo.getId(), newString2);
            } catch (OtpException e) {
                // データ削除
                AppSessionUtils.clearAllSessionData();
                list.add(getErrorDetailCode("A999", "14", "02"));
                showErrorActivity(R.string.SEH_ET6_A999, list, false, false, true, true);
                return true;
            }
            // cache内容を更新
            TokenInfo tmptInfo = getAppObj().getSelectedTokenInfo();
            // Updates the cached selected token so that later screens show the new name without
            // reloading it.
            tmptInfo.setCustomName(newString2);
            getAppObj().setSelectedTokenInfo(tmptInfo);

            return goNextView();

        }
    }

    /**
     * 次画面
     *
     * @return 常にtrue
     */
    private boolean goNextView() {
        Intent intent;
        // The count decides the route: 1 resets the home screen's first-view time, clears the
        // remembered PIN and moves on through AppSessionUtils; 2 to 10 clear the session and open
        // the token selection screen; 0 or more than 10 show error A999/04.
        int tokenCount = getAppObj().getRegisteredTokenCount();

        if (tokenCount == 1) {
            try {
                // ワンタイムパスワードホーム画面初回表示時刻
                getAppObj().setOtpActivityFirstViewTime(null);
                // 記憶したPINCode削除
                getAppObj().clearPin();
                // 設定処理
                AppSessionUtils.moveToNextScreen(getAppObj().getSelectedTokenInfo(), this,
                        DeleteTokenConfType.DeleteTokenConfTypeFromCompleteInit);
            } catch (OtpException e) {
                // エラーコード取得
                ArrayList list = new ArrayList<>();
                // Detail code 03 marks a failure while moving on with a single token.
                list.add(getErrorDetailCode("A999", "14", "03"));
                showErrorActivity(R.string.SEH_ET6_A999, list, false, false, true, true);
            }
        } else if (tokenCount > 1 && tokenCount <= 10) {
            // セッション情報のクリア
            AppSessionUtils.clearAllSessionData();
            // SelectTokenActivity表示
            intent = new Intent(this, SelectTokenActivity.class);
            // The "type" extra tells the selection screen it was opened for the init flow.
            intent.putExtra("type", TokenSelectType.SelectTokenTypeForInit);
            nextActivityPotrait(intent);
        } else {
            // エラーコード取得
            ArrayList list = new ArrayList<>();
            list.add(getErrorDetailCode("A999", "14", "04"));
            showErrorActivity(R.string.SEH_ET6_A999, list, false, false, true, true);
        }
        // The method returns true on every branch, including the error branches.
        return true;
    }

    /**
     * 操作イベント
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // ソフトキーボードを隠す
        inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        Intent intent = getAppObj().getIntent();
        if (intent != null) {
            EditText edi = (EditText)findViewById(R.id.S28_after_edit);
            // Saves the current draft under the key onCreate reads, so the text comes back when
            // the screen is rebuilt.
            intent.putExtra(String.valueOf(R.id.S28_after_edit), edi.getText().toString());
        }
    }
}
