package com.solretra.ife.utils;

import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Maps language codes to display names.
 */
public final class LanguageNames {

    /**
     * Maps language codes to language display names, filled on first use.
     */
    private static HashMap<String, String> languageNames;

    /**
     * Returns the display name for an exact, case-sensitive key. For example, "en-us" matches but
     * "EN-US" throws. Keys mix three-letter codes and IANA tags. The map is built on the first
     * call and reused afterwards.
     */
    public static String getLanguageName(String code) throws NoSuchElementException
    {
        if (languageNames == null)
        {
            languageNames = new HashMap<>();
            languageNames.put("eng", "English");
            languageNames.put("zho", "中國");
            languageNames.put("yue", "廣東話");
            languageNames.put("en", "English");    // IANA Code
            languageNames.put("en-us", "English"); // support other IANA Codes
            languageNames.put("ara", "العربية");
            languageNames.put("fra", "Parisien_français");
            languageNames.put("cfr", "Canadian_French");
            languageNames.put("spa", "Castallian_Español");
            languageNames.put("spl", "Latin_Español");
            languageNames.put("cat", "català");
            languageNames.put("kor", "한국어");
            languageNames.put("jpn", "日本語");
            languageNames.put("por", "europeu_português ");        // Note, notice the trailing space
            languageNames.put("pbr", "Brazillian_Portugues");
            languageNames.put("deu", "Deutsche");
            languageNames.put("tha", "ภาษาไทย");
            languageNames.put("ita", "Italian");
            languageNames.put("dan", "danske");
            languageNames.put("nld", "Dutch");
            languageNames.put("fas", "farsi");
            languageNames.put("fin", "suomi");
            languageNames.put("ell", "ελληνικά");
            languageNames.put("heb", "עִברִית");
            languageNames.put("hin", "हिंदी");
            languageNames.put("hun", "Magyar");
            languageNames.put("kaz", "Қазақ");
            languageNames.put("msa", "Melayu");
            languageNames.put("cmn", "官话");
            languageNames.put("nor", "norsk");
            languageNames.put("pan", "ਪੰਜਾਬੀ");
            languageNames.put("pol", "polski");
            languageNames.put("rus", "Русский");
            languageNames.put("sin", "සිංහල");
            languageNames.put("swe", "svenska");
            languageNames.put("tam", "தமிழ்");
            languageNames.put("tur", "Türk");
            languageNames.put("urd", "اردو");
            languageNames.put("vie", "Tiếng_Việt");
        }

        // A null or unknown code throws NoSuchElementException rather than returning null, so
        // callers must catch it.
        if (code == null || languageNames.get(code) == null)
            throw new NoSuchElementException();

        return languageNames.get(code);
    }

    /**
     * Enum that represents the reasons video(s) were removed by the system.
     */
    public enum RemovalReason {
        // Nothing removed
        NONE(200),

        // Content removed from expiry
        CONTENT_REMOVED_FROM_EXPIRY(201),

        // Content no longer available
        CONTENT_REMOVED_UNAVAILABLE(202);

        /**
         * The internal code for this reason.
         */
        private final int code;

        /**
         * Constructor.
         */
        RemovalReason(int code) {
            this.code = code;
        }

        /**
         * Returns the code associated with this enum.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * Enum that represents all the fail reasons for the player.
     */
    public enum PlaybackError {
        // Player Success, no errors.
        NONE(100),

        // Media is not an SP flight
        NOTASPFLIGHT(101),

        // No WiFi
        NOWIFI(102),

        // No Video
        NOVIDEO(103),

        // DRM License Server
        DRM_LICENSE_FAIL(104),

        // Expired License
        EXPIRED(105),

        // DRM Authorisation Key
        DRM_AUTH_FAIL(106),

        // AccGrade Log Failed
        ACC_GRADE_LOG_FAIL(107),

        // Individual licence authorisation fail
        INDIV_AUTH_FAIL(108),

        // Individual license download fail
        INDIV_LIC_FAIL(109),

        // Unknown player failure
        PLAYER_ERROR(110),

        //No Video Service
        NO_VIDEO_SERVICE(111);


        /**
         * The internal code for this reason.
         */
        private final int code;

        /**
         * Constructor.
         */
        PlaybackError(int code) {
            this.code = code;
        }

        /**
         * Returns the fail reason associated with this enum.
         */
        public int getCode() {
            return code;
        }
    }
}
