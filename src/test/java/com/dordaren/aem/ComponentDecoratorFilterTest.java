/*
 * Tests, through HTTP GETs on the shared host, which includes of the sample page the component
 * filter wraps in div elements carrying data-as-id. The dordaren selector on the page turns
 * wrapping on, and so does a Referer that carries that selector. Plain HTML and the CP=off query
 * leave it off. A content path regex that does not compile makes activation fail.
 */
package com.dordaren.aem;

import static com.dordaren.aem.AemTestHost.COMPONENTS;
import static com.dordaren.aem.AemTestHost.PAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.component.ComponentException;

class ComponentDecoratorFilterTest {

    private static AemTestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = AemTestHost.shared();
    }

    /**
     * Gives the data-as-id values of all wrapper divs in document order, or an empty list when
     * nothing is wrapped.
     */
    private static List<String> wrappedIds(final String path, final String referer) throws Exception {
        return Jsoup.parse(host.get(path, referer).body()).select("div[data-as-id]").eachAttr("data-as-id");
    }

    @Test
    void dordarenSelectorWrapsEachComponentButNotThePageContent() throws Exception {
        final Document page = Jsoup.parse(host.get(PAGE + ".dordaren.html", null).body());
        // Only the four par components appear in the list, so the include of jcr:content itself is
        // never wrapped.
        assertEquals(List.of(COMPONENTS + "intro", COMPONENTS + "gallery", COMPONENTS + "more", COMPONENTS + "logo"),
                page.select("div[data-as-id]").eachAttr("data-as-id"));
        // The child combinator requires the three img elements to sit directly inside the gallery
        // wrapper, so the div encloses the component's markup rather than standing beside it.
        assertEquals(3, page.select("div[data-as-id=" + COMPONENTS + "gallery] > img").size());
    }

    @Test
    void plainHtmlWrapsNothing() throws Exception {
        assertEquals(List.of(), wrappedIds(PAGE + ".html", null));
    }

    @Test
    void refererSelectorDecoratesUnlessTheQueryIsCpOff() throws Exception {
        final String referer = "http://localhost:4502" + PAGE + ".dordaren.html";
        assertEquals(4, wrappedIds(PAGE + ".html", referer).size());
        // The same Referer would wrap all four components, so only CP=off turns decoration off
        // here.
        assertEquals(List.of(), wrappedIds(PAGE + ".html?CP=off", referer));
    }

    @Test
    void invalidContentPathRegexRefusesActivation() {
        // "/content/[" leaves a character class unclosed and cannot compile; AemTestHost.start
        // stops its DQM server before passing the exception on.
        assertThrows(ComponentException.class, () -> AemTestHost.start("content.path.regex", "/content/["));
    }
}
