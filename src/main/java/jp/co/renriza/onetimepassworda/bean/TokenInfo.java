package jp.co.renriza.onetimepassworda.bean;

import app.errors.OtpUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Serializable token record; serviceId, ctf and rsats are char arrays so they can be zeroed by
 * destroy() and the setters.
 */
public class TokenInfo implements Serializable {

	private Long id;
	private String deviceId;
	private String name;
	private String customName;
	private String serialNumber;
	/**
	 * These three arrays are copied in on set but returned as-is by the getters, so callers share
	 * the stored array.
	 */
	private char[] serviceId;
	private char[] ctf;
	private Date messageDisplayDate;
	private Date beginDate;
	private Date expirationDate;
	private char[] rsats;
	private String pinMode;
	private String ctfFlg;
	private String useAuthMode; 			// 利用者認証管理情報
	private String provideAuthMode;
	private String resynchAuthFlg;
	private Date ctfUpdateCheckStartDate;
	private boolean brokenDataFlg;
	
	private List picList;
	private UiInfo uiInfo;
	private InquiryInfo inquiryInfo;
	private BiometricsInfo biometricsInfo;

	/**
	 * Zeroes each char before dropping the reference so the old value does not linger in the
	 * array.
	 */
	private void clearCtf() {
		if (this.ctf != null) {
			for (int i = 0; i < this.ctf.length; i++) {
				this.ctf[i] = 0;
			}
			this.ctf = null;
		}
	}

	private void clearRsats() {
		if (this.rsats != null) {
			for (int i = 0; i < this.rsats.length; i++) {
				this.rsats[i] = 0;
			}
			this.rsats = null;
		}
	}

	private void clearServiceId() {
		if (this.serviceId != null) {
			for (int i = 0; i < this.serviceId.length; i++) {
				this.serviceId[i] = 0;
			}
			this.serviceId = null;
		}
	}

	/**
	 * Wipes the arrays on garbage collection as a last resort; the finally block runs destroy()
	 * even if super.finalize() throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			this.destroy();
		}
	}

	/**
	 * Safe to call repeatedly, since each clear step skips an array that is already null.
	 */
	public void destroy() {
		clearServiceId();
		clearCtf();
		clearRsats();
	}

	/**
	 * @return beginDate
	 */
	public Date getBeginDate() {
		return beginDate;
	}
	
	/**
	 * @return biometricsInfo
	 */
	public BiometricsInfo getBiometricsInfo() {
		return biometricsInfo;
	}
	
	/**
	 * @return brokenDataFlg
	 */
	public boolean getBrokenDataFlg() {
		return brokenDataFlg;
	}

	/**
	 * @return ctf
	 */
	public char[] getCtf() {
		return ctf;
	}

	/**
	 * @return ctfFlg
	 */
	public String getCtfFlg() {
		return ctfFlg;
	}
	

	/**
	 * @return ctfUpdateCheckStartDate
	 */
	public Date getCtfUpdateCheckStartDate() {
		return ctfUpdateCheckStartDate;
	}
	
	/**
	 * @return customName
	 */
	public String getCustomName() {
		return customName;
	}

	/**
	 * @return deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @return expirationDate
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * @return id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @return inquiryInfo
	 */
	public InquiryInfo getInquiryInfo() {
		return inquiryInfo;
	}

	/**
	 * @return messageDisplayDate
	 */
	public Date getMessageDisplayDate() {
		return messageDisplayDate;
	}
	
	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return 連結用トークン名
	 */
	public String getNameAddCustomName() {

		/** トークン名が無い場合 */
		if (OtpUtils.isEmpty(this.name)) {
			return "";

			/** カスタム名が無い場合 */
		} else if (this.customName == null) {
			return this.name;

			/** トークン名、カスタム名を指定する場合 */
		} else {
			return this.name + " " + this.customName;
		}
	}
	
	/**
	 * @return picList
	 */
	public List<PictureInfo> getPicList() {
		return picList;
	}

	/**
	 * @return pinMode
	 */
	public String getPinMode() {
		return pinMode;
	}

	/**
	 * @return provideAuthMode
	 */
	public String getProvideAuthMode() {
		return provideAuthMode;
	}

	/**
	 * @return resynchAuthFlg
	 */
	public String getResynchAuthFlg() {
		return resynchAuthFlg;
	}

	/**
	 * @return rsats
	 */
	public char[] getRsats() {
		return rsats;
	}	

	/**
	 * @return serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @return serviceId
	 */
	public char[] getServiceId() {
		return serviceId;
	}

	/**
	 * @return uiInfo
	 */
	public UiInfo getUiInfo() {
		return uiInfo;
	}

	/**
	 * @return useAuthMode
	 */
	public String getUseAuthMode() {
		return useAuthMode;
	}

	/**
	 * @param beginDate セットする beginDate
	 */
	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	/**
	 * @param biometricsInfo セットする biometricsInfo
	 */
	public void setBiometricsInfo(BiometricsInfo biometricsInfo) {
		this.biometricsInfo = biometricsInfo;
	}
	
	/**
	 * @param brokenDataFlg セットする brokenDataFlg
	 */
	public void setBrokenDataFlg(boolean brokenDataFlg) {
		this.brokenDataFlg = brokenDataFlg;
	}
	
	/**
	 * @param ctf セットする ctf
	 */
	public void setCtf(char[] ctf) {

		// The old array is zeroed first, so passing null leaves ctf null.
		clearCtf();

		if (ctf != null) {
			// Copies into a fresh array so the caller may wipe its own array without affecting
			// this one.
			this.ctf = new char[ctf.length];
			for (int i = 0; i < ctf.length; i++) {
				this.ctf[i] = ctf[i];
			}
		}
	}

	/**
	 * @param ctfFlg セットする ctfFlg
	 */
	public void setCtfFlg(String ctfFlg) {
		this.ctfFlg = ctfFlg;
	}
	
	/**
	 * @param ctfUpdateCheckStartDate セットする ctfUpdateCheckStartDate
	 */
	public void setCtfUpdateCheckStartDate(Date ctfUpdateCheckStartDate) {
		this.ctfUpdateCheckStartDate = ctfUpdateCheckStartDate;
	}
	
	/**
	 * @param customName セットする customName
	 */
	public void setCustomName(String customName) {
		this.customName = customName;
	}

	/**
	 * @param deviceId セットする deviceId
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @param expirationDate セットする expirationDate
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * @param id セットする id
	 */
	public void setId(Long id) {
		this.id = id;
	}
	
	/**
	 * @param inquiryInfo セットする inquiryInfo
	 */
	public void setInquiryInfo(InquiryInfo inquiryInfo) {
		this.inquiryInfo = inquiryInfo;
	}

	/**
	 * @param messageDisplayDate セットする messageDisplayDate
	 */
	public void setMessageDisplayDate(Date messageDisplayDate) {
		this.messageDisplayDate = messageDisplayDate;
	}

	/**
	 * @param name セットする name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @param picList セットする picList
	 */
	public void setPicList(List picList) {
		this.picList = picList;
	}

	/**
	 * @param pinMode セットする pinMode
	 */
	public void setPinMode(String pinMode) {
		this.pinMode = pinMode;
	}

	/**
	 * @param provideAuthMode セットする provideAuthMode
	 */
	public void setProvideAuthMode(String provideAuthMode) {
		this.provideAuthMode = provideAuthMode;
	}

	/**
	 * @param resynchAuthFlg セットする resynchAuthFlg
	 */
	public void setResynchAuthFlg(String resynchAuthFlg) {
		this.resynchAuthFlg = resynchAuthFlg;
	}

	/**
	 * @param rsats セットする rsats
	 */
	public void setRsats(char[] rsats) {
		// Same wipe-then-copy order as setCtf; null input leaves rsats null.
		this.clearRsats();
		if (rsats != null) {
			this.rsats = new char[rsats.length];
			for(int i = 0; i < rsats.length; i++) {
				this.rsats[i] = rsats[i];
			}
		}
	}

	/**
	 * @param serialNumber セットする serialNumber
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @param serviceId セットする serviceId
	 */
	public void setServiceId(char[] serviceId) {
		// Same wipe-then-copy order as setCtf; null input leaves serviceId null.
		this.clearServiceId();
		if (serviceId != null) {
			this.serviceId = new char[serviceId.length];
			for(int i = 0; i < serviceId.length; i++) {
				this.serviceId[i] = serviceId[i];
			}
		}
	}

	/**
	 * @param uiInfo セットする uiInfo
	 */
	public void setUiInfo(UiInfo uiInfo) {
		this.uiInfo = uiInfo;
	}

	/**
	 * @param useAuthMode セットする useAuthMode
	 */
	public void setUseAuthMode(String useAuthMode) {
		this.useAuthMode = useAuthMode;
	}

}
