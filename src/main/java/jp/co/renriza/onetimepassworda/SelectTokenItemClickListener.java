/*
 * Handles a tap on a token in the selection list. It clears all session data, makes the tapped
 * token the app object's selected token, and then routes by the token's broken-data flag. A normal
 * token goes through AppSessionUtils.moveToNextScreen. A token flagged as broken opens
 * DeleteTokenConfActivity in landscape. Both routes use the DeleteTokenConfTypeFromSelectToken
 * type.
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

class SelectTokenItemClickListener implements AdapterView.OnItemClickListener {
    final SelectTokenActivity activity;

    SelectTokenItemClickListener(SelectTokenActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(!this.activity.backKeyHandled) {
            this.activity.backKeyHandled = true;
            // The cast assumes the list's adapter holds TokenInfo items.
            TokenInfo selectedToken = (TokenInfo)((ListView)parent).getItemAtPosition(position);
            // Session data is cleared before the new selection is set, so nothing from a
            // previously selected token carries over.
            AppSessionUtils.clearAllSessionData();
            this.activity.getAppObj().setSelectedTokenInfo(selectedToken);
            if(!selectedToken.getBrokenDataFlg()) {
                try {
                    AppSessionUtils.moveToNextScreen(selectedToken, this.activity, DeleteTokenConfType.DeleteTokenConfTypeFromSelectToken);
                }
                catch(OtpException ex) {
                    // A routing failure shows error A999 with sub-codes 09 and 01, and the busy
                    // flag stays set.
                    ArrayList<String> errorDetails = new ArrayList<>();
                    errorDetails.add(this.activity.getErrorDetailCode("A999", "09", "01"));
                    this.activity.showErrorActivity(R.string.SEH_ET6_A999, errorDetails, false, false, true, true);
                }
            }
            else {
                Intent intent = new Intent(this.activity.getApplicationContext(), DeleteTokenConfActivity.class);
                intent.putExtra("type", DeleteTokenConfType.DeleteTokenConfTypeFromSelectToken);
                this.activity.nextActivityLandscape(intent);
            }
        }
    }
}
