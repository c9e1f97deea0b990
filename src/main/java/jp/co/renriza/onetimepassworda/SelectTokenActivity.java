/*
 * Shows the stored tokens in a ListView so one can be picked. Tokens are loaded with
 * AppSessionUtils.loadTokenList before any views are wired. If loading throws OtpException, an
 * error screen is shown with the detail code built from "A999", "09", "00", and the rest of the
 * setup is skipped. Manual button and list item taps go to listener classes that receive this
 * activity.
 */
package jp.co.renriza.onetimepassworda;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TokenListAdapter;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * [概要] トークン選択画面アクティビティ
 */
public class SelectTokenActivity extends BaseActivity {

    /**
     * Holds the loaded token list that backs the adapter; it stays null when loading fails.
     */
    private List tokens = null;

    /**
     * 開始処理
     *
     * @param savedInstanceState 引数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_token);

        // string.xmlにアクセスする為のリソースオブジェクトを取得
        Resources resources = this.getResources();

        // トークン情報を取得
        try {
            tokens = AppSessionUtils.loadTokenList();
        } catch (OtpException e) {
            ArrayList errorDetails = new ArrayList();
            errorDetails.add(getErrorDetailCode("A999", "09", "00"));
            showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            // Returns before the title, list and listeners are set, so the layout is left without
            // an adapter.
            return;
        }

        // マニュアルボタン
        getTitileRightBtnForManual().setOnClickListener(new SelectTokenManualClickListener(this));

        // タイトル設定
        this.setTitleName(resources.getString(R.string.S23_TOKEN_SELECT));

        // 一覧
        ListView listView = (ListView) this.findViewById(R.id.S23_list_View);
        listView.addFooterView(new View(this), null, true);
        listView.setVerticalFadingEdgeEnabled(false);
        // The adapter builds its rows from tokens and draws them in the activity's font color.
        listView.setAdapter(new TokenListAdapter(this, tokens, this.getFontColor()));
        listView.setOnItemClickListener(new SelectTokenItemClickListener(this));
        setListLayoutMargin(listView);

    }
}
