package com.solretra.core.codes;

/**
 * <p> This enum provides logCodes that are used as part of the ASP logging. </p>
 */

public enum LogCode {
	NO_WIFI(1),
	FLIGHT_STATUS_CHECK(2),
	METADATA_RETRIEVAL(3),
	VIDEO_SERVICE_CHECK(4),
	DRM_LIC_FAIL(5),
	PLAYBACK_FAIL(6),
	DRM_AUTH_FAIL(7),
	ACCOUNTING_GRADE_LOG_FAIL(8),
	INDIV_FAIL(9),
	INVALID_APP_DATA(10),
	BUFFER_EMPTY(13),

	SDK_INITIALIZATION_FAILED(20);


	private final int code;

	LogCode(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
