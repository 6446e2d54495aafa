package com.solretra.core.logging;

/**
 * <p> This interface defines the log levels used by the logging mechanism. </p>
 */

public interface Logging {
	/**
	 * <p> This enum models the logging levels to be used when generating logs. </p>
	 * <p>This level defines the amount of logs output.</p>
	 */

	enum Level {
		/**
		 * Values are compared numerically, and a higher value lets more messages through. With
		 * NONE (0), every check in GogoLogger fails and nothing is recorded.
		 */
		NONE(0), ERROR(1), WARN(2), INFO(3), DEBUG(4);

		private final int value;

		Level(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}
	}

}
