/*
 * Pins LanguageNames.getLanguageName to exact, case-sensitive code lookups. Three-letter,
 * two-letter and region codes can all name the same language, and returned names are compared
 * verbatim. Any code not in its table, including another case, the empty string and null, throws
 * NoSuchElementException.
 */
package com.solretra.ife.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

public class LanguageNamesTest {

    @Test
    public void namesExactCodesOnly() {
        assertEquals("English", LanguageNames.getLanguageName("eng"));
        assertEquals("English", LanguageNames.getLanguageName("en"));
        assertEquals("English", LanguageNames.getLanguageName("en-us"));
        assertEquals("Parisien_français", LanguageNames.getLanguageName("fra"));
        assertEquals("Castallian_Español", LanguageNames.getLanguageName("spa"));
        // The trailing space is part of the returned name.
        assertEquals("europeu_português ", LanguageNames.getLanguageName("por"));
        for (String code : new String[]{"EN-US", "Eng", "xyz", "", null}) {
            try {
                LanguageNames.getLanguageName(code);
                fail(code);
            } catch (NoSuchElementException expected) {
                // unknown codes are not named
            }
        }
    }
}
