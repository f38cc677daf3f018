/*
 * Wraps each component's rendered output in a div whose data-as-id attribute holds the resource
 * path, so that issue markup found later can be traced back to the component that produced it. For
 * each request, doFilter asks shouldDecorate, which runs a chain of checks that pass along the
 * first non-empty reason code; an empty string means every check passed. The opening tag is
 * written before the rest of the chain runs and the closing tag after it, so the component's own
 * markup sits inside the div. The content path pattern is compiled once in activate from the bound
 * configuration service and then read by every request.
 */
package com.dordaren.aem;

import com.dordaren.aem.service.ContentConfigurationService;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingFilter;
import org.apache.felix.scr.annotations.sling.SlingFilterScope;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.request.RequestPathInfo;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sling filter that decorates every resource traversed by an extra {@code <div>} tag required to identify all components.
 *
 */
@SlingFilter(label = "Crownpeak DQM Decorator Filter", description = "Decorates each Sling component with additional Crownpeak DQM <div> tag required by Crownpeak DQM validator to properly mark component issues", scope = SlingFilterScope.COMPONENT, order = Integer.MAX_VALUE, metatype = false)
public class ComponentDecoratorFilter implements Filter, ErrorCodes {

    private static final Logger log = LoggerFactory.getLogger(ComponentDecoratorFilter.class);
    private static final List<String> EXCLUDED_NODE_TYPES = Arrays.asList("cq:Page", "cq:PageContent", "cq:ClientLibraryFolder");
    /**
     * The error parsers look up this same attribute name when they walk up from an issue element
     * to the nearest ancestor that carries it, and they use its value as the component id.
     */
    public static final String CUSTOM_AS_ATT = "data-as-id";
    /**
     * Must appear as a whole selector, not as the start of one. For example,
     * page.dordaren.html matches but page.dordaren2.html does not.
     */
    protected static final String PREFIX = "dordaren";

    @Reference
    private ContentConfigurationService contentConfigurationService;


    /**
     * Set only by activate; isMatchedContext calls matcher on it for each request, so activation
     * must succeed before any filtering happens.
     */
    private Pattern contentPathRegex;

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // The decision is computed once and checked again after the chain, so the opening and
        // closing tags are either both written or both left out.
        final DecorationDecision shouldDecorate = shouldDecorate(request);
        if (shouldDecorate.isShouldDecorate()) {
            final String resourcePath = getResourcePath(request);
            // The hash appears only in the trace log; the attribute written below carries the
            // plain resource path.
            final String hash = componentPathHash(request);
            log.trace("[DECORATE] {} -> {}", resourcePath, hash);
            // Appended before chain.doFilter, so everything the component writes follows inside
            // this div.
            response.getWriter().append(String.format("<div %s=\"%s\">", CUSTOM_AS_ATT, resourcePath));
        } else {
            log.trace("[SKIP][{}] {}", shouldDecorate.getReason(), getResourcePath(request));
        }
        chain.doFilter(request, response);
        if (shouldDecorate.isShouldDecorate()) {
            // Closes the div opened above, after the component has finished writing.
            response.getWriter().append("</div>");
        }
    }

    private String getResourcePath(final ServletRequest request) {
        final SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
        return slingRequest.getResource().getPath();
    }

    private String componentPathHash(final ServletRequest request) {
        final String resourcePath = getResourcePath(request);
        // MD5 over the UTF-8 bytes of the path; HashCode.toString renders the 16-byte digest as 32
        // lowercase hex characters.
        final Hasher hasher = Hashing.md5().newHasher();
        final HashCode hashCode = hasher.putString(resourcePath, Charsets.UTF_8).hash();
        return hashCode.toString();
    }

    /**
     * An empty reason maps to the shared decorate decision; any other value becomes a skip
     * decision that carries that code into the trace log.
     */
    DecorationDecision shouldDecorate(final ServletRequest request) {
        final String dontDecorateReason = checkDontDecorateReasons(request);
        if (dontDecorateReason.isEmpty()) {
            return DecorationDecision.decorate();
        } else {
            return DecorationDecision.dontDecorate(dontDecorateReason);
        }
    }

    /**
     * Each check receives the reason so far and sets its own code only while the reason is still
     * empty, so the first failing check in this order wins. For example, a request with extension
     * json and a resource path outside the content pattern reports CODE_NOT_HTML, not
     * CODE_WRONG_PATH. Every later check still runs after one has failed.
     */
    String checkDontDecorateReasons(final ServletRequest request) {
        String dontDecorateReason = "";
        dontDecorateReason = isSlingRequest(request, dontDecorateReason);
        dontDecorateReason = hasComponentContext(request, dontDecorateReason);
        final SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
        final RequestPathInfo pathInfo = slingRequest.getRequestPathInfo();
        dontDecorateReason = hasHTMLExtension(dontDecorateReason, pathInfo);
        dontDecorateReason = hasActiveStandardsSelector(dontDecorateReason, slingRequest);
        dontDecorateReason = isMatchedContext(dontDecorateReason, pathInfo);
        dontDecorateReason = isNotRestrictedPrimaryType(dontDecorateReason, slingRequest);
        return dontDecorateReason;
    }

    /**
     * Only a resource whose jcr:primaryType is one of the three excluded types gets CODE_BAD_TYPE;
     * a resource that yields no ValueMap or lacks that property passes.
     */
    String isNotRestrictedPrimaryType(String dontDecorateReason, final SlingHttpServletRequest slingRequest) {
        final Resource resource = slingRequest.getResource();
        final ValueMap valueMap = resource.adaptTo(ValueMap.class);
        if (valueMap != null && valueMap.containsKey("jcr:primaryType")) {
            final String primaryType = (String) valueMap.get("jcr:primaryType");
            if (EXCLUDED_NODE_TYPES.contains(primaryType)) {
                if (dontDecorateReason.isEmpty()) {
                    dontDecorateReason = CODE_BAD_TYPE;
                }
            }
        }
        return dontDecorateReason;
    }

    /**
     * A null or empty resource path skips the test and passes. Otherwise matches() must match the
     * whole path, so a pattern such as /content/.* accepts /content/site/page but rejects
     * /etc/content.
     */
    String isMatchedContext(String dontDecorateReason, final RequestPathInfo pathInfo) {
        final String resourcePath = pathInfo.getResourcePath();
        if (!Strings.nullToEmpty(resourcePath).isEmpty()) {
            if (!contentPathRegex.matcher(resourcePath).matches()) {
                if (dontDecorateReason.isEmpty()) {
                    dontDecorateReason = CODE_WRONG_PATH;
                }
            }
        }
        return dontDecorateReason;
    }

    /**
     * The selector test also consults the referer header and query string, so a request without
     * the selector can still pass.
     */
    String hasActiveStandardsSelector(String dontDecorateReason, final SlingHttpServletRequest slingRequest) {
        if (!slingRequestContainsActiveStandardsSelector(slingRequest)) {
            if (dontDecorateReason.isEmpty()) {
                dontDecorateReason = CODE_NO_SELECTOR;
            }
        }
        return dontDecorateReason;
    }

    /**
     * A null extension becomes empty and fails. The comparison ignores case, so both HTML and Html
     * pass.
     */
    String hasHTMLExtension(String dontDecorateReason, final RequestPathInfo pathInfo) {
        final String extension = Strings.nullToEmpty(pathInfo.getExtension());
        if (!extension.equalsIgnoreCase("html")) {
            if (dontDecorateReason.isEmpty()) {
                dontDecorateReason = CODE_NOT_HTML;
            }
        }
        return dontDecorateReason;
    }

    /**
     * Only the presence of the WCM component context request attribute is tested; its value is
     * never read.
     */
    String hasComponentContext(final ServletRequest request, String dontDecorateReason) {
        if (request.getAttribute("com.day.cq.wcm.componentcontext") == null) {
            if (dontDecorateReason.isEmpty()) {
                dontDecorateReason = CODE_NOT_COMPONENT;
            }
        }
        return dontDecorateReason;
    }

    String isSlingRequest(final ServletRequest request, String dontDecorateReason) {
        if (!(request instanceof SlingHttpServletRequest)) {
            if (dontDecorateReason.isEmpty()) {
                dontDecorateReason = CODE_BAD_REQUEST;
            }
        }
        return dontDecorateReason;
    }

    /**
     * Check's if incoming request is interested in any of the Crownpeak DQM standards variations.
     *
     * @param request incoming request
     * @return {@code true} if the Sling request has {@code dordaren} selector in WCM request
     */
    protected boolean slingRequestContainsActiveStandardsSelector(final SlingHttpServletRequest request) {
        final RequestPathInfo pathInfo = request.getRequestPathInfo();
        final String[] selectors = pathInfo.getSelectors();
        boolean containsActiveStandardsSelector = containsActiveStandardsSelector(selectors);
        if (!containsActiveStandardsSelector) {
            // Fall back to the selectors of the referring page; a "CP=off" query turns decoration off
            final String referrer = request.getHeader("referer");
            final String queryStr = request.getQueryString();
            if (!Strings.isNullOrEmpty(referrer)) {
                // getBaseName keeps the last path segment and drops its final extension, so a
                // referer ending in /page.dordaren.html gives page.dordaren, which splits into
                // page and dordaren and so contains the prefix.
                final String selectorsString = FilenameUtils.getBaseName(referrer);
                final String[] selectors2 = selectorsString.split("\\.");
                containsActiveStandardsSelector = containsActiveStandardsSelector(selectors2);
                // The query string must equal CP=off exactly, and it is read only when a referer
                // is present; when the request's own selectors contain the prefix, it is never
                // checked.
                if (!Strings.isNullOrEmpty(queryStr) && queryStr.equals("CP=off")) {
                    containsActiveStandardsSelector = false;
                }
            }
        }
        return containsActiveStandardsSelector;
    }

    /**
     * Checks if there are any selectors representing Crownpeak DQM validation
     *
     * @param selectors selector keys for checking
     * @return {@code true} if there is a selector with Crownpeak DQM prefix
     */
    protected boolean containsActiveStandardsSelector(final String[] selectors) {
        // A null array throws NullPointerException and an empty array returns false. Matching is
        // exact and case-sensitive on whole selectors.
        Preconditions.checkNotNull(selectors);
        return Arrays.asList(selectors).contains(PREFIX);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // we don't need to inititialize anything here
    }

    @Activate
    public void activate(final ComponentContext ctx) {
        // A missing or empty value and a pattern that fails to compile both go through
        // disableAndTrow, which always throws, so compile is never reached with an empty value.
        final String regexString = contentConfigurationService.getContentPathRegex();
        if (Strings.isNullOrEmpty(regexString)) {
            disableAndTrow(ctx, "content.path.regex property was not configured for " + getClass());
        }
        try {
            contentPathRegex = Pattern.compile(regexString);
        } catch (PatternSyntaxException e) {
            final String msg = String.format("%s value (%s) is not a valid regular expression", "content.path.regex", regexString);
            disableAndTrow(ctx, msg);
        }
    }

    /**
     * Disables this component by the service.pid from its properties, then throws
     * ComponentException so that the activation fails.
     */
    private void disableAndTrow(final ComponentContext ctx, final String errorMsg) {
        final String componentPid = (String) ctx.getProperties().get("service.pid");
        ctx.disableComponent(componentPid);
        throw new ComponentException(errorMsg);
    }

    @Override
    public void destroy() {
        // no-op
    }

    protected void bindContentConfigurationService(ContentConfigurationService contentConfigurationService) {
        this.contentConfigurationService = contentConfigurationService;
    }

    /**
     * The field is cleared only when the given service is the one currently bound, so unbinding an
     * older instance after a newer one has been bound keeps the newer one.
     */
    protected void unbindContentConfigurationService(ContentConfigurationService service) {
        if (contentConfigurationService == service) {
            contentConfigurationService = null;
        }
    }

    /**
     * Immutable outcome of the checks: a decorate outcome has a null reason, and a skip outcome
     * carries the reason code of the first failed check.
     */
    protected static class DecorationDecision {
        /**
         * Both fields are final, so this one instance is returned by every call to decorate().
         */
        private static final DecorationDecision DECISION_DECORATE = new DecorationDecision(true);
        private final boolean shouldDecorate;
        private final String reason;

        DecorationDecision(final boolean shouldDecorate, final String reason) {
            this.shouldDecorate = shouldDecorate;
            this.reason = reason;
        }

        DecorationDecision(final boolean shouldDecorate) {
            this.shouldDecorate = shouldDecorate;
            this.reason = null;
        }

        public boolean isShouldDecorate() {
            return shouldDecorate;
        }

        public String getReason() {
            return reason;
        }

        public static DecorationDecision dontDecorate(final String reason) {
            return new DecorationDecision(false, reason);
        }

        public static DecorationDecision decorate() {
            return DECISION_DECORATE;
        }
    }


}
