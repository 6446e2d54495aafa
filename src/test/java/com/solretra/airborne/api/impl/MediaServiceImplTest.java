/*
 * Tests the media service calls against the local server, reading every result through the status,
 * flight status and error listeners as strings queued in heard. Each test edits the served copy
 * with write or delete to steer one call into each outcome.
 */
package com.solretra.airborne.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solretra.Portal;
import com.solretra.airborne.api.MediaServiceApi;
import com.solretra.airborne.api.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceImplTest {

    private final List<String> heard = new ArrayList<>();
    private final MediaServiceApi service = ServiceFactory.create();

    @Before
    public void serve() throws Exception {
        Portal.serve();
        service.setStatusListener(up -> heard.add("up " + up));
        service.setFlightStatusListener(inFlight -> heard.add("in flight " + inFlight));
        service.setErrorListener((code, description) -> heard.add(code + " " + description));
    }

    private String next() throws Exception {
        Portal.waitFor(() -> !heard.isEmpty());
        return heard.remove(0);
    }

    private static void write(String path, String json) throws Exception {
        // Test JSON is written with single quotes and turned into double quotes here.
        Portal.write(path, json.replace('\'', '"'));
    }

    @Test
    public void callsReportWhatThePortalServes() throws Exception {
        service.checkVideoService();
        assertEquals("up true", next());
        service.checkFlightStatus();
        assertEquals("in flight true", next());

        final JSONObject metadata = service.getMetadata(Portal.appData());
        assertEquals("1001", metadata.getString("logicalMediaId"));
        assertEquals("Cloud Harbor", metadata.getString("title"));
        // Malformed app-data returns null and reports a METADATA_RETRIEVAL error. An empty string
        // returns null with no error at all.
        assertNull(service.getMetadata("%7B%22title"));
        assertEquals("METADATA_RETRIEVAL JSON format exception", next());
        assertNull(service.getMetadata(""));
        assertEquals(0, heard.size());
    }

    @Test
    public void videoServiceChecksTheFirstLocale() throws Exception {
        // The first locale in the list, de, picks which status file is read.
        write("/asp/api/media/localelist", "['de', 'en']");
        write("/asp/api/media/de/status.json", "{'ErrorCode': 404, 'ErrorResponse': 'gone'}");
        service.checkVideoService();
        // ErrorCode 404 in the status means down, not an error. ErrorCode 500 is reported with its
        // ErrorResponse text.
        assertEquals("up false", next());
        write("/asp/api/media/de/status.json", "{'ErrorCode': 500, 'ErrorResponse': 'busy'}");
        service.checkVideoService();
        assertEquals("VIDEO_SERVICE_CHECK busy", next());
        write("/asp/api/media/de/status.json", "{}");
        service.checkVideoService();
        // An empty object served with HTTP 200 and a missing file giving HTTP 404 produce
        // different error texts, each with the status in brackets.
        assertEquals("VIDEO_SERVICE_CHECK [200]| Bad response from video service check.", next());
        Portal.delete("/asp/api/media/de/status.json");
        service.checkVideoService();
        assertEquals("VIDEO_SERVICE_CHECK [404]| Invalid response from video service check.", next());
        write("/asp/api/media/localelist", "[]");
        service.checkVideoService();
        // An empty list and a missing list are also reported as errors, not as a down status.
        assertEquals("VIDEO_SERVICE_CHECK [200]| No locales available", next());
        Portal.delete("/asp/api/media/localelist");
        service.checkVideoService();
        assertEquals("VIDEO_SERVICE_CHECK [404]| Bad response from video service check.", next());
    }

    @Test
    public void flightStatusFollowsFlightInfo() throws Exception {
        write("/abp/ws/absServices/statusTray", "{'Response': {'status': 'OK'}}");
        service.checkFlightStatus();
        // The status OK reply counts as not in flight here.
        assertEquals("in flight false", next());
        write("/abp/ws/absServices/statusTray", "{}");
        service.checkFlightStatus();
        assertEquals("FLIGHT_STATUS_CHECK [200]| Bad response from status tray.", next());
        Portal.delete("/abp/ws/absServices/statusTray");
        service.checkFlightStatus();
        // A missing file reports the server code without brackets.
        assertEquals("FLIGHT_STATUS_CHECK Server return code - 404", next());
    }
}
