package com.solretra.core.logging;

/**
 * <p>This model represents a log entry kept in the logger's in-memory history.</p>
 */
public class LogEntry {

	private final String timestamp;
	private final String message;
	private final Logging.Level level;
	private final String tag;

	public LogEntry(String timestamp, String message, Logging.Level level, String tag) {
		this.timestamp = timestamp;
		this.message = message;
		this.level = level;
		this.tag = tag;
	}
}
