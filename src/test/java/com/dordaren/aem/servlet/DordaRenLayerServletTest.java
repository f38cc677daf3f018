/*
 * Checks the JSON that the layer servlet answers at /services/dordaren/layer on hosts started with
 * their own border colour. A path under /content reports layerAvailable true and one under /etc
 * false, both with the configured colour. A setting that is not a hex colour, such as "green",
 * gives #ff0000.
 */
package com.dordaren.aem.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dordaren.aem.AemTestHost;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class DordaRenLayerServletTest {

    @Test
    void layerIsAvailableInsideTheContentRootOnlyWithTheConfiguredColour() throws Exception {
        // try-with-resources closes both servers of this host when the test ends, even on a failed
        // assertion.
        try (AemTestHost host = AemTestHost.start("invalid.component.border.color", "#00ff00")) {
            assertEquals(JsonParser.parseString("{\"layerAvailable\":true,\"borderColor\":\"#00ff00\"}"),
                    host.getJson("/services/dordaren/layer?path=/content/site/page", null));
            assertEquals(JsonParser.parseString("{\"layerAvailable\":false,\"borderColor\":\"#00ff00\"}"),
                    host.getJson("/services/dordaren/layer?path=/etc/designs/site", null));
        }
    }

    @Test
    void invalidColourSettingFallsBackToRed() throws Exception {
        try (AemTestHost host = AemTestHost.start("invalid.component.border.color", "green")) {
            assertEquals("#ff0000", host.getJson("/services/dordaren/layer?path=/content/site/page", null)
                    .get("borderColor").getAsString());
        }
    }
}
