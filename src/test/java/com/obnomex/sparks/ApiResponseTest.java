/*
 * Checks how ApiResponse reads a reply: a numeric status_code in the JSON body replaces the HTTP
 * status, a null one keeps it, a top-level array is wrapped under results, and a non-JSON body
 * gives an empty object.
 */
package com.obnomex.sparks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.obnomex.sparks.models.ApiResponse;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

    @Test
    public void bodyStatusOverridesHttpStatusAndArraysAreWrapped() throws Exception {
        assertEquals(401, new ApiResponse(200, "{\"status_code\":401,\"message\":\"no\"}").getStatusCode());
        assertEquals(200, new ApiResponse(200, "{\"status_code\":null}").getStatusCode());
        assertEquals(2, new ApiResponse(200, "[1,2]").getBody().getJSONArray("results").length());
        assertEquals(0, new ApiResponse(500, "<html>").getBody().length());
    }
}
