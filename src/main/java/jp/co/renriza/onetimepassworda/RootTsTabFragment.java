/*
 * Hosts the one-time password tab's screen as a child fragment in root_fragment and decides, on
 * each view creation, which screen to show. onCreateView first tries to recreate the class saved
 * under "resumeFragmnetTs" in the app object's intent, attaching a saved bundle for the wait and
 * error screens. If nothing was saved or creation fails, it opens TsStartFragment. A child that
 * already exists is replaced by the start screen when it is an error screen, or by TsWaitFragment
 * when it is TsCompFragment and tabActivity.tsWaitRequested is set. backOnFragment only reports
 * whether the current child is one of four screens and never changes screens.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.ErrorFragment;

/**
 * [概要] ワンタイムパスワードタブアプリのルートフラグメント
 * [詳細] ワンタイムパスワードタブアプリ共通のルートフラグメントを表す
 */
public class RootTsTabFragment extends BaseFragment {

    /**
     * Returns true when the current child is TsCompFragment, TsFragment, TsStartFragment or
     * ErrorFragment, and false for any other child or none. No transaction is made here; the
     * caller decides what to do with the result.
     */
    @Override
    public boolean backOnFragment() {

		// このフラグメントの子フラグメントマネージャの現在の画面フラグメントを取得する
		androidx.fragment.app.Fragment currentFragment = this.getChildFragmentManager().findFragmentById(R.id.root_fragment);

		boolean ret;
		if(    currentFragment instanceof TsCompFragment
			|| currentFragment instanceof TsFragment
			|| currentFragment instanceof TsStartFragment
			|| currentFragment instanceof ErrorFragment
		) {
		    ret = true;
		}
		else {
		    ret = false;
		}

		return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_root, container, false);

        // この Fragment の子はこのメソッド内で動的にセットする。
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();

        // 子が設定済みの場合は処理しない
        androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentById(R.id.root_fragment);

        // The resume logic runs only when no child is attached yet; an existing child skips
        // straight to the checks below.
        if ( fragment == null ) {
            // Activity を取得
            Intent intent = tabActivity.getAppObj().getIntent();

            // 再開後画面用のフラグメントを毎回取得する
            Class<?> clazz= (Class<?>) intent.getSerializableExtra("resumeFragmnetTs");
            // The extra is removed once read, so the saved class is used for a single recreation.
            intent.removeExtra("resumeFragmnetTs");
            if( clazz != null ) {

                Bundle bundle = null;

                // フラグメントに応じたバンドルを取得
                if(clazz.getSimpleName().equals("TsWaitFragment") ) {
                    bundle = intent.getBundleExtra("bundleNameTsWait");
                    intent.removeExtra("bundleNameTsWait");
                }
                if(clazz.getSimpleName().equals("ErrorFragment") ) {
                    bundle = intent.getBundleExtra("bundleNameError");
                    intent.removeExtra("bundleNameError");
                }

                try {
                    // Class.newInstance needs an accessible no-argument constructor. On
                    // InstantiationException or IllegalAccessException, fragment stays null and
                    // the start screen is opened below.
                    fragment = (androidx.fragment.app.Fragment) clazz.newInstance();

                    // バンドルがない場合
                    if (bundle == null) {
                        // An empty Bundle is used when none was saved, so the recreated screen
                        // always receives non-null arguments.
                        bundle = new Bundle();
                    }
                    fragment.setArguments(bundle);
                    androidx.fragment.app.FragmentManager fragmentManager1 = this.getChildFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction1 = fragmentManager1.beginTransaction();

                    // Tsタブアプリタグのフラグメントを再開
                    transaction1.replace(R.id.root_fragment, fragment, "tabIdTs");
                    transaction1.commit();
                    // Returns early, so a recreated ErrorFragment or TsCompFragment stays on
                    // screen instead of being replaced by the checks below.
                    return  rootView;
                }
                catch (java.lang.InstantiationException e) {}
                catch (IllegalAccessException e) {}
            }
        }

        // 初回起動時
        if ( fragment == null ) {
            // Tsタブアプリタグのフラグメントを開く（開始画面）
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Reached with fragment null both on first creation and when recreating the saved
            // class failed.
            transaction.replace(R.id.root_fragment, new TsStartFragment(), "tabIdTs");
            transaction.commit();
        }
        // エラー画面からの遷移
		else if ( fragment instanceof ErrorFragment ){

            // Tsタブアプリタグのフラグメントを開く（開始画面）
            androidx.fragment.app.FragmentManager fragmentManager1 = this.getChildFragmentManager();
            // Reached only for a child that was already attached, because a freshly recreated
            // fragment returned earlier; an existing error screen is swapped for the start screen.
            androidx.fragment.app.FragmentTransaction transaction1 = fragmentManager1.beginTransaction();
            transaction1.replace(R.id.root_fragment, new TsStartFragment() , "tabIdTs");
            transaction1.commit();
		}

        // ワンタイムパスワード生成画面
		// 待機画面に遷移
		if(    ( fragment instanceof TsCompFragment )
			&& tabActivity.tsWaitRequested
		) {

	        // Tsタブアプリタグのフラグメントを開く（待機画面）
	        androidx.fragment.app.FragmentManager fragmentManager1 = this.getChildFragmentManager();
	        // Also applies only to a child that was already attached: when TsCompFragment is
	        // showing and tabActivity.tsWaitRequested is true, the wait screen replaces it.
	        androidx.fragment.app.FragmentTransaction transaction1 = fragmentManager1.beginTransaction();
	        transaction1.replace(R.id.root_fragment, new TsWaitFragment() , "tabIdTs");
	        transaction1.commit();

		}

		return rootView;
    }

}
