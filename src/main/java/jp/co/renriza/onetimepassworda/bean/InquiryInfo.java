package jp.co.renriza.onetimepassworda.bean;

import java.io.Serializable;

/**
 * Contact details for a token, all free-form strings that may be null, linked by tokenInfoId.
 */
public class InquiryInfo implements Serializable {
	
	private String phoneNumber;
	private String mailAddress;
	private String webSiteUrl;
	private String inquiry;

	/**
	 * Boxed Long, so it stays null until a caller sets it.
	 */
	private Long tokenInfoId;

	/**
	 * @return inquiry
	 */
	public String getInquiry() {
		return inquiry;
	}

	/**
	 * @return mailAddress
	 */
	public String getMailAddress() {
		return mailAddress;
	}

	/**
	 * @return phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @return tokenInfoId
	 */
	public Long getTokenInfoId() {
		return tokenInfoId;
	}
	
	/**
	 * @return webSiteUrl
	 */
	public String getWebSiteUrl() {
		return webSiteUrl;
	}
	
	/**
	 * @param inquiry セットする inquiry
	 */
	public void setInquiry(String inquiry) {
		this.inquiry = inquiry;
	}
	
	/**
	 * @param mailAddress セットする mailAddress
	 */
	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}
	
	/**
	 * @param phoneNumber セットする phoneNumber
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	/**
	 * @param tokenInfoId セットする tokenInfoId
	 */
	public void setTokenInfoId(Long tokenInfoId) {
		this.tokenInfoId = tokenInfoId;
	}
	
	/**
	 * @param webSiteUrl セットする webSiteUrl
	 */
	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}
}
