package com.solretra.core.codes;

/**
 * <p> This enum provides success codes that are used as part of the ASP logging. </p>
 */

public enum SuccessCode {
	ACCOUNTING_GRADE_LOG_SUCCESS(11),
	INDIV_SUCCESS(12),
	DRM_LIC_SUCCESS(19),
	QOS_INFO(16),
	PREPARE_TIME_INFO(17),
	SUBTITLE_SELECTED(14),
	AUDIO_TRACK__SELECTED(15),
	GENERIC_INFO_MESSAGE(18);


	private final int code;

	SuccessCode(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
