/*
 * Renders the page named in the referer header through an internal Sling request in WCM preview
 * mode, strips its HTML comments, and returns that page's validation errors as JSON. doGet rejects
 * a request without a referer. handleRequest then loads the markup, invalidates the cached entry
 * when the revalidate path was called, and fetches errors from the results cache. The cache is
 * keyed on the referer URL, the markup, the website id and the authoring UI named by the last path
 * segment. Cache failures arrive as ExecutionException: an AEMHttpException cause with a message
 * becomes a plain-text response carrying its status code, and any other cause becomes a
 * ServletException.
 */
package com.dordaren.aem.servlet;

import com.dordaren.aem.ValidationErrors;
import com.dordaren.aem.loader.ValidationResultsCache;
import com.dordaren.aem.service.AEMHttpException;
import com.dordaren.aem.service.DordaRenValidationService;
import com.dordaren.aem.service.FakeHttpRequestWrapper;
import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import com.day.cq.wcm.api.WCMMode;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestPathInfo;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.apache.sling.engine.SlingRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the page referenced by the referer header and returns the validation errors as JSON.
 * <p>
 * Supported Methods: GET
 */
@SlingServlet(
        paths = {"/services/dordaren", "/services/dordaren/revalidate", "/services/dordaren/touchui"},
        methods = HttpConstants.METHOD_GET)
public class DordaRenValidationServlet extends SlingSafeMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(DordaRenValidationServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * Request path selector for active standards requests (causes validation)
     */
    static final String ACTIVE_STANDARDS_SELECTOR = "dordaren";

    /**
     * Request path selector for active standards revalidation requests (invalidates the cache)
     */
    static final String ACTIVE_STANDARDS_REVALIDATE_SELECTOR = "revalidate";

    // Servlet header lookup ignores case, so "Referer" sent by a browser is found under this
    // lowercase name.
    public static final String HEADER_REFERRER = "referer";

    // Optional parameter. When it is absent, null is passed unchanged to the cache calls.
    private static final String PARAM_WEBSITE_ID = "websiteId";

    private static final String EDITOR_PATH_PREFIX = "/editor.html";

    @Reference
    private transient RequestResponseFactory requestResponseFactory;

    @Reference
    private transient SlingRequestProcessor requestProcessor;

    @Reference
    private transient DordaRenValidationService validationService;

    @Reference
    private transient ValidationResultsCache cache;

    // serializeNulls makes null fields of ValidationErrors appear as JSON null instead of being
    // left out of the response.
    private transient final Gson gson;

    public DordaRenValidationServlet() {
        super();
        gson = new GsonBuilder().serializeNulls().create();
    }

    @Override
    protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws ServletException, IOException {

        final String referrer = request.getHeader(HEADER_REFERRER);
        final String websiteId = request.getParameter(PARAM_WEBSITE_ID);

        // Only a missing or empty referer rejects the request. In that case a 400 error has
        // already been sent, and nothing more is written.
        if (isRequestValid(response, referrer, websiteId)) {

            handleRequest(request, response, referrer, websiteId);
        }
    }

    private boolean isRequestValid(SlingHttpServletResponse response, String referrer, String websiteId) throws IOException {

        boolean isRequestValid = true;

        if (Strings.isNullOrEmpty(referrer)) {

            isRequestValid = false;

            response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Missing '%s' request header", HEADER_REFERRER));
        }

        if (isRequestValid && Strings.isNullOrEmpty(websiteId)) {

            // A missing website id is only logged and does not stop the request.
            log.info("Missing websiteId request parameter will be taken from {} OSGI configuration", validationService);
        }
        return isRequestValid;
    }

    private void handleRequest(final SlingHttpServletRequest request, final SlingHttpServletResponse response, final String referrer, final String websiteId) throws ServletException, IOException {

        // The markup is rendered before any invalidation because it is part of the cache key.
        // Invalidating and then reading with the same arguments makes the revalidate path compute
        // fresh results.
        final String content = loadContent(request, referrer);

        if (shouldInvalidate(request)){

            cache.invalidate(referrer, content, websiteId);
        }

        try {

            sendResultResponse(request, response, referrer, content, websiteId);
        }
        catch (ExecutionException e) {

            // Only cache.get throws ExecutionException. An IOException from loading the content,
            // including a malformed referer URL, propagates out of doGet unchanged.
            sendErrorOrThrow(response, e);
        }
    }

    private boolean shouldInvalidate(final SlingHttpServletRequest request) {

        RequestPathInfo requestPathInfo = request.getRequestPathInfo();
        // True for "/services/dordaren/revalidate" and false for the other two registered
        // paths.
        return requestPathInfo.getResourcePath().endsWith(ACTIVE_STANDARDS_REVALIDATE_SELECTOR);
    }

    private String loadContent(final SlingHttpServletRequest servletRequest,
                               final String referrer) throws ServletException, IOException {

        final String contentPath = getContentPath(referrer);

        // The synthetic GET request carries no client headers. It is wrapped with the caller's
        // session so that session-based state stays visible during rendering.
        final HttpServletRequest fakeRequest = requestResponseFactory.createRequest(HttpConstants.METHOD_GET, contentPath);
        final FakeHttpRequestWrapper serviceRequest = new FakeHttpRequestWrapper(fakeRequest, servletRequest.getSession());

        WCMMode.PREVIEW.toRequest(serviceRequest);

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final HttpServletResponse response = requestResponseFactory.createResponse(outputStream);
        final ResourceResolver resourceResolver = servletRequest.getResourceResolver();

        log.trace("[GEN-START] {}", referrer);

        // Rendering uses the caller's resource resolver, so the page is produced with the caller's
        // access rights. The full output is collected in memory.
        requestProcessor.processRequest(serviceRequest, response, resourceResolver);

        log.trace("[GEN-FINISHED] {}", referrer);

        final String content = outputStream.toString(Charsets.UTF_8.name());
        // Replace every HTML comment with a placeholder
        return content.replaceAll("(?s)<!--.*?-->","<!-- [Stripped comment placeholder] -->");
    }

    private String getContentPath(String referrer) throws MalformedURLException {

        // The referrer is typically "http(s)://localhost[:port]/editor.html/<content path>.html"

        final String referrerPath = new URL(referrer).getPath();
        final String contentPath = StringUtils.removeStart(referrerPath, EDITOR_PATH_PREFIX);
        // The selector is inserted before the first ".html", so "/content/site/page.html" becomes
        // "/content/site/page.dordaren.html". A path without ".html" is returned unchanged and
        // gets no selector.
        final int extensionIndex = contentPath.indexOf(".html");
        return extensionIndex >= 0 ?
                new StringBuilder(contentPath).insert(extensionIndex, '.' + ACTIVE_STANDARDS_SELECTOR).toString() :
                contentPath;
    }

    private void sendResultResponse(SlingHttpServletRequest request, SlingHttpServletResponse response, String url, String content, String websiteId)
            throws IOException, ExecutionException {

        // The request path info decides which validation results are requested.
        final String pathInfo = request.getPathInfo();
        // The last path segment names the authoring UI. For example, ".../touchui" gives "touchui"
        // and "/services/dordaren" gives "dordaren".
        final String authoringUI = pathInfo.substring(pathInfo.lastIndexOf('/') + 1);

        // url is the raw referer, not the derived content path. The referer is part of the cache
        // key along with the markup, website id and UI.
        final ValidationErrors validationErrors = cache.get(url, content, websiteId, authoringUI);

        response.setContentType(MediaType.JSON_UTF_8.toString());
        response.getWriter().write(gson.toJson(validationErrors));
    }

    private void sendErrorOrThrow(SlingHttpServletResponse response, ExecutionException e) throws IOException, ServletException {

        final Throwable cause = e.getCause();

        // Only an AEMHttpException cause is turned into a response. Every other cause becomes a
        // ServletException wrapping the original ExecutionException.
        if (cause instanceof AEMHttpException) {

            final AEMHttpException ex = (AEMHttpException)cause;
            final String msg = ex.getMessage();

            // Without a message there is no body to send, so this case is escalated the same way
            // as other failures.
            if (msg == null) {
                throw new ServletException(e);
            }

            // The HTTP status comes from the exception, and the response body is the bare message
            // as plain text.
            response.setStatus(ex.getStatusCode());
            response.setContentType(MediaType.PLAIN_TEXT_UTF_8.toString());
            response.getWriter().write(msg);
            log.error(msg);

        } else {
            throw new ServletException(e);
        }
    }

    @SuppressWarnings("unused")
    protected void bindRequestResponseFactory(RequestResponseFactory requestResponseFactory) {
        this.requestResponseFactory = requestResponseFactory;
    }

    @SuppressWarnings("unused")
    protected void unbindRequestResponseFactory(RequestResponseFactory factory) {
        // Each unbind method clears its field only if the instance passed in is the one held, so a
        // replacement bound earlier survives the old service's removal.
        if (this.requestResponseFactory == factory) {
            this.requestResponseFactory = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindRequestProcessor(SlingRequestProcessor requestProcessor) {
        this.requestProcessor = requestProcessor;
    }

    @SuppressWarnings("unused")
    protected void unbindRequestProcessor(SlingRequestProcessor processor) {
        if (this.requestProcessor == processor) {
            this.requestProcessor = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindValidationService(DordaRenValidationService validationService) {
        this.validationService = validationService;
    }

    @SuppressWarnings("unused")
    protected void unbindValidationService(DordaRenValidationService service) {
        if (this.validationService == service) {
            this.validationService = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindCache(ValidationResultsCache cache) {
        this.cache = cache;
    }

    @SuppressWarnings("unused")
    protected void unbindCache(ValidationResultsCache cache) {
        if (this.cache == cache) {
            this.cache = null;
        }
    }
}
