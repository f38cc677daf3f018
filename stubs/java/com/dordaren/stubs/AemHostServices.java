/*
 * Stand-ins for the AEM host services that the bundle calls, for the AEM stand-in (AemStandIn) only:
 * run modes, the HTTP proxy configuration, the request/response factory, an in-memory content tree and
 * a page renderer that runs the component filter around each include as Sling does. They are not AEM.
 */
package com.dordaren.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import org.apache.http.osgi.services.ProxyConfiguration;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.apache.sling.settings.SlingSettingsService;
import org.apache.sling.testing.resourceresolver.MockResourceResolverFactory;

final class AemHostServices {

    private AemHostServices() {
    }

    static SlingSettingsService slingSettings(final List<String> runModes) {
        return new SlingSettingsService() {
            @Override
            public Set<String> getRunModes() {
                return new HashSet<>(runModes);
            }

            @Override
            public String getAbsolutePathWithinSlingHome(final String relativePath) {
                // Every method here except getRunModes throws, unlike Sling's settings service,
                // which answers all of them.
                throw new UnsupportedOperationException();
            }

            @Override
            public String getSlingId() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getSlingHomePath() {
                throw new UnsupportedOperationException();
            }

            @Override
            public URL getSlingHome() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getSlingName() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getSlingDescription() {
                throw new UnsupportedOperationException();
            }
        };
    }

    static ProxyConfiguration proxyConfiguration(final boolean enabled) {
        return new ProxyConfiguration() {
            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public String getHostname() {
                // Only isEnabled is answered; host, port, credentials and exceptions throw, where
                // the OSGi HTTP client's ProxyConfiguration returns its configured values.
                throw new UnsupportedOperationException();
            }

            @Override
            public int getPort() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getUsername() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getPassword() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String[] getProxyExceptions() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** Requests for a path on the given content, and responses that write into a stream. */
    static RequestResponseFactory requestResponseFactory(final ResourceResolver resolver) {
        return new RequestResponseFactory() {
            @Override
            public HttpServletRequest createRequest(final String method, final String uri) {
                final MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver);
                request.setMethod(method);
                setPathInfo((MockRequestPathInfo) request.getRequestPathInfo(), uri);
                return request;
            }

            @Override
            public HttpServletRequest createRequest(final String method, final String uri, final Map<String, Object> params) {
                throw new UnsupportedOperationException();
            }

            @Override
            public HttpServletResponse createResponse(final OutputStream out) {
                return new HttpServletResponseWrapper(new MockSlingHttpServletResponse()) {
                    @Override
                    public ServletOutputStream getOutputStream() {
                        return new ServletOutputStream() {
                            @Override
                            public void write(final int b) throws IOException {
                                out.write(b);
                            }

                            @Override
                            public boolean isReady() {
                                return true;
                            }

                            @Override
                            public void setWriteListener(final WriteListener writeListener) {
                                throw new UnsupportedOperationException();
                            }
                        };
                    }

                    @Override
                    public PrintWriter getWriter() {
                        // getWriter throws, so anything writing to this response must use
                        // getOutputStream; a servlet response normally allows either one.
                        throw new UnsupportedOperationException();
                    }
                };
            }

            @Override
            public String getMD5(final HttpServletResponse response) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** Splits a path such as /content/site/page.a.b.html into resource path, selectors and extension. */
    static void setPathInfo(final MockRequestPathInfo pathInfo, final String path) {
        final int dot = path.indexOf('.', path.lastIndexOf('/') + 1);
        pathInfo.setResourcePath(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) {
            final String rest = path.substring(dot + 1);
            final int lastDot = rest.lastIndexOf('.');
            pathInfo.setSelectorString(lastDot < 0 ? null : rest.substring(0, lastDot));
            pathInfo.setExtension(rest.substring(lastDot + 1));
        }
    }

    /** An in-memory content tree: JSON objects become resources, other JSON values their properties. */
    static ResourceResolver loadContent(final String file) throws IOException {
        try {
            final ResourceResolver resolver = new MockResourceResolverFactory().getResourceResolver(null);
            final JsonObject root = JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject();
            addChildren(resolver, resolver.getResource("/"), root);
            resolver.commit();
            return resolver;
        } catch (LoginException e) {
            throw new IOException(e);
        }
    }

    private static void addChildren(final ResourceResolver resolver, final Resource parent, final JsonObject json) throws IOException {
        for (final Map.Entry<String, JsonElement> child : json.entrySet()) {
            if (child.getValue().isJsonObject()) {
                final JsonObject childJson = child.getValue().getAsJsonObject();
                final Map<String, Object> properties = new LinkedHashMap<>();
                childJson.entrySet().stream().filter(property -> !property.getValue().isJsonObject())
                        .forEach(property -> properties.put(property.getKey(), property.getValue().getAsString()));
                addChildren(resolver, resolver.create(parent, child.getKey(), properties), childJson);
            }
        }
    }

    /**
     * Renders a cq:Page: a title from jcr:title where there is one, then each component of the
     * paragraph system "par". Like Sling, it runs the component filter around the include of
     * jcr:content and of each component, with the page request's selectors, extension, Referer and
     * query string.
     */
    static final class PageRenderer implements SlingRequestProcessor {

        private static final String COMPONENT_CONTEXT = "com.day.cq.wcm.componentcontext";

        Filter componentFilter;

        /**
         * Unlike Sling's request processor, which resolves scripts and runs the configured filter
         * chain, this renders only a cq:Page. Its output is the jcr:title and the markup property
         * of each par child, and only componentFilter runs around the includes.
         */
        @Override
        public void processRequest(final HttpServletRequest request, final HttpServletResponse response,
                                   final ResourceResolver resolver) throws ServletException, IOException {
            final MockRequestPathInfo pathInfo = new MockRequestPathInfo();
            setPathInfo(pathInfo, request.getPathInfo());
            final Resource page = resolver.getResource(pathInfo.getResourcePath());
            if (page == null || !"cq:Page".equals(page.getValueMap().get("jcr:primaryType"))
                    || page.getChild("jcr:content") == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No page at " + request.getPathInfo());
                return;
            }
            final Resource content = page.getChild("jcr:content");
            final MockSlingHttpServletResponse out = new MockSlingHttpServletResponse();
            final String title = content.getValueMap().get("jcr:title", String.class);
            out.getWriter().write("<html><head>" + (title == null ? "" : "<title>" + title + "</title>") + "</head><body>");
            include(request, out, pathInfo, content, () -> {
                final Resource par = content.getChild("par");
                for (final Resource component : par == null ? List.<Resource>of() : par.getChildren()) {
                    include(request, out, pathInfo, component,
                            () -> out.getWriter().write(component.getValueMap().get("markup", "")));
                }
            });
            out.getWriter().write("</body></html>");
            response.setContentType("text/html;charset=UTF-8");
            response.getOutputStream().write(out.getOutputAsString().getBytes(StandardCharsets.UTF_8));
        }

        private interface Render {
            void run() throws IOException, ServletException;
        }

        private void include(final HttpServletRequest pageRequest, final MockSlingHttpServletResponse out,
                             final MockRequestPathInfo pagePathInfo, final Resource resource, final Render render)
                throws IOException, ServletException {
            final MockSlingHttpServletRequest include = new MockSlingHttpServletRequest(resource.getResourceResolver());
            include.setResource(resource);
            final MockRequestPathInfo pathInfo = (MockRequestPathInfo) include.getRequestPathInfo();
            pathInfo.setResourcePath(resource.getPath());
            pathInfo.setSelectorString(pagePathInfo.getSelectorString());
            pathInfo.setExtension(pagePathInfo.getExtension());
            include.setAttribute(COMPONENT_CONTEXT, resource.getResourceType());
            if (pageRequest.getQueryString() != null) {
                include.setQueryString(pageRequest.getQueryString());
            }
            if (pageRequest.getHeader("Referer") != null) {
                include.addHeader("Referer", pageRequest.getHeader("Referer"));
            }
            // The include shares the page's single response out instead of getting a separate
            // include response, and the chain's end only runs the render step.
            componentFilter.doFilter(include, out, (request, response) -> render.run());
        }
    }
}
