package jp.co.renriza.onetimepassworda;

/**
 * アプリロック設定画面 ロックコード欄（再度入力）
 * コピペ対応：ロックコード欄と同じく、コピー・貼り付けボタンを表示しない。
 */
class LockConfirmActionModeListener extends LockCodeActionModeListener {

	LockConfirmActionModeListener(SettingAppLockFragment fragment) {
		super(fragment);
	}
}
