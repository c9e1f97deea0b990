/*
 * Empty marker type, passed only as null to select package-visible constructors.
 */
package jp.co.renriza.onetimepassworda.result;

class SyntheticArg {
}
