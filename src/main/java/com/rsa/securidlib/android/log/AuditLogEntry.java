package com.rsa.securidlib.android.log;

import java.util.Date;

/**
 * One row of the "logs" table: message, level and creation time.
 */
public class AuditLogEntry {

	private String message;

	private int level;

	/**
	 * Creation time of the row, stored as given; nothing fills it in by default.
	 */
	private Date createdOn;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}
}
