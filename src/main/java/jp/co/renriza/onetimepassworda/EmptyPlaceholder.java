/*
 * Declares a package-private class with only an empty constructor and no fields.
 */
package jp.co.renriza.onetimepassworda;

class EmptyPlaceholder {
    EmptyPlaceholder() {
        super();
    }
}
