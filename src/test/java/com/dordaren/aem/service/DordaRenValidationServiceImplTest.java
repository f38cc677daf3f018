package com.dordaren.aem.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordaren.aem.AemTestHost;
import com.dordaren.aem.service.model.Checkpoint;
import com.dordaren.aem.service.model.ValidationResults;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.component.ComponentException;

class DordaRenValidationServiceImplTest {

    private static final String URL = "http://localhost:4502/content/site/posted.html";
    private static final String HTML = "<html><body><p>Posted</p><img src=\"/a.png\"></body></html>";

    private static Map<String, String> failedHighlightUrls(final ValidationResults results) {
        return results.getFailedCheckpoints().stream().collect(Collectors.toMap(Checkpoint::getId,
                checkpoint -> String.valueOf(checkpoint.getPageHighlightUrl())));
    }

    private static AemTestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = AemTestHost.shared();
    }

    @Test
    void validatePostedHtmlGivesFailedCheckpointsWithPageHighlightUrls() throws Exception {
        final ValidationResults results = host.aem.validationService.validate(URL, HTML, "site-a");
        final Map<String, String> failed = failedHighlightUrls(results);
        assertEquals("null", failed.get("page-title"));
        assertTrue(failed.get("image-alt").endsWith("/dqm-cms/v1/assets/" + results.getAssetId()
                + "/errors/image-alt?highlightSource=false&apiKey=test-key"), failed.get("image-alt"));
        assertEquals(2, failed.size());
        final Map<String, Checkpoint> checkpoints = results.getFailedCheckpoints().stream()
                .collect(Collectors.toMap(Checkpoint::getId, checkpoint -> checkpoint));
        assertEquals(String.format(DordaRenValidationServiceImpl.SOURCE_URI_VALIDATION_DETAILS_DOMAIN,
                DordaRenValidationServiceImpl.PROD_DOMAIN_PREFIX) + "/highlight/issues?assetId=" + results.getAssetId()
                + "&checkpointId=image-alt&highlightSource=true&apiKey=test-key",
                checkpoints.get("image-alt").getSourceHighlightUrl());
        assertNull(checkpoints.get("page-title").getSourceHighlightUrl());
    }

    @Test
    void twoArgumentValidatePostsTheContentForTheConfiguredWebsite() throws Exception {
        final String titled = HTML.replace("<body>", "<head><title>Posted</title></head><body>");
        assertEquals(Set.of("image-alt"), failedHighlightUrls(host.aem.validationService.validate(URL, titled)).keySet());
    }

    @Test
    void publishRunModeRefusesActivation() {
        assertThrows(ComponentException.class, () -> AemTestHost.start("run.modes", "publish"));
    }
}
