/*
 * Hosts the setting tab's current screen as a child fragment in R.id.root_fragment, picking the
 * first child when the view is created and switching back to the settings screen on back presses.
 * onPause stores the child's class in the app object's intent under "resumeFragmnetSetting".
 * onCreateView reads and removes that extra to rebuild the same screen. If no class was stored, or
 * it could not be created, the flags "returnDeleteTokenFlg" and "deletedTokenFlg" choose between
 * SettingFragment and DeleteTokenFragment.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.renriza.onetimepassworda.common.BaseFragment;

/**
 * [概要] 設定画面タブのルートフラグメント
 * [詳細] 設定画面タブのルートフラグメントを表す
 */
public class RootSettingTabFragment extends BaseFragment {

    /**
     * Returns false, leaving the back press to the caller, when the child is the settings screen,
     * a PIN-change completion screen or a sync completion screen, or while tabActivity reports the
     * privacy policy dialog as shown. In every other case it replaces the child with a new
     * SettingFragment and returns true to consume the press.
     */
    @Override
    public boolean backOnFragment() {

        // このフラグメントの子フラグメントマネージャの現在の画面フラグメントを取得する
        androidx.fragment.app.Fragment currentFragment = this.getChildFragmentManager().findFragmentById(R.id.root_fragment);

        if (currentFragment instanceof SettingFragment ||
                currentFragment instanceof ChangePinFragment.CompleteChangePinFragment ||
                currentFragment instanceof SyncroConfFragment.CompleteSyncroFragment) {
            return false;
        } else {
            if (tabActivity.getIsShowPrivacyPolicyDialog()) {
                return false;
            }
            // 設定画面へ遷移
            androidx.fragment.app.FragmentManager fragmentManager = this.getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.root_fragment, new SettingFragment(), "tabIdSetting");
            transaction.commit();
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_root, container, false);

        // この Fragment の子はこのメソッド内で動的にセットする。
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();

        // 子が設定済みの場合は処理しない
        androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentById(R.id.root_fragment);

        // A child is built only when none is attached yet, so a child restored by the fragment
        // manager is kept as it is.
        if( fragment == null ) {
            // Activity を取得
            Intent intent = tabActivity.getAppObj().getIntent();

            // 再開後画面用のフラグメントを毎回取得する
            Class<?> clazz= (Class<?>) intent.getSerializableExtra("resumeFragmnetSetting");
            // The extra is removed once read, so a saved class is used for one recreation only;
            // later creations fall back to the default choice unless onPause stores a class again.
            intent.removeExtra("resumeFragmnetSetting");
            if( clazz != null ) {
                try {
                    // Nested member classes are created through their public no-argument
                    // constructor and other classes through Class.newInstance. Any exception is
                    // swallowed and leaves fragment null, which selects the default screen below.
                    if (!clazz.isMemberClass()) {
                        fragment = (androidx.fragment.app.Fragment) clazz.newInstance();
                    } else {
                        fragment = (androidx.fragment.app.Fragment) clazz.getConstructor().newInstance();
                    }
                } catch (Exception e) {
                }
            }

            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (fragment == null) {
                BaseFragment settingFragment = null;
                // Example: returnDeleteTokenFlg true with deletedTokenFlg false gives
                // DeleteTokenFragment. Every other combination, including both extras absent,
                // gives SettingFragment.
                if (!intent.getBooleanExtra("returnDeleteTokenFlg", false) || intent.getBooleanExtra("deletedTokenFlg", false)) {
                    settingFragment = new SettingFragment();
                } else {
                    settingFragment = new DeleteTokenFragment();
                }

                transaction.replace(R.id.root_fragment, settingFragment, "tabIdSetting");
            } else {
                transaction.replace(R.id.root_fragment, fragment, "tabIdSetting");
            }

            // 操作を確定
            transaction.commit();
        }

        return rootView;
    }

    @Override
    public void onPause() {

        super.onPause();

        Intent intent = tabActivity.getAppObj().getIntent();
        if( intent != null ) {
            // 再開後画面用のフラグメントを保存する
            Class clazz= getChildFragmentManager().findFragmentById(R.id.root_fragment).getClass();
            intent.putExtra("resumeFragmnetSetting", clazz );
        }
    }
}
