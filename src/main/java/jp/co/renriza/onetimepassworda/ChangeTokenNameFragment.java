/*
 * Does the same custom-name edit as the activity version, but as a fragment hosted by tabActivity,
 * which supplies the app object and the width helpers. onCreateView builds the view from the same
 * layout and takes title and font colours from the fragment's colour getters. It passes the root
 * layout to the manual, editor-action and submit listeners and restores a draft that onPause
 * stores on the app object's intent. processRun checks and saves the new name the same way as the
 * activity. After an unchanged or saved name it replaces the content of root_fragment with a new
 * SettingFragment instead of choosing a screen by token count.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.utils.CustomNameValidator;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * トークン編集画面.<br>
 * 画面イベント実装クラス.<br>
 */
public class ChangeTokenNameFragment extends BaseFragment {

    /** 選択されたサービスの情報 */
    private TokenInfo tokenInfo;

    /** 画面実装 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        super.onCreateView(inflater, container, savedInstanceState);

        // Read on each view creation; processRun later compares the edited text with this object's
        // custom name.
        tokenInfo = tabActivity.getAppObj().getSelectedTokenInfo();

        // attachToRoot is false because the returned view is added to the container by the
        // fragment host.
        rootView = inflater.inflate(R.layout.activity_change_token_name,  container, false);

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.S28_linear_layout);

        // 画面タイトルラベル.
        setTitleName(rootView, getResources().getString(R.string.S28_TITLE_LABEL));
        getTitleLeftBtnForBack(rootView);

        // 右側ボタン.
        Button rightBtn = getTitileRightBtnForManual(rootView);
        rightBtn.setOnClickListener(new ChangeTokenNameManualClickListener(this, linearLayout));

        // サービス名表示欄.
        TextView textServiceName = (TextView)rootView.findViewById(R.id.S28_tv_service_name);
        textServiceName.setText(tokenInfo.getNameAddCustomName());

        // 編集前表示欄.
        EditText textBeforeName = (EditText)rootView.findViewById(R.id.S28_et_before_name);
        if (!OtpUtils.isEmpty(tokenInfo.getCustomName())) {
            textBeforeName.setText(tokenInfo.getCustomName());
        }

        // Removing the key listener keeps the old name shown but not editable.
        textBeforeName.setKeyListener(null);

        // 編集後編集欄.
        EditText textAfterName = (EditText)rootView.findViewById(R.id.S28_after_edit);
        if (!OtpUtils.isEmpty(tokenInfo.getCustomName())) {
            textAfterName.setText(tokenInfo.getCustomName());
        }

        textAfterName.setOnClickListener(new ChangeTokenNameNewNameFieldClickListener(this));
        // The listeners get the root layout along with the fragment, so they can act on the whole
        // screen.
        textAfterName.setOnEditorActionListener(new ChangeTokenNameEditorActionListener(this, linearLayout));

        // 指定例.
        TextView textExample = (TextView)rootView.findViewById(R.id.S28_msg_example);
        // The token's name fills the placeholders of the example label resource.
        String message =
                MessageFormat.format(getResources().getString(R.string.S28_EXAMPLE_LABEL),
                        tokenInfo.getName());
        textExample.setText(message);

        // 登録ボタン.
        Button button = (ButtonForImage)rootView.findViewById(R.id.S28_btn_regist);
        button.setOnClickListener(new ChangeTokenNameSubmitClickListener(this, linearLayout));

        // 編集後編集情報復元.
        Intent intent = tabActivity.getAppObj().getIntent();
        // Runs after prefilling, so a draft saved by onPause replaces the stored custom name; an
        // empty draft leaves the stored name.
        if (!OtpUtils.isEmpty(intent.getStringExtra(String.valueOf(R.id.S28_after_edit)))) {
            textAfterName.setText(intent.getStringExtra(String.valueOf(R.id.S28_after_edit)));
        }

        // 文字色変更
        settingFontColor(linearLayout);

        // レイアウト各画面変更
        updateLayout(rootView);

        //文字色
        textBeforeName.setTextColor(Color.WHITE);

        // グラデーション枠.
        TextView titleTextView = (TextView)rootView.findViewById(R.id.S28_name_text);
        // Both stops use getTitleBackgroundColor, giving a flat fill with a border of the
        // S28_name_rect width.
        GradientDrawable titleGra =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        getTitleBackgroundColor(),
                        getTitleBackgroundColor()});
        titleGra.setStroke((int)getResources().getDimension(R.dimen.S28_name_rect),
                getResources().getColor(R.color.text_color));

        // setBackground exists only from API 16; older platforms use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            titleTextView.setBackground(titleGra);
        } else {
            titleTextView.setBackgroundDrawable(titleGra);
        }
        titleTextView.setTextColor(getTitleFontColor());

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
        tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_name_linear_layout), true,
                false);
        // 説明テキストレイアウト.
        tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_tv_operation), false, false);
        // 編集前.
        tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_before_name_linear_layout),
                false, false);
        // 編集後.
        tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_after_name_linear_layout),
                false, false);
        // 説明テキストレイアウト
        tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_char_max_text), false, false);
        // アカウント指定例レイアウト.
        tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S28_example_linear_layout), false,
                false);
        // 登録ボタンレイアウト.
        tabActivity.setLayoutMarginWidthLevel2(button, false, true);

        return rootView;
    }

    /**
     * 編集処理
     *
     * @return 常にtrue
     */
    final boolean processRun(View v) {

        // アカウント編集
        EditText editTextName = (EditText)v.findViewById(R.id.S28_after_edit);
        // The field is found under v, the view the caller passes in, rather than under rootView.
        String oldString = tokenInfo.getCustomName();
        String newString = editTextName.getText().toString();
        oldString = (oldString == null) ? "" : oldString;
        // Null becomes "", so an empty field on a token without a custom name counts as unchanged.
        newString = (newString == null) ? "" : newString;
        // 入力内容確認
        if (oldString.equals(newString)) {
            // 表示
            SettingFragment settingFragment = new SettingFragment();
            // SettingFragment gets an empty argument bundle.
            Bundle b = new Bundle();
            settingFragment.setArguments(b);
            androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Replaces whatever root_fragment shows with the settings screen under the tag
            // "tabIdSetting", so it can be found by that tag later.
            ft.replace(R.id.root_fragment, settingFragment, "tabIdSetting");
            ft.commit();
            return true;
        } else {
            // Holds the error detail code; the last part is 00 for a list load failure, 01 for a
            // detail load failure and 02 for a failed update.
            ArrayList list = new ArrayList<>();
            // 使用不可文字チェック
            if (newString.matches(".*(\\p{Cntrl}| |\u3000|\t|&|'|\"|<|>|%).*")
                    || CustomNameValidator.isProhibited(newString)) {
                // エラーダイアログを表示
                // エラーコード取得
                list.add(getErrorDetailCode("A921", "14", "00"));
                // Reached when the name contains a control character, a half-width or full-width
                // space, a tab, &, ', ", <, > or %, or is rejected by
                // CustomNameValidator.isProhibited; "a%b" fails on the %.
                showErrorDialog(R.string.SEH_ET5_A921, list);
                return true;
            }
            // Length is measured by CustomNameValidator.getLength, not String.length; 16 is still
            // accepted.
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
                // Reloaded by id so that the duplicate check uses the stored service id.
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
                // Only tokens with a different id and an equal service id array are compared, with
                // null names read as "". A name that another token of the same service already
                // uses, including an empty one, is rejected.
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
                // An empty name is saved as null, meaning no custom name.
                AppSessionUtils.updateCustomName(tokenInfo.getId(), newString2);
            } catch (OtpException e) {
                // データ削除
                AppSessionUtils.clearAllSessionData();
                list.add(getErrorDetailCode("A999", "14", "02"));
                showErrorActivity(R.string.SEH_ET6_A999, list, false, false, true, true);
                return true;
            }
            // cache内容を更新
            TokenInfo tmptInfo = tabActivity.getAppObj().getSelectedTokenInfo();
            // Keeps the cached selected token in step with storage, so the settings screen shown
            // next sees the new name.
            tmptInfo.setCustomName(newString2);
            tabActivity.getAppObj().setSelectedTokenInfo(tmptInfo);

            // 表示
            SettingFragment settingFragment = new SettingFragment();
            // Same navigation as the unchanged-name branch, reached only after a successful save.
            Bundle b = new Bundle();
            settingFragment.setArguments(b);
            androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.root_fragment, settingFragment, "tabIdSetting");
            ft.commit();

            return true;
        }
    }

    /**
     * 操作イベント
     */
    @Override
    public void onPause() {
        super.onPause();

        Intent intent = tabActivity.getAppObj().getIntent();
        if (intent != null) {
            EditText edi = (EditText)rootView.findViewById(R.id.S28_after_edit);
            // Saves the draft under the key onCreateView reads back, so unsaved text survives the
            // view being rebuilt.
            intent.putExtra(String.valueOf(R.id.S28_after_edit), edi.getText().toString());
        }
    }
}
