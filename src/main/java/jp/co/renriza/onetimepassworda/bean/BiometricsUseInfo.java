package jp.co.renriza.onetimepassworda.bean;

import java.io.Serializable;

/**
 * Serializable holder for the PIN that goes with biometrics use.
 */
public class BiometricsUseInfo implements Serializable {
	
	/**
	 * Held as a plain String, unlike the char arrays in TokenInfo, so nothing here wipes it.
	 */
	private String pin;
	
	/**
	 * @return pin
	 */
	public String getPin() {
		return pin;
	}
	
	/**
	 * @param pin セットする pin
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}
}
