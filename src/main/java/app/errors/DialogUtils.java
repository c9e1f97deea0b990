/*
 * Filters candidate biometric type codes down to those usable on this device and shows the
 * matching dialog; both methods handle only code "01" and delegate to the BiometricsManager
 * singleton.
 */
package app.errors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import app.errors.biometrics.BiometricsManager;

/**
 * ダイアログ表示ユーティリティ
 */
public class DialogUtils {
	/**
	 * 利用可能生体認証リスト取得
	 * 
	 * 引数で受け取る生体認証リストの中で本端末で利用可能な生体認証が存在する場合、それらをArrayListに格納して返す。 本端末で利用可能な生体認証が一つも存在しない場合は空のリストを返す。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param biometricsCodes
	 *            利用可能な生体認証種別の候補リスト
	 * @param isRemember
	 *            判定フラグ
	 * @return ArrayList(生体認証種別文字列のリスト)
	 */
	public static ArrayList getAvailableOptions(Context context,
			ArrayList biometricsCodes, boolean isRemember) {
		// リスト初期化
		ArrayList list = null;

		if (biometricsCodes == null) {
			list = null;
		} else {
			list = new ArrayList();
		}

		// 候補リストがない場合は空のリストを返す
		if (list == null) {
			return new ArrayList();
		}

		// 生体認証種別"01"が候補リストに存在しない場合
		if (!biometricsCodes.contains("01")) {
			// With no "01" candidate the result stays empty, because "01" is the only code this
			// method ever adds.
			return list;
		}

		BiometricsManager manager = BiometricsManager.getInstance();
		// Any exception from the availability check leaves the list empty rather than reaching the
		// caller.
		try {
			// 本端末での利用可否に応じて追加する
			switch (manager.getAvailability(context)) {
			// Availability 1 falls through to add "01" unless isRemember is true; for example, 1
			// with isRemember false returns ["01"], while values other than 1 or 2 add nothing.
			case 1:
				if (isRemember) {
					break;
				}
			case 2:
				list.add("01");
				break;
			}
		} catch (Exception e) {
			// 判定に失敗した場合は追加しない
		}

		return list;
	}
	
	/**
	 * 生体認証ダイアログ表示
	 *
	 * @param activity
	 *            表示元Activity
	 * @param biometricsCode
	 *            生体認証種別
	 * @param okListener
	 *            OK押下時のリスナー
	 * @param ngListener
	 *            NG押下時のリスナー
	 * @return 表示するダイアログ（該当しない場合はnull）
	 */
	public static AlertDialog showDialog(Activity activity, String biometricsCode, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener ngListener) {
		// Stays null for any code other than "01", so callers must check the result.
		AlertDialog alertDialog = null;

		if ("01".equals(biometricsCode)) {
			alertDialog = BiometricsManager.getInstance().showDialog(activity, okListener,
					ngListener);
		}

		return alertDialog;
	}
}
