/*
 * Shows the app version and the contact details of the currently selected token. It reloads that
 * token from storage by id, fills the header with the token's name, and formats the version text.
 * Each of four contact fields, inquiry, phone, e-mail and web URL, is shown when non-empty and
 * otherwise hidden along with its label. The e-mail and URL values are underlined and get click
 * and long-click listeners. Font colour, layout updates and margins are applied last.
 */
package jp.co.renriza.onetimepassworda;

import android.os.Bundle;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import app.errors.OtpUtils;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.BaseFragment;
import jp.co.renriza.onetimepassworda.common.OtpException;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

/**
 * アプリバージョン情報画面<BR>
 *
 *
 */
public class AppVersionInfoFragment extends BaseFragment {

	/** トークン情報 */
	TokenInfo tokenInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// レイアウトファイルを設定
		final View v = inflater.inflate(R.layout.activity_version_info,
				container, false);

		// 選択済みトークン情報を取得する
		TokenInfo tokenInfoOld = null;
		// Reads a fresh copy of the selected token by its id rather than using the object held by
		// the app object. A failure shows A999 detail 08/00.
		try {
			tokenInfoOld = AppSessionUtils.loadTokenDetail(tabActivity.getAppObj()
					.getSelectedTokenInfo().getId());
		} catch (OtpException e) {
			ArrayList<String> errorDetailCodeList = MessageUtils.newArrayList();
			errorDetailCodeList.add(getErrorDetailCode(
					"A999", "08",
					"00"));
			showErrorActivity(R.string.SEH_ET6_A999, errorDetailCodeList, false, false,
					true, true);
			// Returning null gives the fragment no view, and nothing below runs.
			return null;
		}

		// 選択済みトークン情報を設定
		tokenInfo = tokenInfoOld;

		// ヘッダーを設定する
		// 戻るボタン
		getTitleLeftBtnForBack(v);
		// マニュアルボタン
		getTitileRightBtnForManual(v).setOnClickListener(new AppVersionManualClickListener(this));
		// バージョン情報ラベル
		setTitleName(v, tokenInfo.getNameAddCustomName());

		// アプリバージョン+著作権(copyright)情報を設定する
		TextView textViewVersionCopyright = (TextView) v
				.findViewById(R.id.S22_tv_version_copyright);
		// MessageFormat fills the placeholders in the FORMS22_MSG1 resource with the app version
		// string.
		textViewVersionCopyright.setText(MessageFormat.format(getString(R.string.FORMS22_MSG1), tabActivity.getAppObj().getAppVesion()));

		// ■問い合わせ項目を設定する
		final TextView textViewContactValue = (TextView) v.findViewById(R.id.S22_tv_contact_value);
		// 問い合わせデータを設定する
		if (!OtpUtils.isEmpty(tokenInfo.getInquiryInfo().getInquiry())) {
			// 8 is View.GONE, so a missing value hides both the label and the value and frees
			// their space instead of leaving a blank row.
			textViewContactValue.setText(tokenInfo.getInquiryInfo().getInquiry());
		} else {
			// 問い合わせ項目のデータが無い場合の処理
			((TextView) v.findViewById(R.id.S22_tv_contact_lbl)).setVisibility(8);
			// 問い合わせ項目の値も非表示にする
			textViewContactValue.setVisibility(8);
		}

		// ■電話番号(phone number)
		final TextView textViewPhoneNumber = (TextView) v
				.findViewById(R.id.S22_tv_phone_number_value);
		// 電話番号データを設定する
		if (!OtpUtils.isEmpty(tokenInfo.getInquiryInfo().getPhoneNumber())) {
			textViewPhoneNumber.setText(tokenInfo.getInquiryInfo().getPhoneNumber());
		} else {
			// 電話番号項目のデータが無い場合の処理
			((TextView) v.findViewById(R.id.S22_tv_phone_number_lbl)).setVisibility(8);
			// 電話番号項目の値も非表示にする
			textViewPhoneNumber.setVisibility(8);
		}

		// Eメールアドレス(E-mail address)
		final TextView textViewMailAddressValue = (TextView) v
				.findViewById(R.id.S22_tv_mail_address_value);
		// Eメールアドレスデータを設定する
		if (!OtpUtils.isEmpty(tokenInfo.getInquiryInfo().getMailAddress())) {
			String mailAddress = tokenInfo.getInquiryInfo().getMailAddress();
			// The underline covers the whole address, from index 0 to its length.
			Spannable spanString = Spannable.Factory.getInstance().newSpannable(mailAddress);
			UnderlineSpan underlineSpan = new UnderlineSpan();
			spanString.setSpan(underlineSpan, 0, mailAddress.length(),
					spanString.getSpanFlags(underlineSpan));

			// The SPANNABLE buffer type keeps the underline span on the text. The click listeners
			// below are attached even when the field is hidden.
			textViewMailAddressValue.setText(spanString, TextView.BufferType.SPANNABLE);
		} else {
			// Eメールアドレス項目のデータが無い場合の処理
			((TextView) v.findViewById(R.id.S22_tv_mail_address_lbl)).setVisibility(8);
			// Eメール項目の値も非表示にする
			textViewMailAddressValue.setVisibility(8);
		}

		// Eメールアドレス押下リスナ設定
		textViewMailAddressValue.setOnClickListener(new AppVersionMailClickListener(this));

		// Eメールアドレス長押下リスナ設定
		textViewMailAddressValue.setOnLongClickListener(new AppVersionCopyLongClickListener(this));

		// WebサイトURL(Web site URL)
		final TextView textViewWebSiteUrlValue = (TextView) v
				.findViewById(R.id.S22_tv_web_site_url_value);
		// WebサイトURLデータを設定する
		if (!OtpUtils.isEmpty(tokenInfo.getInquiryInfo().getWebSiteUrl())) {
			String webSiteUrl = tokenInfo.getInquiryInfo().getWebSiteUrl();
			Spannable spanString = Spannable.Factory.getInstance().newSpannable(webSiteUrl);
			UnderlineSpan underlineSpan = new UnderlineSpan();
			spanString.setSpan(underlineSpan, 0, webSiteUrl.length(),
					spanString.getSpanFlags(underlineSpan));
			// Same underlining as the e-mail field, applied over the full URL.
			textViewWebSiteUrlValue.setText(spanString, TextView.BufferType.SPANNABLE);
		} else {
			// WebサイトURL項目のデータが無い場合の処理
			((TextView) v.findViewById(R.id.S22_tv_web_site_url_lbl)).setVisibility(8);
			// WebサイトURL項目の値も非表示にする
			textViewWebSiteUrlValue.setVisibility(8);
		}

		// WebサイトURLページ押下処理設定
		textViewWebSiteUrlValue.setOnClickListener(new AppVersionWebSiteClickListener(this));

		// WebサイトURL長押下リスナ設定
		textViewWebSiteUrlValue.setOnLongClickListener(new AppVersionCopyListener(this));

		// フォントカラーを設定する
		settingFontColor((LinearLayout) v.findViewById(R.id.S22_linear_layout));

		// リンク文字色を設定する
		// Eメールアドレス
		textViewMailAddressValue.setTextColor(getResources().getColor(
				R.color.text_color));
		// WebサイトURL
		textViewWebSiteUrlValue.setTextColor(getResources().getColor(
				R.color.text_color));

		// レイアウトを更新する
		updateLayout(v);

		// ラベルと値の間隔を縦幅レベル1にする
		tabActivity.setLayoutMarginWidthLevel1(
				v.findViewById(R.id.S22_tv_version_copyright), true, false);
		// 余白幅をレベル1にする
		tabActivity.setLayoutMarginWidthLevel1(
				v.findViewById(R.id.S22_tv_operation), false, false);
		// 余白幅をレベル1にする
		tabActivity.setLayoutMarginWidthLevel1(
				v.findViewById(R.id.S22_layout_contact_info), false, true);
		// 各項目の値を縦幅レベル1にする
		tabActivity.setLayoutMarginWidthLevel1(textViewContactValue, false, false);
		// The four value views get the same level-1 margin whether they are visible or hidden.
		tabActivity.setLayoutMarginWidthLevel1(textViewPhoneNumber, false, false);
		tabActivity.setLayoutMarginWidthLevel1(textViewMailAddressValue, false, false);
		tabActivity.setLayoutMarginWidthLevel1(textViewWebSiteUrlValue, false, false);

		// Returns the fully configured view.
		return v;
	}

}
