package com.dordaren.aem.service;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.httpclient.HttpException;

/**
 * This exception signals that an unexpected error has occurred within the Crownpeak DQM Service.
 * 
 *
 */
@Getter
@ToString
public class AEMHttpException extends HttpException {

	private static final long serialVersionUID = 1L;

	/** The HTTP status code. */
    private final int statusCode;

    /** The HTTP status text. */
    private final String statusText;

    /** The HTTP reason. */
    private final String message;

    /**
     * No message goes to the superclass. The Lombok getter for the message field overrides
     * Throwable.getMessage, so callers still receive it.
     */
    public AEMHttpException(final int statusCode, final String statusText, final String message) {
    	this.statusCode = statusCode;
    	this.statusText = statusText;
    	this.message = message;
    }
}
