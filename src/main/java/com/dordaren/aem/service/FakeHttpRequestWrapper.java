package com.dordaren.aem.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Wrapper around a fake HTTP request.
 * The purpose of this class is to let an endpoint know
 * which session the fake request belongs to.
 */
public class FakeHttpRequestWrapper extends HttpServletRequestWrapper {
    private final HttpSession session;
    /**
     * getSession always returns the supplied session. getSession(boolean) is not overridden and
     * still goes to the wrapped request.
     */
    public FakeHttpRequestWrapper(HttpServletRequest fakeRequest, HttpSession session) {
        super(fakeRequest);
        this.session = session;
    }
    public HttpSession getSession() {
        return this.session;
    }
}
