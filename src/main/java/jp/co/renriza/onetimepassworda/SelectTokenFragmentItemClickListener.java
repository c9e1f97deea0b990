/*
 * Handles a tap on a token in the token list. After locking the tab activity against repeat taps,
 * it removes the tab extra from the stored intent, clears all session data and stores the tapped
 * token as the selection. A token flagged as broken goes straight to the delete confirmation
 * screen. Any other token goes to the screen AppSessionUtils.moveToNextScreen picks, and a failure
 * there shows the A999 error screen.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

class SelectTokenFragmentItemClickListener implements AdapterView.OnItemClickListener {
    final SelectTokenFragment fragment;

    SelectTokenFragmentItemClickListener(SelectTokenFragment selectTokenFragment) {
        this.fragment = selectTokenFragment;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;
        this.fragment.tabActivity.setTabEnabled(false);
        Intent intent = this.fragment.tabActivity.getAppObj().getIntent();
        if (intent != null) {
            // The extra's key is the platform tabhost id written as a decimal string.
            intent.removeExtra(String.valueOf(android.R.id.tabhost));
        }
        TokenInfo tokenInfo = (TokenInfo) ((ListView) adapterView).getItemAtPosition(i);
        AppSessionUtils.clearAllSessionData();
        this.fragment.tabActivity.getAppObj().setSelectedTokenInfo(tokenInfo);
        if (tokenInfo.getBrokenDataFlg()) {
            Intent intent2 = new Intent(this.fragment.getActivity(), DeleteTokenConfActivity.class);
            intent2.putExtra("type", DeleteTokenConfType.DeleteTokenConfTypeFromSelectToken);
            // Returning here keeps broken tokens away from moveToNextScreen; the type extra tells
            // the delete screen that it was opened from token selection.
            this.fragment.startActivity(intent2);
            return;
        }
        try {
            AppSessionUtils.moveToNextScreen(tokenInfo, this.fragment.tabActivity, DeleteTokenConfType.DeleteTokenConfTypeFromSelectToken);
        } catch (OtpException e) {
            ArrayList arrayList = new ArrayList();
            arrayList.add(this.fragment.getErrorDetailCode("A999", "09", "01"));
            this.fragment.showErrorActivity(R.string.SEH_ET6_A999, arrayList, false, false, true, true);
        }
    }
}
