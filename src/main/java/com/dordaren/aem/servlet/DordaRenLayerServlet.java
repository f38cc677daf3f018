/*
 * Answers GET requests on a fixed path with a two-field JSON object: whether the layer is
 * available for the path in the "path" parameter, and the border color for invalid components.
 * Both values come from the injected configuration service. The path regex is read and compiled on
 * every request rather than cached. The OSGi component runtime sets and clears the service field
 * through the bind and unbind methods.
 */
package com.dordaren.aem.servlet;

import com.dordaren.aem.service.ContentConfigurationService;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = "/services/dordaren/layer", methods = HttpConstants.METHOD_GET)
public class DordaRenLayerServlet extends SlingSafeMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(DordaRenLayerServlet.class);

    private static final String LAYER_AVAILABLE_KEY = "layerAvailable";
    private static final String BORDER_COLOR_KEY = "borderColor";

    private static final long serialVersionUID = 4920361207162070015L;

    @Reference
    private transient ContentConfigurationService contentConfigurationService;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        // The content type is set before getWriter() so that the writer uses the UTF-8 charset it
        // names.
        response.setContentType(MediaType.JSON_UTF_8.toString());
        response.getWriter().write(new Gson().toJson(createPageData(request)));
    }

    private Map<String, ? extends Serializable> createPageData(SlingHttpServletRequest request) {
        final boolean layerAvailable = getLayerAvailability(request);
        final String borderColor = contentConfigurationService.getInvalidComponentBorderColor();
        // Gson writes the keys in insertion order, e.g.
        // {"layerAvailable":true,"borderColor":"red"}. ImmutableMap.of rejects null values, so a
        // null border color would throw here.
        return ImmutableMap.of(LAYER_AVAILABLE_KEY, layerAvailable, BORDER_COLOR_KEY, borderColor);
    }

    private boolean getLayerAvailability(SlingHttpServletRequest request) {
        final String resourcePath  = request.getParameter("path");
        final String configuredRegex = contentConfigurationService.getContentPathRegex();
        try {
            final Pattern contentPathRegex = Pattern.compile(configuredRegex);
            // matches() requires the whole path to fit the pattern. For example, "/content/.*"
            // accepts "/content/site/page" but not "/etc/content/x".
            // A request without a path has no layer.
            return resourcePath != null && contentPathRegex.matcher(resourcePath).matches();
        } catch (PatternSyntaxException e) {
            // An unparsable configured regex does not fail the request. It is logged on each call
            // and the layer is reported as unavailable.
            log.error("Configured value {} is not a valid regex expression", configuredRegex);
            return false;
        }
    }

    @SuppressWarnings("unused")
    protected void bindContentConfigurationService(ContentConfigurationService contentConfigurationService) {
        this.contentConfigurationService = contentConfigurationService;
    }

    @SuppressWarnings("unused")
    protected void unbindContentConfigurationService(ContentConfigurationService service) {
        // The field is cleared only when the departing service is the one held, so a service bound
        // more recently is not dropped.
        if (contentConfigurationService == service) {
            this.contentConfigurationService = null;
        }
    }
}
