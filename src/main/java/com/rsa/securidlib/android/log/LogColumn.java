package com.rsa.securidlib.android.log;

import com.rsa.securidlib.android.storage.SqlType;

/**
 * Columns of the audit log table; columnIndex must match the column order that onCreate writes.
 */
public enum LogColumn {
	ID("_ID", 0, SqlType.SQL_INTEGER.typeName),
	MESSAGE("MESSAGE", 1, SqlType.SQL_TEXT.typeName),
	LEVEL("LEVEL", 2, SqlType.SQL_INTEGER.typeName),
	CREATED_ON("CREATED_ON", 3, SqlType.SQL_INTEGER.typeName);
	
	final String columnName;
	final int    columnIndex;
	final String sqlType;
	
	private LogColumn(String columnName, int columnIndex, String sqlType) {
		this.columnName = columnName;
		this.columnIndex = columnIndex;
		this.sqlType = sqlType;
	}
}
