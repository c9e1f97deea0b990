/*
 * Builds the service-deletion screen. It loads the registered tokens and shows them in a ListView
 * through TokenListAdapter, using the fragment's font color. Item taps go to
 * TokenItemClickListener and manual-button taps go to DeleteTokenManualClickListener. If loading
 * the list fails, the abnormal-end screen opens and the inflated view is returned with no title,
 * list or colors set up.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TokenListAdapter;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * サービス削除画面
 */
public class DeleteTokenFragment extends BaseFragment {
    /**
     * Raw list from AppSessionUtils.loadTokenList, handed unchanged to the adapter.
     */
    private List tokenList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_delete_token, container,
                false);

        // 登録済トークンリストを読み込む
        try {
            tokenList =  AppSessionUtils.loadTokenList();  
        } catch (OtpException e) {
            // エラー処理
            // 異常終了画面に遷移する
            ArrayList<String> errorCodeList = new ArrayList<String>();
            // Detail code 00 of group 12 marks a failed token-list load.
            errorCodeList.add(getErrorDetailCode("A999", "12", "00"));
            // 画面「異常終了」を表示します。
            showErrorActivity(R.string.SEH_ET6_A999, errorCodeList, false,
                    false, true, true);
            return rootView;
        }

        setTitleName(rootView, getString(R.string.S26_NAME));

        getTitleLeftBtnForBack(rootView);

        Button btnTitleRight = getTitileRightBtnForManual(rootView);
        btnTitleRight.setOnClickListener(new DeleteTokenManualClickListener(
                this));

        // 登録済みトークンリスト表示
        ListView listView = (ListView) rootView.findViewById(R.id.S26_list_view);
        // Adds an empty View with no data as a selectable footer below the last token.
        listView.addFooterView(new View(tabActivity.getApplicationContext()),
                null, true);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setAdapter(new TokenListAdapter(tabActivity
                .getApplicationContext(), tokenList, getFontColor()));
        listView.setOnItemClickListener(new TokenItemClickListener(this));

        setTitleName(rootView, getString(R.string.S26_NAME));

        // テキスト文字のフォントの色を設定する
        LinearLayout mainLayout = (LinearLayout) rootView
                .findViewById(R.id.S26_linear_layout);
        settingFontColor(mainLayout);
        updateLayout(rootView);

        // The tab activity applies its list margins after the layout update above.
        tabActivity.setListLayoutMargin(listView);

        return rootView;
    }
}
