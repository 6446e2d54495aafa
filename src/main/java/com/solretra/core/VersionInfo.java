package com.solretra.core;

/**
 * Holds the SDK version string. The same literal appears in GogoLogger's message format and log
 * payload, so all of them must change together.
 */
public class VersionInfo {

	/**
	 * <p>Returns the current version of the SDK.</p>
	 *
	 * @return Current version of the SDK
	 */
	public static String getVersion() {
		return "1.7.1.000";
	}
}
