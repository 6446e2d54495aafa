/*
 * Tests GogoLogger through Robolectric's captured log. ASP, accounting and server-check reports
 * appear as GGVLogger lines holding JSON and are found by their code field. Direct log calls are
 * checked against the starting level, which lets only errors through.
 */
package com.solretra.core.logging.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.solretra.Portal;
import com.solretra.core.VersionInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GogoLoggerTest {

    private final GogoLogger logger = GogoLogger.getInstance();

    @Before
    public void init() throws Exception {
        Portal.serve();
        GogoLogger.init(RuntimeEnvironment.getApplication());
    }

    /** The logs of the ASP logs sent with the given code, once there are that many. */
    private static List<ShadowLog.LogItem> sent(String code, int count) throws Exception {
        // Waits, since the sends finish later, until at least count matching lines exist.
        Portal.waitFor(() -> logs(code).size() >= count);
        return logs(code);
    }

    private static List<ShadowLog.LogItem> logs(String code) {
        // Matches the serialized "code":"..." text, so codes are compared as strings.
        return ShadowLog.getLogsForTag("GGVLogger").stream()
                .filter(log -> log.msg.contains("\"code\":\"" + code + "\"")).collect(Collectors.toList());
    }

    private static JSONObject message(ShadowLog.LogItem log) throws Exception {
        // The JSON starts at the first brace after a text prefix.
        return new JSONObject(log.msg.substring(log.msg.indexOf('{'))).getJSONObject("message");
    }

    @Test
    public void aspLogsCarryTheirCodeAndAppData() throws Exception {
        logger.sendAspLog("WARN", 3, 7, "{\"title\": \"Cloud Harbor\"}", "nested");
        logger.sendAspLog("INFO", 123, 45, "not json", "raw");
        // The expected codes hold the arguments zero-padded: 3 and 7 give 43030007, while 123 and
        // 45 give 431230045. A first number longer than two digits therefore widens the code.
        final ShadowLog.LogItem warn = sent("43030007", 1).get(0);
        assertEquals(Log.WARN, warn.type);
        assertEquals(VersionInfo.getVersion(), new JSONObject(warn.msg.substring(warn.msg.indexOf('{')))
                .getJSONObject("sdk").getString("version"));
        assertEquals("WARN", message(warn).getString("logLevel"));
        // App data that parses as JSON is nested as an object; other text is kept as a string.
        assertEquals("Cloud Harbor", message(warn).getJSONObject("appData").getString("title"));
        assertEquals("not json", message(sent("431230045", 1).get(0)).getString("appData"));
    }

    @Test
    public void onlyErrorPassesTheStartingLevel() {
        logger.verbose("GateTest", "verbose");
        logger.debug("GateTest", "debug");
        logger.info("GateTest", "info");
        logger.warn("GateTest", "warn");
        logger.error("GateTest", "error");
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GateTest");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("error", logs.get(0).msg);
    }

    @Test
    public void failedAccountingAndServerChecksAreLogged() throws Exception {
        logger.sendAccountingLog("{\"eventType\": \"3\"}", "http://license.example:8181/accounting");
        logger.sendAccountingLog("{\"eventType\": \"3\"}", "accounting");
        final List<ShadowLog.LogItem> failed = sent("43080000", 2);
        final String both = failed.get(0).msg + failed.get(1).msg;
        // The two sends may finish in either order. The URL with a server gets HTTP 503, and the
        // bare string fails URL parsing, so both messages are checked together.
        assertTrue(both.contains("\"description\":\"Server returned error code:503\""));
        assertTrue(both.contains("\"description\":\"no protocol: accounting\""));

        // The expected codes again end with the argument padded to four digits.
        logger.checkLicenseServer(3322, null);
        logger.checkIndividualization(7, null);
        assertEquals("License server was not reachable", message(sent("43053322", 1).get(0)).getString("description"));
        assertEquals("Individualization server was reachable", message(sent("43180007", 1).get(0)).getString("description"));
    }
}
