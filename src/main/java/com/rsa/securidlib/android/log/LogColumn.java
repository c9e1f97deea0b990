/*
 * Describes the four columns of the log table, each with its SQL name, its fixed position in query
 * results and the SQL type used when creating the table.
 */
package com.rsa.securidlib.android.log;

import com.rsa.securidlib.android.storage.SqlType;

public enum LogColumn {
	ID("_ID", 0, SqlType.SQL_INTEGER.sqlName),
	MESSAGE("MESSAGE", 1, SqlType.SQL_TEXT.sqlName),
	LEVEL("LEVEL", 2, SqlType.SQL_INTEGER.sqlName),
	CREATED_ON("CREATED_ON", 3, SqlType.SQL_INTEGER.sqlName);
	
	final String columnName;
	final int    columnIndex;
	final String sqlType;
	
	private LogColumn(String columnName, int columnIndex, String sqlType) {
		this.columnName = columnName;
		this.columnIndex = columnIndex;
		this.sqlType = sqlType;
	}
}
