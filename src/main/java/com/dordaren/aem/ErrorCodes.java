/*
 * Reason codes that the decorator filter records in its trace log when it skips decorating a
 * request, one per check.
 */
package com.dordaren.aem;

/**
 * Error codes for debugging <code>dordaren</code> decorator filter
 *
 */
public interface ErrorCodes {

    String CODE_BAD_REQUEST = "DECOR-REQ";

    String CODE_NOT_COMPONENT = "DECOR-CTX";

    String CODE_NOT_HTML = "DECOR-HTML";

    String CODE_NO_SELECTOR = "DECOR-SELECTOR";

    String CODE_WRONG_PATH = "DECOR-PATH";

    String CODE_BAD_TYPE = "DECOR-TYPE";

}
