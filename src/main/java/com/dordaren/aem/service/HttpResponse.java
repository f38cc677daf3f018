/*
 * Immutable HTTP status code, status text and body; Lombok supplies getters, toString and a
 * null-checking constructor.
 */
package com.dordaren.aem.service;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class HttpResponse {
    private final int statusCode;

    private @NonNull final String statusText;
    private @NonNull final String responseBody;
}
