/*
 * Checks how setBaseUrl normalizes its argument: an empty value falls back to the default host, a
 * bare host gains https, and a trailing slash is dropped while an explicit http scheme and port
 * are kept.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndpointConfigTest {
    @Test
    public void baseUrlFallsBackGetsASchemeAndLosesATrailingSlash() {
        assertEquals("https://events.example", new EndpointConfig().setBaseUrl("").baseUrl);
        assertEquals("https://proxy.example", new EndpointConfig().setBaseUrl("proxy.example").baseUrl);
        assertEquals("http://127.0.0.1:9", new EndpointConfig().setBaseUrl("http://127.0.0.1:9/").baseUrl);
    }
}
