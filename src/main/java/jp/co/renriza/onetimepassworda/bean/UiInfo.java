package jp.co.renriza.onetimepassworda.bean;

import java.io.Serializable;

/**
 * Token display colours as strings; the title background colour is not stored.
 */
public class UiInfo implements Serializable {
	
	private String fontColor;
	private String titleFontColor;
	private String captionBgColor;
	private String captionFontColor;
	
	private Long tokenInfoId;

	/**
	 * @return captionBgColor
	 */
	public String getCaptionBgColor() {
		return captionBgColor;
	}
	
	/**
	 * @return captionFontColor
	 */
	public String getCaptionFontColor() {
		return captionFontColor;
	}
	
	/**
	 * @return fontColor
	 */
	public String getFontColor() {
		return fontColor;
	}
	
	/**
	 * @return 常に null
	 */
	public String getTitleBgColor() {
		// Always null whatever was passed to setTitleBgColor.
		return null;
	}
	
	/**
	 * @return titleFontColor
	 */
	public String getTitleFontColor() {
		return titleFontColor;
	}
	
	/**
	 * @return tokenInfoId
	 */
	public Long getTokenInfoId() {
		return tokenInfoId;
	}
	
	/**
	 * @param captionBgColor セットする captionBgColor
	 */
	public void setCaptionBgColor(String captionBgColor) {
		this.captionBgColor = captionBgColor;
	}
	
	/**
	 * @param captionFontColor セットする captionFontColor
	 */
	public void setCaptionFontColor(String captionFontColor) {
		this.captionFontColor = captionFontColor;
	}
	
	/**
	 * @param fontColor セットする fontColor
	 */
	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}
	
	/**
	 * @param titleBgColor 使用しない
	 */
	public void setTitleBgColor(String titleBgColor) {
		/*** Not Use ***/
	}
	
	/**
	 * @param titleFontColor セットする titleFontColor
	 */
	public void setTitleFontColor(String titleFontColor) {
		this.titleFontColor = titleFontColor;
	}
	
	/**
	 * @param tokenInfoId セットする tokenInfoId
	 */
	public void setTokenInfoId(Long tokenInfoId) {
		this.tokenInfoId = tokenInfoId;
	}

}
