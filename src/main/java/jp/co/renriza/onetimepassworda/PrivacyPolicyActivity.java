/*
 * Shows the privacy policy screen as an activity: title, help button, an underlined link text and
 * an agree button, with the disagree button hidden. The link and buttons only get listeners here;
 * what they do lives in those listener classes. createDialog builds a non-cancelable exit
 * confirmation for id 0, handing both its buttons the Intent currently held by MyApplication.
 */
package jp.co.renriza.onetimepassworda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.renriza.onetimepassworda.common.BaseActivity;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

/**
 * プライバシーポリシー表示画面クラス
 */
public class PrivacyPolicyActivity extends BaseActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_privacy_policy);
		TextView v = (TextView) findViewById(R.id.base_tv_title);
		v.setText(R.string.S29_NAME);
		// ヘルプボタン
		ButtonForImage btnRight = (ButtonForImage) findViewById(R.id.base_btn_title_right);
		Drawable drawableRight = getResources().getDrawable(R.drawable.help);
		btnRight.setText(getString(R.string.HELP_BUTTON));
		btnRight.setCompoundDrawables(null, drawableRight, null, null);
		btnRight.setOnClickListener(new PrivacyPolicyManualClickListener2(this));
		// 「プライバシーポリシー」リンク
		TextView tv = (TextView) findViewById(R.id.privacyPolicyLink);
		String url = getString(R.string.S29_PRIVACY_POLICY);
		// 文字列にアンダーライン追加
		Spannable text = Spannable.Factory.getInstance().newSpannable(url);
		CharacterStyle cs = new UnderlineSpan();
		text.setSpan(cs, 0, url.length(), text.getSpanFlags(cs));
		tv.setText(text, TextView.BufferType.SPANNABLE);
		tv.setOnClickListener(new PrivacyPolicyLinkClickListener(this));
		// 「同意して進む」ボタン
		Button b = (Button) findViewById(R.id.agreeButton);
		b.setText(R.string.S29_AGREE_GO);
		// With the disagree button hidden, agreeing is the only forward action on this screen.
		b.setOnClickListener(new PrivacyPolicyActivityAgreeClickListener(this));
		// 「同意しない」ボタン
		findViewById(R.id.disagreeButton).setVisibility(View.GONE);
		// UI調整
		updateLayout();
		// フォントカラー設定
		settingFontColor((LinearLayout)findViewById(R.id.S29_linear_layout));
	}

	/**
	 * ダイアログ生成
	 * @param id ダイアログID
	 * @return ダイアログ情報
	 */
	@Override
	protected Dialog createDialog(int id) {
		// Any id other than 0 returns null.
		Dialog dialog = null;
		switch (id) {
		case 0:
			// Read when the dialog is built; it is null unless onLowMemory, restoreFromBundle or
			// another caller has set an intent earlier.
			Intent cancelTransition = ((MyApplication)getAppObj()).getIntent();
			// ダイアログ生成
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// タイトル
			builder.setTitle(getString(R.string.SEH_EXIT_DIALOG_SUB_TITLE));
			// 表示内容
			builder.setMessage(getString(R.string.FORMS30_MSG1));
			// 他の場所を押下した場合のダイアログ閉じを禁止する
			builder.setCancelable(false);
			// 「いいえ」ボタン押下時の処理追加
			builder.setPositiveButton(getString(R.string.NO_BUTTON), new PrivacyPolicyActivityNoClickListener(this,cancelTransition));
			// 「はい」ボタン押下時の処理追加
			builder.setNegativeButton(getString(R.string.YES_BUTTON), new PrivacyPolicyActivityYesClickListener(this,cancelTransition));
			dialog = builder.create();
			break;
		}
		return dialog;
	}
}
