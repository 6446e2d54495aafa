/*
 * Checks that HttpClient reports failures to its callback as JSON error bodies. An HTTP error
 * carries its status code; a connection failure has a null code and the exception message.
 */
package com.solretra.airborne.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.solretra.Portal;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private final List<Object[]> responses = new ArrayList<>();

    /**
     * Starts the request, waits until the callback has recorded a response, and returns it as
     * success, code, body.
     */
    private Object[] get(String url) throws Exception {
        HttpClient.executeRequest(new URL(url), (success, code, body) -> responses.add(new Object[] {success, code, body}));
        Portal.waitFor(() -> !responses.isEmpty());
        return responses.remove(0);
    }

    @Test
    public void failuresGiveJsonErrorBodies() throws Exception {
        Portal.serve();
        final Object[] missing = get("http://airbornemedia.skyservice.example/asp/api/none");
        assertEquals(false, missing[0]);
        assertEquals(404, missing[1]);
        // The body text must match exactly, including its spacing.
        assertEquals("{\"ErrorResponse\": \"Server return code - 404\", \"ErrorCode\":404}", missing[2]);

        // Nothing listens on port 1 there, so the connection is refused before any status exists.
        final Object[] refused = get("http://media.example:1/");
        assertEquals(false, refused[0]);
        assertNull(refused[1]);
        final JSONObject body = new JSONObject((String) refused[2]);
        assertEquals("Connection refused", body.getString("ErrorResponse"));
        assertFalse(body.has("ErrorCode"));
    }
}
