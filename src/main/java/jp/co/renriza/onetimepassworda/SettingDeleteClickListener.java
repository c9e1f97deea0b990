/*
 * Opens the token deletion screen from the settings screen by replacing the root_fragment
 * container with a new DeleteTokenFragment. It is guarded by the shared backKeyHandled flag and
 * disables tabs first.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.view.View;

/**
 * < TOP > 設定画面の「トークンの削除」ボタンクリックリスナ
 */
class SettingDeleteClickListener implements View.OnClickListener {
	/*
	 * 設定画面
	 */
	final SettingFragment fragment;
	
	SettingDeleteClickListener(SettingFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * クリック時の処理
	 */
	@Override
	public void onClick(View view) {
		// フッタータブ切り替え操作による既にフラグメント置き換え済の場合は何もしない
        if (fragment.tabActivity.backKeyHandled) {
            return;
        }
        // クリックしたらフラグ変更
        fragment.tabActivity.backKeyHandled = true;
        
        // タブ制御
        fragment.tabActivity.setTabEnabled(false);
		//トークンの削除画面へ遷移する
		androidx.fragment.app.Fragment f = new DeleteTokenFragment();
		//フラグメント間でデータを引き渡すためBundleを生成する
		Bundle bundle = new Bundle();
		// The bundle is empty; it gives the new fragment a non-null arguments object.
		f.setArguments(bundle);
		androidx.fragment.app.FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
		// The tag tabIdSetting lets the new fragment be found by tag later; this transaction is
		// not added to the back stack.
		ft.replace(R.id.root_fragment, f, "tabIdSetting");
		ft.commit();
	}
    
}
