/*
 * Checks that HttpResponse counts 200, 201 and 204 as success, with or without a body, and 404 as
 * failure.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpResponseTest {
    @Test
    public void succeedsOnlyOn200201And204() {
        assertTrue(new HttpResponse(200, "{}").isSuccess());
        assertTrue(new HttpResponse(201, null).isSuccess());
        assertTrue(new HttpResponse(204, null).isSuccess());
        assertFalse(new HttpResponse(404, "Not Found").isSuccess());
    }
}
