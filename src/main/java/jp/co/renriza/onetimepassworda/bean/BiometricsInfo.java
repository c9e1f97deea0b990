/*
 * Serializable holder grouping a raw list, a BiometricsUseInfo object and a token record id. Each
 * getter returns the stored reference and each setter replaces it as given, without copying.
 */
package jp.co.renriza.onetimepassworda.bean;

import java.io.Serializable;
import java.util.List;

public class BiometricsInfo implements Serializable {
	
	/**
	 * Raw List, so no element type is enforced on what is stored.
	 */
	private List biometricsCodeList;
	private BiometricsUseInfo biometricsUseInfo;
	
	/**
	 * Boxed Long, so it is null until set.
	 */
	private Long tokenInfoId;
	
	/**
	 * @return biometricsCodeList
	 */
	public List getBiometricsCodeList() {
		return biometricsCodeList;
	}
	
	/**
	 * @return biometricsUseInfo
	 */
	public BiometricsUseInfo getBiometricsUseInfo() {
		return biometricsUseInfo;
	}
	
	/**
	 * @return tokenInfoId
	 */
	public Long getTokenInfoId() {
		return tokenInfoId;
	}
	
	/**
	 * @param biometricsCodeList セットする biometricsCodeList
	 */
	public void setBiometricsCodeList(List biometricsCodeList) {
		this.biometricsCodeList = biometricsCodeList;
	}
	
	/**
	 * @param biometricsUseInfo セットする biometricsUseInfo
	 */
	public void setBiometricsUseInfo(BiometricsUseInfo biometricsUseInfo) {
		this.biometricsUseInfo = biometricsUseInfo;
	}
	
	/**
	 * @param tokenInfoId セットする tokenInfoId
	 */
	public void setTokenInfoId(Long tokenInfoId) {
		this.tokenInfoId = tokenInfoId;
	}
}
