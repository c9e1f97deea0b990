/*
 * Describes each column of the tokens table: its SQL name, its zero-based position and its SQL
 * type string taken from SqlType. The storage helper builds its table definitions from these and
 * reads cursor columns by position.
 */
package com.rsa.securidlib.android.storage;

public enum TokenColumn {
    SERIAL_NUMBER("SERIALNUMBER", 0, SqlType.SQL_TEXT.sqlName),
    NICKNAME("NICKNAME", 1, SqlType.SQL_TEXT.sqlName),
    EXPIRATION_DATE("EXPIRATIONDATE", 2, SqlType.SQL_TEXT.sqlName),
    PIN_TYPE("PINTYPE", 3, SqlType.SQL_INTEGER.sqlName),
    PRN_PERIOD("PRNPERIOD", 4, SqlType.SQL_INTEGER.sqlName),
    PRN_LENGTH("PRNLENGTH", 5, SqlType.SQL_INTEGER.sqlName),
    ROOT_SEED("ROOTSEED", 6, SqlType.SQL_BLOB.sqlName),
    OTP_MODE("OTPMODE", 7, SqlType.SQL_INTEGER.sqlName),
    DEVICE_BINDING_DATA("DEVICEBINDINGDATA", 8, SqlType.SQL_TEXT.sqlName),
    ALGORITHM("ALGORITHM", 9, SqlType.SQL_INTEGER.sqlName),
    BIRTH_DATE("BIRTHDATE", 10, SqlType.SQL_INTEGER.sqlName),
    MAX_TXCOUNT("MAXTXCOUNT", 11, SqlType.SQL_INTEGER.sqlName),
    SIGNATURE_COUNT("SIGNATURECOUNT", 12, SqlType.SQL_INTEGER.sqlName),
    LAST_TX_TIME("LASTTXTIME", 13, SqlType.SQL_INTEGER.sqlName),
    DEVICE_COMPLIANCE("DEVICECOMPLIANCE", 14, SqlType.SQL_INTEGER.sqlName),
    DISABLED("DISABLED", 15, SqlType.SQL_INTEGER.sqlName),
    TOKEN_HASH("TOKENHASH", 16, SqlType.SQL_BLOB.sqlName);

    final String columnName;
    /**
     * Must equal the column's physical position in the tables built by onCreate and
     * upgradeTokensTable, because rows are read from a select-all cursor by this index; TOKENHASH
     * sits at 16 only once DEVICECOMPLIANCE and DISABLED exist.
     */
    final int columnIndex;
    final String sqlType;

    private TokenColumn(final String columnName, final int columnIndex, final String sqlType) {
        this.columnName = columnName;
        this.columnIndex = columnIndex;
        this.sqlType = sqlType;
    }
}
