/*
 * Three constants whose declaration order fixes ordinal() values 0, 1 and 2.
 */
package jp.co.renriza.onetimepassworda.bean;

public enum ExpirationState {
	ExpirationStateSafe,
	ExpirationStateRequireCtfUpdate,
	ExpirationStateExpired
}
