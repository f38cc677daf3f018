/*
 * Caches validation results per page content and website, and calls the validation service only
 * when no cached entry exists. Each get call first makes sure an HTTP client is set up from the
 * optional proxy configuration. It then builds a ValidationResultsLoader holding the current
 * service, client and proxy flag, and hands it to the Guava cache, which runs it only on a miss.
 * The HTTP client and useProxy flag are shared state: they are set by proxyHttpSetUp, closed and
 * cleared on deactivation, and rebuilt lazily by the next get.
 */
package com.dordaren.aem.loader;

import com.dordaren.aem.ValidationErrors;
import com.dordaren.aem.service.DordaRenValidationService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.osgi.services.ProxyConfiguration;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cache for the {@link ValidationErrors}.
 *
 */
@Service(ValidationResultsCache.class)
@Component
public class ValidationResultsCache {

    private static final Logger log = LoggerFactory.getLogger(ValidationResultsCache.class);

    /**
     * Upper bound on cached entries; once it is exceeded, Guava evicts older entries, so repeated
     * validations beyond 1000 distinct keys are recomputed.
     */
    private static final int ONE_THOUSAND = 1000;

    @Reference
    private DordaRenValidationService validationService;

    @Reference(
            cardinality = ReferenceCardinality.OPTIONAL_UNARY,
            policy = ReferencePolicy.DYNAMIC)
    volatile ProxyConfiguration proxyConfiguration;

    @Reference
    private HttpClientBuilderFactory httpClientBuilderFactory;

    /**
     * The key holds the MD5 of url plus content, and the websiteId, but not authoringUI, so a
     * later call that differs only in authoringUI gets the result parsed by the first caller's
     * strategy.
     */
    private final Cache<CacheKey, ValidationErrors> cache = CacheBuilder.newBuilder()
            .maximumSize(ONE_THOUSAND)
            .build();
    private CloseableHttpClient closeableHttpClient;
    /**
     * Mirrors the proxy configuration's enabled flag at the last setup and is passed to every
     * loader created afterwards.
     */
    private boolean useProxy;

    @Activate
    public void activate(final ComponentContext ctx) {
        log.trace("Activating VRC...");
        proxyHttpSetUp();
    }

    private void proxyHttpSetUp() {
        // Reads the volatile reference once, so the null check and both isEnabled calls use the
        // same instance even if the configuration is rebound concurrently.
        ProxyConfiguration pc = proxyConfiguration;
        if (pc != null) {
            log.trace("VRC proxyConfiguration.isEnabled: " + pc.isEnabled());
            if (pc.isEnabled()) {
                final HttpClientBuilder builder = httpClientBuilderFactory.newBuilder();
                closeableHttpClient = builder.build();
            }
            // When the proxy is disabled, no client is built and closeableHttpClient stays null,
            // so get repeats this setup on every call until a proxy is enabled.
            useProxy = pc.isEnabled();
        } else {
            log.trace("VRC proxyConfiguration is NULL!");
            useProxy = false;
        }
    }

    @Modified
    private void modified(final ComponentContext ctx) {
        log.trace("Modified VRC...");
    }

    @Deactivate
    private void deactivate(final ComponentContext ctx) {
        log.trace("Deactivating VRC...");
        // Clearing the field after closing makes the next get rebuild the client rather than reuse
        // a closed one.
        HttpClientUtils.closeQuietly(closeableHttpClient);
        closeableHttpClient = null;
    }

    /**
     * Tries to load validation results from the given parameters.
     *
     * @param url
     * @param content
     * @param websiteId
     * @param authoringUI
     * @return The {@link ValidationErrors}.
     */
    public ValidationErrors get(final String url,
                                final String content,
                                final String websiteId,
                                final String authoringUI) throws ExecutionException {
        // Lazy setup covers the case where the proxy configuration was bound after activation, or
        // the client was cleared by deactivate.
        if (closeableHttpClient == null)	{
            log.trace("HTTP client null, calling proxyHttpSetUp()");
            proxyHttpSetUp();
        }
        // Creating the loader is cheap; its validation call runs only if the key below is absent
        // from the cache.
        final ValidationResultsLoader valueLoader = new ValidationResultsLoader(
                validationService, closeableHttpClient, useProxy, url, content, websiteId, authoringUI);

        // Log whether the content is already cached
        invalidateIfRequired(url, content, websiteId);

        // Look in cache and load if needed
        final CacheKey key = CacheKey.valueOf(url, content, websiteId);
        // On a miss, Guava runs the loader and stores its result; an IOException from validation
        // reaches the caller wrapped in an ExecutionException, and nothing is cached for that key.
        return cache.get(key, valueLoader);
    }

    /**
     * Logs whether the content is already present in the cache.
     *
     * @param url
     * @param content
     * @param websiteId
     */
    private void invalidateIfRequired(final String url, final String content, final String websiteId) {
        // Only logs a hit or miss; it builds the same key get uses but never removes an entry.
        final CacheKey cacheKey = CacheKey.valueOf(url, content, websiteId);
        final ValidationErrors validationErrors = cache.getIfPresent(cacheKey);
        if (validationErrors != null) {
            log.info("Cache hit for {}", cacheKey);
        } else if (log.isDebugEnabled()) {
            log.debug("Cache missed for {}", cacheKey);
        }
    }

    /**
     * Invalidates a value in the cache.
     *
     * @param url
     * @param content
     * @param websiteId
     */
    public void invalidate(final String url, final String content, final String websiteId) {
        // Builds the same url + content key that get stores the entry under.
        final CacheKey cacheKey = CacheKey.valueOf(url, content, websiteId);
        log.info("Invalidating cache for {}", cacheKey);
        cache.invalidate(cacheKey);
    }

    protected void bindValidationService(final DordaRenValidationService validationService) {
        this.validationService = validationService;
    }

    protected void unbindValidationService(final DordaRenValidationService service) {
        // Clears the field only when the departing service is the one held, so a replacement bound
        // before the old one is unbound is kept.
        if (this.validationService == service) {
            this.validationService = null;
        }
    }

    protected void bindProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
    }

    protected void unbindProxyConfiguration(ProxyConfiguration configuration) {
        // Same identity check as for the validation service; setting null here makes the next
        // proxyHttpSetUp treat the proxy as absent.
        if (this.proxyConfiguration == configuration) {
            this.proxyConfiguration = null;
        }
    }

    protected void bindHttpClientBuilderFactory(HttpClientBuilderFactory httpClientBuilderFactory) {
        this.httpClientBuilderFactory = httpClientBuilderFactory;
    }

    protected void unbindHttpClientBuilderFactory(HttpClientBuilderFactory factory) {
        if (this.httpClientBuilderFactory == factory) {
            this.httpClientBuilderFactory = null;
        }
    }

}
