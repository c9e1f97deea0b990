/*
 * Builds the token selection screen inside a tab, inflating the same activity_select_token layout
 * as SelectTokenActivity. It passes rootView to the BaseFragment helpers rather than looking views
 * up in the activity. Tokens are loaded first; on OtpException the error screen is shown and null
 * is returned, so no view is produced. After the list is wired, font color and layout are applied,
 * and tabActivity sets the list margin.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.common.TokenListAdapter;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * [概要] トークン選択画面フラグメント
 */
public class SelectTokenFragment extends BaseFragment {

    /**
     * Holds the token list that backs the adapter; it is null when loading failed.
     */
    private List tokens = null;

    /**
     * 開始処理
     *
     * @param savedInstanceState 引数
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_select_token, container, false);

        // トークン情報を取得
        try {
            tokens = AppSessionUtils.loadTokenList();
        } catch (OtpException e) {
            ArrayList errorDetails = new ArrayList();
            errorDetails.add(getErrorDetailCode("A999", "09", "00"));
            showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
            // Returning null leaves the fragment without a view, and the title, list and listeners
            // are never set up.
            return null;
        }

        // マニュアルボタン
        getTitileRightBtnForManual(rootView).setOnClickListener(new SelectTokenManualClickListener2(this));

        // タイトル設定
        this.setTitleName(rootView, this.getString(R.string.S23_TOKEN_SELECT));

        // 一覧
        ListView listView = (ListView) rootView.findViewById(R.id.S23_list_View);
        listView.addFooterView(new View(this.getActivity()), null, true);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setAdapter(new TokenListAdapter(this.getActivity(), tokens, this.getFontColor()));
        // Item taps go to SelectTokenFragmentItemClickListener, which receives this fragment
        // rather than an activity.
        listView.setOnItemClickListener(new SelectTokenFragmentItemClickListener(this));

        // 文字色とレイアウトの設定
        LinearLayout linearLayout = rootView.findViewById(R.id.S23_linear_layout);
        // Font color is applied to the list's enclosing layout first, and then updateLayout
        // adjusts the whole root view.
        settingFontColor(linearLayout);
        updateLayout(rootView);

        // リストのレイアウトマージン設定
        tabActivity.setListLayoutMargin(listView);

        return rootView;
    }
}
