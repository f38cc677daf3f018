/*
 * Validates page content against a remote checkpoint API as an OSGi service configured with an API
 * key, a website id and a base host. Configuration flows from activate and modified into shared
 * fields (apiKey, websiteId, host, hostSuffix, sourceHighlightURL) that the request methods read.
 * A validation first posts the content to create an asset and parses the returned Asset with Gson.
 * It then fetches that asset's status as ValidationResults and fills in highlight links on the
 * failed checkpoints. A request goes through an OSGi-built Apache HttpClient when an enabled
 * ProxyConfiguration is bound; otherwise, or after an IOException on that path, it goes through
 * the HttpWrapper.
 */
package com.dordaren.aem.service;

import com.dordaren.aem.service.model.Asset;
import com.dordaren.aem.service.model.Checkpoint;
import com.dordaren.aem.service.model.ValidationResults;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.osgi.services.ProxyConfiguration;
import org.apache.http.util.EntityUtils;
import org.apache.sling.settings.SlingSettingsService;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component(label = "Crownpeak DQM Validator Service",
           description = "Service that validates HTML content against Crownpeak DQM checkpoints",
           metatype = true,
           immediate = true,
           policy = ConfigurationPolicy.REQUIRE)
public class DordaRenValidationServiceImpl implements DordaRenValidationService {

    private static final Logger log = LoggerFactory.getLogger(DordaRenValidationServiceImpl.class);

    /**
     * These serve as the array sizes and the indexes in getRequestBodyParams: three base form
     * fields, plus two more when a URL is given.
     */
    private static final int THREE = 3;
    private static final int FOUR = 4;
    private static final int FIVE = 5;

    @Reference
    private SlingSettingsService slingSettings;

    /**
     * Optional and dynamic, so it can be bound, replaced or unbound while the component runs;
     * callers copy it into a local before checking it, so the null check and the use see the same
     * object.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    volatile ProxyConfiguration proxyConfiguration;

    @Reference
    private HttpClientBuilderFactory httpClientBuilderFactory;

    /**
     * Configuration key for the base API URL; the value is normalised by checkHost and its last
     * path segment picks the highlight domain.
     */
    @Property(label = "API URL",
              description = "The URL of the Crownpeak DQM API",
              value = "https://api.crownpeak.net/dqm-cms/v1")
    public static final String API_DOMAIN = "host";

    /**
     * Configuration key for the API key; validateParam masks its value as **** in the log.
     */
    @Property(label = "API key",
              description = "Crownpeak DQM API key")
    public static final String PARAM_API_KEY = "apiKey";

    @Property(label = "Website id",
              description = "Crownpeak DQM Website id")
    public static final String PARAM_WEBSITE_ID = "websiteId";

    /**
     * The message built from this includes the API key in clear text.
     */
    private static final String CONNECTION_FAILED_ERROR_MSG
        = "Failed to connect to %s using the API key: %s and website id: %s";

    /**
     * Form field names, sent in the same order by both getProxyNameValuePairs and
     * getRequestBodyParams.
     */
    protected static final String PARAM_URL = "url";
    protected static final String PARAM_UPSERT = "upsert";

    private static final String PARAM_ASSET_ID = "assetId";

    protected static final String PARAM_CONTENT = "content";
    protected static final String PARAM_CONTENT_TYPE = "contentType";

    private static final String URI_VALIDATION_BASE = "/assets/";
    private static final String URI_VALIDATION_CREATE = URI_VALIDATION_BASE;
    /**
     * Format string whose single placeholder is the asset id; it is appended to host.
     */
    protected static final String URI_VALIDATION_RESULTS = URI_VALIDATION_BASE + "%s/status";
    /**
     * Placeholders in order: asset id, checkpoint id, highlight-source flag and API key;
     * getHighlightUrl fills it for page highlight links.
     */
    private static final String URI_VALIDATION_DETAILS = URI_VALIDATION_BASE + "%s/errors/%s?highlightSource=%b&apiKey=%s";

    public static final String PROD_DOMAIN_PREFIX = "dqm";

    private static final String VER_DOMAIN_PREFIX = "dqmver";
    private static final String VER2_DOMAIN_PREFIX = "dqmver2";
    private static final String PT_DOMAIN_PREFIX = "dqmpt";

    /**
     * The %s takes one of the domain prefixes below, chosen by setHighlightURL from hostSuffix.
     */
    public static final String SOURCE_URI_VALIDATION_DETAILS_DOMAIN = "https://%s.crownpeak.com";
    public static final String SOURCE_URI_VALIDATION_DETAILS_PATH =
            "/highlight/issues?assetId=%s&checkpointId=%s&highlightSource=%b&apiKey=%s";

    private final Gson gson = new Gson();
    /**
     * Fallback transport, used when no enabled proxy configuration is bound or when the proxied
     * attempt throws an IOException.
     */
    private HttpWrapper httpClient = new HttpWrapper();
    private String apiKey;
    private String websiteId;
    private String host;
    /**
     * Last path segment of host, as computed by getHostSuffix; it selects the highlight domain.
     */
    private String hostSuffix;
    /**
     * A format string with four placeholders (asset id, checkpoint id, boolean, API key), built by
     * setHighlightURL.
     */
    private String sourceHighlightURL;
    /**
     * Built by proxyHttpSetUp only when the proxy configuration is enabled; deactivate closes it
     * and sets it to null.
     */
    private CloseableHttpClient closeableHttpClient;
    /**
     * Set only by the test constructor; each proxied call keeps its own response in a local, so
     * concurrent calls do not read or close each other's.
     */
    private CloseableHttpResponse closeableHttpResponse;

    public DordaRenValidationServiceImpl() {
        super();
    }

    /*
     *   Constructor used for unit tests
     */
    @VisibleForTesting
    public DordaRenValidationServiceImpl(SlingSettingsService slingSettings,
                                             String apiKey,
                                             String websiteId,
                                             String host,
                                             String sourceHighlightURL,
                                             ProxyConfiguration proxyConfiguration,
                                             HttpClientBuilderFactory httpClientBuilderFactory,
                                             CloseableHttpClient closeableHttpClient,
                                             CloseableHttpResponse closeableHttpResponse) {
        // Injects every collaborator directly, so no ComponentContext or activate call is needed
        // before the request methods are used.
        this();
        this.slingSettings = slingSettings;
        this.apiKey = apiKey;
        this.websiteId = websiteId;
        this.host = host;
        this.sourceHighlightURL = sourceHighlightURL;
        this.proxyConfiguration = proxyConfiguration;
        this.httpClientBuilderFactory = httpClientBuilderFactory;
        this.closeableHttpClient = closeableHttpClient;
        this.closeableHttpResponse = closeableHttpResponse;
    }

    @Activate
    @VisibleForTesting
    public void activate(final ComponentContext ctx) {
        // On a publish run mode the component disables itself under its own service.pid and fails
        // activation, so no configuration or client is set up there.
        if (slingSettings.getRunModes().contains("publish")) {
            log.error("The Crownpeak DQM plugin cannot be run on publish.");
            ctx.disableComponent((String) ctx.getProperties().get("service.pid"));
            throw new ComponentException("The Crownpeak DQM plugin cannot be run on publish.");
        }

        log.trace("Activating Service...");

        // Reads the configuration before the proxy client is built.
        modified(ctx);
        proxyHttpSetUp();
    }

    private void proxyHttpSetUp() {
        // Builds the proxy client only when a configuration is bound and enabled; otherwise
        // closeableHttpClient keeps whatever value it already had.
        ProxyConfiguration pc = this.proxyConfiguration;
        if (pc != null) {
            log.trace("Proxy config is enabled for Service? : " + pc.isEnabled());
            if (pc.isEnabled()) {
                // The builder comes from the OSGi HttpClientBuilderFactory rather than a plain
                // HttpClientBuilder.
                HttpClientBuilder builder = this.httpClientBuilderFactory.newBuilder();
                this.closeableHttpClient = builder.build();
            }
        } else {
            log.trace("Service proxyConfiguration is NULL!");
        }
    }

    /**
     * Re-reads the configuration. Missing values are logged but still stored, so apiKey or
     * websiteId can become null or empty.
     */
    @Modified
    private void modified(final ComponentContext ctx) {
        log.trace("Updating Service configuration...");

        this.apiKey = validateParam(PARAM_API_KEY, ctx);
        this.websiteId = validateParam(PARAM_WEBSITE_ID, ctx);

        URL hostURL = null;

        try {
            // A malformed host is only logged; host and hostSuffix then keep their previous
            // values, which are null on the first activation.
            hostURL = checkHost(validateParam(API_DOMAIN, ctx));

        } catch (final MalformedURLException e) {
            log.error("Malformed URL: " + e.getMessage());
        }

        if (hostURL != null) {
            this.host = hostURL.toExternalForm();
            this.hostSuffix = getHostSuffix(this.host);
        }

        // Until a host has parsed, hostSuffix is null and the prod highlight domain is used.
        this.sourceHighlightURL = setHighlightURL();
    }

    /**
     * Closes the proxy client and clears it, so a later proxied call rebuilds it through
     * proxyHttpSetUp.
     */
    @Deactivate
    private void deactivate(final ComponentContext ctx) {
        log.trace("Deactivating Service...");
        HttpClientUtils.closeQuietly(this.closeableHttpClient);
        this.closeableHttpClient = null;
    }

    protected void setHostSuffix(String hostSuffix) {
        this.hostSuffix = hostSuffix;
    }

    /**
     * Maps hostSuffix to a highlight domain prefix. For example, "ver" gives dqmver and "pt" gives
     * dqmpt, while null, empty or any other suffix gives dqm. The result is the domain followed by
     * the highlight path template.
     */
    protected String setHighlightURL() {
        switch (Strings.nullToEmpty(this.hostSuffix)) {
            case "ver":
                return String.format(SOURCE_URI_VALIDATION_DETAILS_DOMAIN, VER_DOMAIN_PREFIX)
                        + SOURCE_URI_VALIDATION_DETAILS_PATH;
            case "ver2":
                return String.format(SOURCE_URI_VALIDATION_DETAILS_DOMAIN, VER2_DOMAIN_PREFIX)
                        + SOURCE_URI_VALIDATION_DETAILS_PATH;
            case "pt":
                return String.format(SOURCE_URI_VALIDATION_DETAILS_DOMAIN, PT_DOMAIN_PREFIX)
                        + SOURCE_URI_VALIDATION_DETAILS_PATH;
            default:
                return String.format(SOURCE_URI_VALIDATION_DETAILS_DOMAIN, PROD_DOMAIN_PREFIX)
                        + SOURCE_URI_VALIDATION_DETAILS_PATH;
        }
    }

    /**
     * Returns the text after the last '/', so a host whose final path segment is ver yields "ver".
     * A host with no '/' is returned whole.
     */
    protected String getHostSuffix(String host) {
        return host.substring(host.lastIndexOf('/') + 1);
    }

    /**
     * Strips one trailing slash, so a host path ending in "/v1/" becomes "/v1". This avoids a
     * double slash when the "/assets/" paths are appended.
     */
    protected URL checkHost(String host) throws MalformedURLException {
        URL hostURL = new URL(host);
        String hostURLPath = hostURL.getPath();
        if (hostURLPath.endsWith("/")) {
            // remove the trailing slash
            return new URL(hostURL.toExternalForm().substring(0, hostURL.toExternalForm().length() - 1));
        } else {
            return hostURL;
        }
    }

    private String validateParam(final String paramName, final ComponentContext ctx) {
        log.debug("Validating configuration parameter [{}]", paramName);

        // A missing property gives null; a non-String value would fail this cast with a
        // ClassCastException.
        final String value = (String) ctx.getProperties().get(paramName);

        // Only logs; the value, even null or empty, is still returned and stored by the caller.
        if (Strings.isNullOrEmpty(value)) {
            log.error("Required OSGi configuration parameter is not set"
                    + " - check OSGi configuration");
        }

        // Masks only the API key; the website id and host are logged as they are.
        log.info("{} = [{}]", paramName, PARAM_API_KEY.equals(paramName) ? "****" : value);

        return value;
    }

    /**
     * See {@link com.dordaren.aem.service.DordaRenValidationService#validate(String, String)}
     */
    @Override
    public ValidationResults validate(final String url, final String content)
            throws IOException {
        // A null websiteId takes the configured one.
        return validate(url, content, null);
    }

    /**
     * See {@link com.dordaren.aem.service.DordaRenValidationService#validate(String, String, String)}
     */
    @Override
    public ValidationResults validate(final String url,
                                      final String content,
                                      final String websiteId)
            throws IOException {

        return validate(url, content, websiteId, MediaType.HTML_UTF_8);
    }

    /**
     * See {@link com.dordaren.aem.service.DordaRenValidationService#validate(String, String, String, MediaType)}
     */
    @Override
    public ValidationResults validate(final String url,
                                      final String content,
                                      final String websiteId,
                                      final MediaType contentType) throws IOException {

        // A null argument falls back to the configured websiteId. If both are null, Guava's
        // firstNonNull throws a NullPointerException.
        final String firstWebsiteId = getWebsiteId(websiteId);

        // If no content type is specified, assume HTML.
        final MediaType firstContentType = MoreObjects.firstNonNull(contentType, MediaType.HTML_UTF_8);

        log.debug("About to validate content for website: {}", firstWebsiteId);

        // Two round trips in fixed order: the create call returns the asset whose id the status
        // call needs.
        final HttpResponse response = sendCreateAssetRequest(url, content, firstWebsiteId, firstContentType.toString());
        final Asset asset = parseResponse(response, Asset.class);
        final ValidationResults validationResults = getValidationResults(asset);

        // Adds highlight links to the results in place before returning them.
        populateHiglightUrls(validationResults);
        return validationResults;
    }

    protected ValidationResults getValidationResults(final Asset asset) throws IOException {
        // With asset id a1 this is host + "/assets/a1/status".
        String resultsUri = String.format(host + URI_VALIDATION_RESULTS, asset.getId());

        ProxyConfiguration pc = this.proxyConfiguration;
        //check if proxy has been set
        if (pc != null) {
            if (pc.isEnabled()) {

                // Rebuilds the client if deactivate or a missing build left it null.
                if (this.closeableHttpClient == null) {
                    //check for updated HttpClientBuilderFactory service and instantiate client
                    log.trace("HTTP client null, calling proxyHttpSetUp()");
                    proxyHttpSetUp();
                }
                CloseableHttpResponse closeableHttpResponse = null;
                try {
                    final HttpGet proxyGet = getProxyHttpGet(resultsUri);
                    closeableHttpResponse = closeableHttpClient.execute(proxyGet);
                    // The body is read once here and handed to buildResponse, so buildResponse
                    // does not read the entity again.
                    HttpResponse httpResponse = buildResponse(closeableHttpResponse,
                            EntityUtils.toString(closeableHttpResponse.getEntity(),
                                    StandardCharsets.UTF_8));
                    return parseResponse(httpResponse, ValidationResults.class);
                } catch (IOException e) {
                    log.error("problem with proxy!", e);
                } finally {
                    // Runs after parseResponse has consumed the body, so closing the response
                    // loses no data. An IOException anywhere in the try is logged and control
                    // falls through to the wrapper request below.
                    if (closeableHttpResponse != null) {
                        closeableHttpResponse.close();
                    }
                }
            }
        }
        // default use of httpwrapper
        try {
            // The wrapper path sends the asset id and the API key as parameters. Its failures are
            // rethrown with the URI, asset id and API key in the message.
            final HttpResponse response = httpClient.get(resultsUri,
                    HttpWrapper.httpParam(PARAM_ASSET_ID, asset.getId()),
                    HttpWrapper.httpParam(PARAM_API_KEY, this.apiKey));
            return parseResponse(response, ValidationResults.class);
        } catch (final IOException ex) {
            final String messageFormat = "Failed to retrieve validation results from %s for asset: %s using the api key: %s";

            final String message = String.format(messageFormat, resultsUri, asset.getId(), this.apiKey);

            throw new IOException(message, ex);
        }
    }

    /**
     * Sends the API key both as a query parameter and as an x-api-key header.
     */
    protected HttpGet getProxyHttpGet(final String resultsUri) {
        HttpGet proxyGet = new HttpGet(resultsUri + "?"
                + PARAM_API_KEY + "=" + this.apiKey);
        proxyGet.setHeader("Accept", "application/json; charset=" + StandardCharsets.UTF_8);
        proxyGet.setHeader("x-api-key", this.apiKey);
        return proxyGet;
    }

    private void populateHiglightUrls(final ValidationResults validationResults) {
        // Only failed checkpoints are visited; each one can receive a source link, a page link,
        // both or neither.
        for (Checkpoint checkpoint : validationResults.getFailedCheckpoints()) {
            if (checkpoint.canHighlightSource()) {
                String highlightUrl = getSourceHiglightUrl(validationResults, checkpoint);
                log.trace("checkpoint: " + checkpoint + " getSourceHiglightUrl: " + highlightUrl);
                checkpoint.setSourceHighlightUrl(highlightUrl);
            }

            if (checkpoint.canHighlightPage()) {
                String highlightUrl = getPageHiglightUrl(validationResults, checkpoint);
                log.trace("checkpoint: " + checkpoint + " getPageHiglightUrl: " + highlightUrl);
                checkpoint.setPageHighlightUrl(highlightUrl);

            }
        }
    }

    private String getSourceHiglightUrl(ValidationResults results, Checkpoint checkpoint) {
        String url = null;

        // Fills the host-specific template with highlightSource=true. The result is null unless
        // the checkpoint is both failed and source-highlightable.
        if (checkpoint.isFailed() && checkpoint.canHighlightSource()) {
            url = String.format(this.sourceHighlightURL, results.getAssetId(),
                    checkpoint.getId(), true, this.apiKey);
        }

        return url;
    }

    private String getPageHiglightUrl(ValidationResults results, Checkpoint checkpoint) {
        String url = null;

        // Null unless the checkpoint is failed and page-highlightable; page links use the API host
        // with highlightSource=false.
        if (checkpoint.isFailed() && checkpoint.canHighlightPage()) {
            url = getHighlightUrl(results.getAssetId(), checkpoint.getId(), false);
        }

        return url;
    }

    private String getHighlightUrl(String assetId, String checkpointId, boolean canHighlightSource) {
        // For asset a1 and checkpoint c7 this gives host +
        // "/assets/a1/errors/c7?highlightSource=false&apiKey=" followed by the key.
        return String.format(host + URI_VALIDATION_DETAILS, assetId, checkpointId, canHighlightSource,
                apiKey);
    }

    protected HttpResponse sendCreateAssetRequest(final String url,
                                                  final String content,
                                                  final String websiteId,
                                                  final String contentType)
            throws IOException {
        // send through the OSGi HTTP client when a proxy is enabled
        ProxyConfiguration pc = this.proxyConfiguration;
        //check if proxy has been set
        if (pc != null) {
            // Mirrors the proxy handling in getValidationResults; on an IOException the post is
            // retried through the wrapper, so the asset may be sent twice.
            if (pc.isEnabled()) {
                if (this.closeableHttpClient == null) {
                    //check for updated HttpClientBuilderFactory service and instantiate client
                    log.trace("HTTP client null, calling proxyHttpSetUp()");
                    proxyHttpSetUp();
                }
                CloseableHttpResponse closeableHttpResponse = null;
                try {
                    // Build parameters of the POST
                    final List<NameValuePair> nvps = getProxyNameValuePairs(url, content, websiteId, contentType);

                    final HttpPost proxyPost = getProxyHttpPost(nvps);

                    closeableHttpResponse = this.closeableHttpClient.execute(proxyPost);

                    // A null body makes buildResponse read the entity itself, before the finally
                    // block closes the response.
                    return buildResponse(closeableHttpResponse, null);
                } catch (IOException e) {
                    log.error("problem with proxy!", e);
                } finally {
                    if (closeableHttpResponse != null) {
                        closeableHttpResponse.close();
                    }
                }
            }
        }
        // default use of httpwrapper
        try {
            // Same fields and order as the proxy form, built for the commons-httpclient API that
            // HttpWrapper uses.
            final org.apache.commons.httpclient.NameValuePair[] requestBody =
                    getRequestBodyParams(url, content, websiteId, contentType);

            return httpClient.post(host + URI_VALIDATION_CREATE,
                    HttpWrapper.httpParam(PARAM_API_KEY, apiKey), requestBody);
        } catch (final IOException ex) {
            // The message includes the API key in clear text and the resolved website id.
            final String message = String.format(CONNECTION_FAILED_ERROR_MSG,
                    host + URI_VALIDATION_CREATE, this.apiKey, websiteId);
            throw new IOException(message, ex);
        }
    }

    protected HttpResponse buildResponse(final CloseableHttpResponse closeableHttpResponse, final String results)
                                                                                                    throws IOException {
        // HttpResponse rejects a null status text or body through Lombok's @NonNull checks, so a
        // response without a reason phrase throws a NullPointerException here.
        final HttpResponse httpResponse = new HttpResponse(closeableHttpResponse.getStatusLine().getStatusCode(),
                                    closeableHttpResponse.getStatusLine().getReasonPhrase(),
                                    results != null ? results : EntityUtils.toString(closeableHttpResponse.getEntity(),
                                                                                     StandardCharsets.UTF_8));
        log.trace(httpResponse.toString());
        return httpResponse;
    }

    protected HttpPost getProxyHttpPost(final List<NameValuePair> nvps) throws UnsupportedEncodingException {
        // The API key goes in the query string, in the x-api-key header and nowhere in the form
        // body.
        HttpPost proxyPost = new HttpPost(new StringBuilder().append(host).append(URI_VALIDATION_CREATE)
                .append("?").append(PARAM_API_KEY)
                .append("=").append(this.apiKey).toString());
        proxyPost.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        proxyPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + StandardCharsets.UTF_8);
        proxyPost.setHeader("Accept", "application/json; charset=" + StandardCharsets.UTF_8);
        proxyPost.setHeader("x-api-key", this.apiKey);
        return proxyPost;
    }

    protected List<NameValuePair> getProxyNameValuePairs(final String url,
                                                         final String content,
                                                         final String websiteId,
                                                         final String contentType) {
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair(PARAM_CONTENT_TYPE, contentType));
        nvps.add(new BasicNameValuePair(PARAM_CONTENT, content));
        nvps.add(new BasicNameValuePair(PARAM_WEBSITE_ID, websiteId));

        // url and upsert=true are sent only together; a null url sends just the three base fields.
        if (url != null) {
            nvps.add(new BasicNameValuePair(PARAM_URL, url));
            nvps.add(new BasicNameValuePair(PARAM_UPSERT, Boolean.TRUE.toString()));
        }
        return nvps;
    }

    protected org.apache.commons.httpclient.NameValuePair[] getRequestBodyParams(final String url,
                                                                               final String content,
                                                                               final String websiteId,
                                                                               final String contentType) {
        final int nvpArrayLenWithURL = FIVE;
        final int nvpArryLenWithoutURL = THREE;
        // The array is sized 5 or 3 to match whether url is given, so no slot is left null.
        final org.apache.commons.httpclient.NameValuePair[] requestBody = url != null
                                                        ? new org.apache.commons.httpclient.NameValuePair[nvpArrayLenWithURL]
                                                        : new org.apache.commons.httpclient.NameValuePair[nvpArryLenWithoutURL];
        requestBody[0] = HttpWrapper.httpParam(PARAM_CONTENT_TYPE, contentType);
        requestBody[1] = HttpWrapper.httpParam(PARAM_CONTENT, content);
        requestBody[2] = HttpWrapper.httpParam(PARAM_WEBSITE_ID, websiteId);

        if (url != null) {
            requestBody[THREE] = HttpWrapper.httpParam(PARAM_URL, url);
            requestBody[FOUR] = HttpWrapper.httpParam(PARAM_UPSERT, Boolean.TRUE.toString());
        }

        return requestBody;
    }

    /**
     * The HTTP status is checked before the body is parsed, so Gson only sees bodies that passed
     * HttpWrapper.checkHttpStatus.
     */
    private <T> T parseResponse(final HttpResponse response, final Class<T> type) throws IOException {
        HttpWrapper.checkHttpStatus(response);
        return gson.fromJson(response.getResponseBody(), type);
    }

    @Override
    public String getApiKey() {
        return this.apiKey;
    }

    private String getWebsiteId(final String websiteId) {
        return MoreObjects.firstNonNull(websiteId, this.websiteId);
    }

    protected void bindSlingSettings(SlingSettingsService slingSettings) {
        this.slingSettings = slingSettings;
    }

    protected void unbindSlingSettings(SlingSettingsService service) {
        // Clears the field only if the service being unbound is the one held, so a late unbind of
        // an old instance does not drop its replacement.
        if (this.slingSettings == service) {
            this.slingSettings = null;
        }
    }

    protected void bindProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
    }

    protected void unbindProxyConfiguration(ProxyConfiguration configuration) {
        // Same identity check as unbindSlingSettings; once cleared, later requests skip the proxy
        // path and use the wrapper.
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
