/*
 * Lets the user turn an app lock on or off and set a numeric lock code, then returns to the
 * settings list. onCreateView builds the screen and decides whether the lock is on, first from the
 * stored setting and then from extras left on the hosting activity's Intent. It then enables or
 * disables both code fields to match. processRun, reached through the listeners wired here, either
 * validates the code and stores a digest of it or deletes the stored code, and then swaps in
 * SettingFragment. onPause copies the typed text and the lockEnabled flag back into that Intent so
 * the next onCreateView restores them.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;
import jp.co.renriza.onetimepassworda.view.ButtonForImage;

public class SettingAppLockFragment extends BaseFragment {
	EditText lockCodeField; // ロックコード欄のView
	EditText lockCodeConfirmField; // ロックコード確認欄のView
	/**
	 * Starts false. onCreateView sets it from storage and then from the Intent extra, and
	 * processRun reads it to choose between saving and deleting the code.
	 */
	boolean lockEnabled = false; // アプリロックがオンかを保持しておくフラグ

	/**
	 * [概要] エラー発生時の処理。
	 */
	private void errorAction() {
		// Input problems use detail A914-07-00 and a dialog, which leaves the user on this screen.
		// Digest and storage failures below use A999 codes and the error activity instead.
		ArrayList<String> errorDetails = new ArrayList<String>();
		errorDetails.add(getErrorDetailCode("A914", "07", "00"));
		showErrorDialog(R.string.SEH_ET5_A001, errorDetails);
	}

	/**
	 * 開始・保存処理を実行します。
	 *
	 * @param view
	 *            ボタンの表示されているView
	 * @return アクションを実行したか
	 */
	final boolean processRun(View view) {

		// アプリ自動ロックがオンの場合
		if (this.lockEnabled) {
			// ロックコード入力欄。
			EditText usernameField =
					(EditText) view.findViewById(R.id.S19_et_app_lock_code);
			// ロックコード確認欄。
			EditText confirmField =
					(EditText) view.findViewById(R.id.S19_et_app_lock_code_conf);
			// ロックコード入力欄テキストフィールドの文字を取得。
			String lockCode = usernameField.getText().toString();
			// ロックコード確認欄テキストフィールドの文字を取得。
			String lockCode_conf = confirmField.getText().toString();

			// ロックコードが １文字も未入力の場合 もしくは 確認欄が未入力の場合
			if (OtpUtils.isEmpty(lockCode) || OtpUtils.isEmpty(lockCode_conf)) {

				// Checks run in this order: empty, match, digits only, then length. Each failure
				// shows the same dialog, so the user is not told which check failed. For example,
				// "1234" typed twice passes, "12a4" fails the digit check, and a 33-digit code
				// fails the length check.
				this.errorAction();
				// Returning false tells the caller that nothing was saved and no navigation
				// happened.
				return false;
			}

			// ロックコードが入力されたものと、確認欄が一致しているか
			if (!lockCode.equals(lockCode_conf)) {
				this.errorAction();
				return false;
			}

			// 数字のみとする
			if (!OtpUtils.isNumeric(lockCode)) {
				this.errorAction();
				return false;
			}

			// 32文字までとする
			if (lockCode.length() > 32) {
				this.errorAction();
				return false;
			}

			// 永続化領域格納用の暗証番号文字列。
			String storageEncodeLockPW = null;
			// AppSessionUtils receives only the result of OtpUtils.md5Hex over the code's UTF-8
			// bytes, not the typed code itself.
			try {
				storageEncodeLockPW = OtpUtils.md5Hex(lockCode
						.getBytes("UTF-8"));

			} catch (UnsupportedEncodingException e) {
				ArrayList<String> errorDetails = new ArrayList<String>();
				errorDetails.add(getErrorDetailCode("A999", "07", "01"));
				showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
				// Returns true although nothing was saved, because the error activity takes over
				// the screen. Each catch in this method uses its own detail suffix, 01 to 04, to
				// tell the failing step apart.
				return true;

			} catch (NoSuchAlgorithmException e) {
				ArrayList<String> errorDetails = new ArrayList<String>();
				errorDetails.add(getErrorDetailCode("A999", "07", "02"));
				showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
				return true;
			}

			// アプリロックを有効にする
			try {
				// Saving the digest is what turns the lock on in storage. If this fails, the flag
				// and the screen are left unchanged.
				AppSessionUtils.updateAppliLockCode(storageEncodeLockPW);

			} catch (OtpException e) {
				ArrayList<String> errorDetails = new ArrayList<String>();
				errorDetails.add(getErrorDetailCode("A999", "07", "03"));
				showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
				return true;

			}

			// The flag is already true on this branch; the assignment keeps it matching what was
			// just saved.
			this.lockEnabled = true;

		}
		// アプリ自動ロックがオフの場合
		else {
			// 永続化領域のアプリロックの設定値を削除する
			try {
				// Turning the lock off needs no code, so the fields are not read, and any stored
				// value is removed.
				AppSessionUtils.deleteAppliLockCode();
			} catch (OtpException e) {
				ArrayList<String> errorDetails = new ArrayList<String>();
				errorDetails.add(getErrorDetailCode("A999", "07", "04"));
				showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
				return true;
			}

			// アプリロックをオフにする
			this.lockEnabled = false;
		}

		// 「セッティング一覧へ」の遷移先のフラグメントを生成
		androidx.fragment.app.Fragment settingFragment = new SettingFragment();
		// An empty Bundle is passed so SettingFragment always has non-null arguments.
		settingFragment.setArguments(new Bundle());

		// セッティング一覧へ 遷移
		androidx.fragment.app.FragmentManager fragmentManager2 = getFragmentManager();
		androidx.fragment.app.FragmentTransaction transaction2 = fragmentManager2.beginTransaction();
		// Replacing the root container ends this screen. The tag tabIdSetting lets the settings
		// fragment be looked up later by tag.
		transaction2.replace(R.id.root_fragment, settingFragment, "tabIdSetting");
		transaction2.commit();

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.activity_setting_app_lock,
				container, false);

		// 全体レイアウト
		LinearLayout linearLayout
		= (LinearLayout) rootView.findViewById(R.id.S19_linear_layout);

		// 左用ボタン
		getTitleLeftBtnForBack(rootView);

		// 右用ボタン
		getTitileRightBtnForManual(rootView).setOnClickListener(
				new AppLockManualClickListener(this, linearLayout));

		// アプリロックを開始・保存用のボタン
		ButtonForImage appLockRegistButton
		= (ButtonForImage) rootView.findViewById(R.id.S19_btn_decide);
		appLockRegistButton.setText(getResources().getString(R.string.DECIDE_BUTTON));
		appLockRegistButton.setOnClickListener(new AppLockStartClickListener(
				this, linearLayout));


		// タイトル名設定
		this.setTitleName(
				rootView, getResources().getString(R.string.S19_NAME));

		// ロックコード欄
		lockCodeField
		= (EditText) rootView.findViewById(R.id.S19_et_app_lock_code);
		lockCodeField.setOnClickListener(new SettingAppLockCodeFieldClickListener(this));
		// コピペ対応▼タッチしたとき現れるボタンを表示しない。
		lockCodeField.setCustomSelectionActionModeCallback(new LockCodeActionModeListener());

		// ロックコード欄（再度入力）
		lockCodeConfirmField
		= (EditText) rootView.findViewById(R.id.S19_et_app_lock_code_conf);
		lockCodeConfirmField.setOnClickListener(new SettingAppLockCodeConfirmFieldClickListener(this));
		lockCodeConfirmField
		.setOnEditorActionListener(new AppLockEditorActionListener(
				this, linearLayout));
		// コピペ対応▼タッチしたとき現れるボタンを表示しない。
		lockCodeConfirmField.setCustomSelectionActionModeCallback(new LockCodeActionModeListener());

		// アプリ自動ロックがオフの場合は永続化領域から設定を読み込む
		if (!this.lockEnabled) {
			// アプリケーションロックの永続化領域情報を取得
			String readValue_appInfo = null;
			// Storage is read only while the flag is still false, as on a fresh fragment. Any
			// non-null stored value means the lock is on.
			try {
				readValue_appInfo = AppSessionUtils.getAppliLockCode();
			} catch (OtpException e) {
				ArrayList<String> errorDetails = new ArrayList<String>();
				errorDetails.add(getErrorDetailCode("A999", "07", "00"));
				showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
				// Returning null after the error activity is shown means none of the rest of the
				// screen is set up.
				return null;
			}

			if (readValue_appInfo != null) {
				this.lockEnabled = true;
			} else {
				this.lockEnabled = false;
			}
		}

		// Activity を取得
		Intent intent = tabActivity.getAppObj().getIntent();
		// Restores the text typed before the last onPause. With no extra, null is passed to the
		// field.
		lockCodeField.setText(intent.getStringExtra(String.valueOf(R.id.S19_et_app_lock_code)));
		lockCodeConfirmField.setText(intent.getStringExtra(String.valueOf(R.id.S19_et_app_lock_code_conf)));
		// Extras saved by onPause override the stored setting. If the flag was false at the last
		// pause, false is restored even though a code is still stored. The current flag is the
		// fallback when no extra exists.
		lockEnabled = intent.getBooleanExtra(String.valueOf(R.id.S19_iv_app_lock), lockEnabled);

		this.settingFontColor(linearLayout);
		updateLayout(rootView);

		// アプリ自動ロックオン・オフ用ボタン
		ButtonForImage switchButton
		= (ButtonForImage) rootView.findViewById(R.id.S19_iv_app_lock);
		// アプリケーション自動ロックがオン
		if (this.lockEnabled) {
			// ロックコード欄
			lockCodeField.setEnabled(true);
			lockCodeField.setFocusable(true);
			lockCodeField.setFocusableInTouchMode(true);
			// ロックコード欄（再度入力）
			lockCodeConfirmField.setEnabled(true);
			lockCodeConfirmField.setFocusable(true);
			lockCodeConfirmField.setFocusableInTouchMode(true);
			switchButton.setBackgroundResource(R.drawable.on);
		}
		// アプリケーション自動ロックがオフ
		else {
			// ロックコード欄
			lockCodeField.setEnabled(false);
			// Focusability is switched together with the enabled state, so a disabled field can
			// neither take focus nor open the keyboard by touch.
			lockCodeField.setFocusable(false);
			lockCodeField.setFocusableInTouchMode(false);
			// ロックコード欄（再度入力）
			lockCodeConfirmField.setEnabled(false);
			lockCodeConfirmField.setFocusable(false);
			lockCodeConfirmField.setFocusableInTouchMode(false);
			switchButton.setBackgroundResource(R.drawable.off);
		}
		// The toggle listener receives the button so it can work with it directly. The field
		// states set above reflect only the flag at creation time.
		switchButton
		.setOnClickListener(new AppLockToggleListener(this, switchButton));


		// 説明文のレイアウトマージン設定
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S19_tv_description), true, false);
		// レイアウトマージン設定
		tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S19_layout_lock_on_off), false, false);
		// レイアウトマージン設定
		tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S19_tv_app_lock_code), false, false);
		// ロックコード欄
		tabActivity.setLayoutMarginWidthLevel2(lockCodeField, false, false);
		// ロックコード確認欄の見出し
		tabActivity.setLayoutMarginWidthLevel2(rootView.findViewById(R.id.S19_tv_app_lock_code_conf), false, false);
		// ロックコード確認欄
		tabActivity.setLayoutMarginWidthLevel2(lockCodeConfirmField, false, false);
		// 注意書き
		tabActivity.setLayoutMarginWidthLevel1(rootView.findViewById(R.id.S19_tv_caution), false, false);
		// 決定ボタン
		tabActivity.setLayoutMarginWidthLevel2(appLockRegistButton, false, true);


		return rootView;
	}

	@Override
	public void onPause() {

		super.onPause();

		Intent intent = tabActivity.getAppObj().getIntent();
		// The Intent belongs to the activity and outlives this fragment, which is how these values
		// reach the next onCreateView. Nothing is saved when it is null.
		if( intent != null ) {
			intent.putExtra(String.valueOf(R.id.S19_et_app_lock_code), lockCodeField.getText().toString());
			intent.putExtra(String.valueOf(R.id.S19_et_app_lock_code_conf), lockCodeConfirmField.getText().toString());
			// The flag is saved too, so whatever value it holds is restored on return, including
			// one that processRun has not yet saved.
			intent.putExtra(String.valueOf(R.id.S19_iv_app_lock), lockEnabled );
		}
	}
}
