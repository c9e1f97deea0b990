/*
 * Defines two constants, SelectTokenTypeForInit and SelectTokenTypeFromSetting, with no fields or
 * methods.
 */
package jp.co.renriza.onetimepassworda;

public enum TokenSelectType {
    SelectTokenTypeForInit,
    SelectTokenTypeFromSetting
}
