package jp.co.renriza.onetimepassworda.dao;

import android.content.Context;

import java.util.Date;
import java.util.List;

import jp.co.renriza.onetimepassworda.bean.BiometricsInfo;
import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.FilePaths;

/**
 * ワンタイムパスワードアプリの共通データアクセスクラスです。
 */
public class CommonDao {

    /** 
     * コンテキスト。
     */
    private Context context;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     */
    public CommonDao(Context context) {
        // The context is kept for openDatabase(), which needs it to resolve the app's private data
        // directory.
        this.context = context;
    }

    /**
     * ユーザーID管理テーブルを生成します。
     */
    public native void createUserIdsManagementTable();

    /**
     * データベースをマイグレーションします。
     */
    public native void Migrate_UserIdsManagement();

    /**
     * 生体認証指紋情報管理にレコードを保存します。
     *
     * @param biometricsInfo 生体認証指紋情報
     */
    public native void saveBiometricsInfo(BiometricsInfo biometricsInfo);

    /**
     * 生体認証無効設定をします。
     *
     * @param serviceId サービスID
     */
    public native void disableBiometricsInfo(String serviceId);

    /**
     * トークン存在チェックをします。
     *
     * @param pin PIN
     * @param confirmPin 確認PIN
     * @return チェック結果
     */
    public native int isTokenAddable(char[] pin, char[] confirmPin);

    /**
     * トークン情報を保存します（旧サービスID）。
     *
     * @param tokens トークン情報リスト
     * @param serviceId サービスID
     */
    public native void saveTokenListForBeforeServiceId(List tokens, String serviceId);

    /**
     * トークン情報リストを取得します。
     *
     * @return トークン情報リスト
     */
    public native List loadTokenList();

    /**
     * 指定したトークンを削除します。
     *
     * @param id トークンID
     */
    public native void deleteToken(Long id);

    /**
     * トークン情報を保存します（新サービスID）。
     *
     * @param tokens トークン情報リスト
     * @param serviceId サービスID
     */
    public native void saveTokenListForAfterServiceId(List tokens, String serviceId);

    /**
     * 共通データ初期化します（旧サービスID）。
     *
     * @param serviceId サービスID
     */
    public native void initCommonData(String serviceId);

    /**
     * 共通データ初期化します（新サービスID）。
     */
    public native void initCommonDataForAfterServiceId();

    /**
     * データベースをオープンします。
     */
    public void openDatabase() {
        // The database file lives under the app's data directory, so the full path is that
        // directory plus FilePaths.dbPath.
        String pkg = context.getApplicationInfo().dataDir;
        // This hands the absolute path to the native overload. The native side does the actual
        // open, so it must run before any other native table operation.
        openDatabase(pkg + FilePaths.dbPath);
    }

    /**
     * データベースをオープンします。
     *
     * @param dbPath DBパス
     */
    private native void openDatabase(String dbPath);

    /**
     * データベースをクローズします。
     */
    public native void closeDatabase();

    /**
     * 利用者名管理テーブルが存在するかを判定します。
     *
     * @return 判定結果
     */
    public native boolean isExistCustomNameManagement();

    /**
     * 生体認証方式情報管理テーブルを生成します。
     */
    public native void createBiometricsMethodInfoTable();

    /**
     * 生体認証利用情報管理テーブルを生成します。
     */
    public native void createBiometricsUseInfoTable();

    /**
     * 旧データベースから利用者名を取得します。
     *
     * @param before_serviceId 旧サービスID
     * @return 利用者名
     */
    public native String loadCustomNameFromOldDb(String before_serviceId);

    /**
     * 生体認証指紋情報を取得します。
     *
     * @param tokenInfoId トークン情報ID
     * @return 生体認証指紋情報
     */
    public native BiometricsInfo loadBiometricsInfo(Long tokenInfoId);

    /**
     * トークン情報詳細を取得します。
     *
     * @param tokenId トークンID
     * @return トークン情報詳細
     */
	public native TokenInfo loadTokenDetail(Long tokenId);
    
	/**
	 * トークン情報詳細リストを取得します。
	 * 
	 * @return トークン情報詳細リスト
	 */
	public native List loadTokenDetailList();
	
    /**
     * アプリロックコードを取得します。
     *
     * @return アプリロックコード
     */
    public native String loadAppliLockCode();

    /**
     * トークン情報を保存します。
     *
     * @param tokenInfo トークン情報
     * @param serviceId サービスID
     * @return トークンID
     */
    public native Long saveToken(TokenInfo tokenInfo, String serviceId);

    /**
     * アプリロックコードを更新します。
     *
     * @param appliLockCode アプリロックコード
     */
    public native void updateAppliLockCode(String appliLockCode);

    /**
     * トークンのシリアルNoを取得します。
     *
     * @param tokenId トークンID
     * @return トークンのシリアルNo
     */
    public native String loadTokenSerialNumber(Long tokenId);
    
    /**
     * 更新チェック開始日時を更新します。
     *
     * @param id トークンID
     * @param date 更新チェック開始日時
     */
    public native void updateCtfUpdateCheckStartDate(Long id, Date date);
    
    /**
     * 破損データフラグを更新します。
     *
     * @param id トークンID
     * @param flg 破損データフラグ
     */
    public native void updateBrokenDataFlg(Long id, boolean flg);
    
    /**
     * 認証モード更新します。
     *
     * @param id トークンID
     * @param useAuthMode 認証モード
     */
    public native void updateUseAuthMode(Long id, String useAuthMode);

    /**
     * 端末IDを更新します。
     *
     * @param id トークンID
     * @param deviceId 端末ID
     */
    public native void updateDeviceId(Long id, String deviceId);

    /**
     * 表示日時を更新します。
     *
     * @param id トークンID
     * @param messageDisplayDate 表示日時
     */
    public native void updateMessageDisplayDate(Long id, Date messageDisplayDate);

    /**
     * アプリロックコードを削除します。
     */
    public native void deleteAppliLockCode();

    /**
     * 利用者名を更新します。
     *
     * @param id トークンID
     * @param customName 利用者名
     */
    public native void updateCustomName(Long id, String customName);
}
