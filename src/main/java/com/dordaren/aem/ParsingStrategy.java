package com.dordaren.aem;

import com.dordaren.aem.service.model.ValidationResults;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * This Strategy pattern determines the behaviour of the {@link com.dordaren.aem.ErrorParser}, depending on the UI
 * <p/>
 */
public enum ParsingStrategy {

    /**
     * Create parses for ClassicUI
     */
    CLASSIC {
        /** {@inheritDoc} */
        @Override
        public ClassicUIErrorParser createParser(final ValidationResults validationResults, final CloseableHttpClient closeableHttpClient, final boolean proxyEnabled,
                                       final String apiKey) {
            // Each call builds a new parser, because parsers collect results into their own fields
            // and would repeat entries if parse ran twice. Classic UI yields one ComponentErrors
            // per component id, plus a null-id group for page-level checkpoints.
            return new ClassicUIErrorParser(validationResults, closeableHttpClient, proxyEnabled, apiKey);
        }
    },

    /**
     * Create parses for TouchUI
     */
    TOUCHUI {
        /** {@inheritDoc} */
        @Override
        public ErrorParser<ComponentErrors> createParser(final ValidationResults validationResults, final CloseableHttpClient closeableHttpClient, final boolean proxyEnabled,
                                                     final String apiKey) {
            // Touch UI yields a single null-id ComponentErrors, with components attached to each
            // checkpoint.
            return new TouchUIErrorParser(validationResults, closeableHttpClient, proxyEnabled, apiKey);
        }
    };

    /**
     * Creates a {@link Parser} for the given UI
     *
     * @param validationResults   response to parse
     * @param closeableHttpClient client to check markup if in proxy mode
     * @param proxyEnabled        {@code true} if working in a proxy mode
     * @param apiKey              Crownpeak DQM API key
     * @return parser for either ClassicUI or TouchUI
     */
    public abstract Parser<ComponentErrors> createParser(final ValidationResults validationResults, final CloseableHttpClient closeableHttpClient, final boolean proxyEnabled,
                                         final String apiKey);

}
