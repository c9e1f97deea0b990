/*
 * Maps each SQLite storage class to the lowercase type name used in table definitions.
 */
package com.rsa.securidlib.android.storage;

public enum SqlType {
    SQL_NULL("null"),
    SQL_INTEGER("integer"),
    SQL_REAL("real"),
    SQL_TEXT("text"),
    SQL_BLOB("blob");

    public final String sqlName;

    private SqlType(final String sqlName) {
        this.sqlName = sqlName;
    }
}
