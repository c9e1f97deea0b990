package jp.co.renriza.onetimepassworda;

import jp.co.renriza.onetimepassworda.common.BackKeyClickListener;
import jp.co.renriza.onetimepassworda.common.BaseFragment;

/**
 * 「PIN入力」ボタン押下時の処理（OTP画面・TS待機画面）
 * PIN入力が必要なトークンでは、バックキーと同じくPIN入力画面に戻る（TabActivityのバックキー処理による）。
 */
class PinReinputClickListener extends BackKeyClickListener {

    PinReinputClickListener(BaseFragment fragment) {
        super(fragment);
    }
}
