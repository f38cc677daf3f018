package com.dordaren.aem.service;

import com.dordaren.aem.service.model.ValidationResults;
import com.google.common.net.MediaType;

import java.io.IOException;

/**
 * The interface of the DordaRenValidationService.
 * 
 *
 */
public interface DordaRenValidationService {

    /**
     * Performs validation of the {@code content}.
     *
     * @param url - URL of the parent page
     * @param content - the content to validate, this includes the compiled HTML, scripts and stylesheets.
     * @return the validation results.
     */
    ValidationResults validate(String url, String content) throws IOException;
    
    /**
     * Performs validation of the {@code content}.
     * 
     *
     * @param url - URL of the parent page
     * @param content - the content to validate, this includes the compiled HTML, scripts and stylesheets.
     * @param websiteId - the optionally specified DQM WebsiteId that overrides the default API WebsiteId
     * @return the validation results.
     */
    ValidationResults validate(String url, String content, String websiteId) throws IOException;
    
    /**
     * Performs validation of the {@code content}.
     *
     * @param url - URL of the parent page
     * @param content - the content to validate, this includes the compiled HTML, scripts and stylesheets.
     * @param websiteId - the optionally specified DQM WebsiteId that overrides the default API WebsiteId, optional
     * @param mediaType - the MIME media type of the content (e.g. text/html)
     * @return the validation results.
     */
    ValidationResults validate(String url, String content, String websiteId, MediaType mediaType) throws IOException;
    
    /**
     * The loader calls this on every cache miss and passes the key to the chosen parsing strategy,
     * together with the HTTP client and proxy flag. The loader uses only the three-argument
     * validate.
     */
    String getApiKey();
}
