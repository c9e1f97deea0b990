/*
 * Names the flow that opened the delete confirmation; DeleteClickListener branches on
 * FromDeleteToken.
 */
package jp.co.renriza.onetimepassworda;

public enum DeleteTokenConfType {
    DeleteTokenConfTypeFromDeleteToken,
    DeleteTokenConfTypeFromSelectToken,
    DeleteTokenConfTypeFromResume,
    DeleteTokenConfTypeFromCompleteInit,
    DeleteTokenConfTypeFromStart
}
