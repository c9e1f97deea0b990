/*
 * Builds the privacy policy consent screen as a fragment from the same layout the activity uses.
 * It wires a back button, a manual button, an underlined policy link, and both agree and disagree
 * buttons, each to its own listener. Font colors and layout adjustments are applied before the
 * root view is returned.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * プライバシーポリシー同意画面クラス
 */
public class PrivacyPolicyFragment extends BaseFragment {

	/**
	 * 画面生成処理
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		rootView = inflater.inflate(R.layout.fragment_privacy_policy, container,
				false);

		setTitleName(rootView,getString(R.string.S29_NAME));

		getTitleLeftBtnForBack(rootView).setOnClickListener(
				new PrivacyPolicySettingClickListener(this));

		getTitileRightBtnForManual(rootView).setOnClickListener(
				new PrivacyPolicyManualClickListener(this));

		// 「操作説明」ラベル
		TextView tv = (TextView) rootView.findViewById(R.id.S29_tv_operation);
		tv.setText(R.string.FORMS29_MSG3);

		// 「プライバシーポリシー」リンク
		tv = (TextView) rootView.findViewById(R.id.privacyPolicyLink);
		// 文字列にアンダーライン追加
		String url=getString(R.string.S29_PRIVACY_POLICY);
		// Underlines the whole link text; flags are 0 since the span is not attached yet.
		Spannable text = Spannable.Factory.getInstance().newSpannable(url);
		CharacterStyle cs = new UnderlineSpan();
		text.setSpan(cs, 0, url.length(), text.getSpanFlags(cs));
		tv.setText(text, TextView.BufferType.SPANNABLE);
		tv.setOnClickListener(new PrivacyPolicyUrlClickListener(this));

		// 「同意して進む」ボタン
		Button bl = (ButtonForImage) rootView.findViewById(R.id.agreeButton);
		// 「同意しない」ボタン
		Button br = (ButtonForImage) rootView.findViewById(R.id.disagreeButton);

		bl.setOnClickListener(new PrivacyPolicyAgreeClickListener(this));
		// Unlike PrivacyPolicyActivity, the disagree button stays visible here and gets its own
		// listener.
		br.setOnClickListener(new PrivacyPolicyClickListener(this));

		// 画面のフォントをカスタムする
		settingFontColor((LinearLayout) rootView.findViewById(R.id.S29_linear_layout));
		//新規UI表示調整
		updateLayout(rootView);

		return rootView;
	}
}
