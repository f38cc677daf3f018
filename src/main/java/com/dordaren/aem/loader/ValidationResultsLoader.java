/*
 * Loads validation results for one page on a cache miss, using the arguments captured when the
 * cache created it. It sends the url, content and websiteId to the validation service, and picks a
 * parser from the authoringUI string. It parses the service results into per-component errors with
 * the shared HTTP client and proxy flag, sorts each component's checkpoints, and wraps them in
 * ValidationErrors.
 */
package com.dordaren.aem.loader;

import com.dordaren.aem.ComponentErrors;
import com.dordaren.aem.ParsingStrategy;
import com.dordaren.aem.ValidationErrors;
import com.dordaren.aem.service.DordaRenValidationService;
import com.dordaren.aem.service.model.Checkpoint;
import com.dordaren.aem.service.model.ValidationResults;
import com.google.common.base.Enums;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Callable;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Callable responsible for loading of the validation results.
 *
 */
final class ValidationResultsLoader implements Callable<ValidationErrors> {

    private final String content;
    private final String url;
    private final String websiteId;
    private final String authoringUI;
    private final DordaRenValidationService validationService;
    private final CloseableHttpClient closeableHttpClient;
    private final boolean proxyEnabled;

    ValidationResultsLoader(final DordaRenValidationService validationService,
                            final CloseableHttpClient closeableHttpClient,
                            final boolean proxyEnabled,
                            final String url,
                            final String content,
                            final String websiteId,
                            final String authoringUI) {
        this.validationService = validationService;
        this.closeableHttpClient = closeableHttpClient;
        this.proxyEnabled = proxyEnabled;
        this.url = url;
        this.content = content;
        this.websiteId = websiteId;
        this.authoringUI = authoringUI;
    }

    @Override
    public ValidationErrors call() throws IOException {
        final ValidationResults validationResults =
                validationService.validate(url, content, websiteId);
        // Maps authoringUI onto a ParsingStrategy constant by upper-casing it; e.g. "classic"
        // becomes "CLASSIC", while null becomes an empty string that matches no constant, and any
        // unknown value also falls back to CLASSIC.
        final ParsingStrategy strategy = Enums.getIfPresent(
                ParsingStrategy.class,
                Strings.nullToEmpty(authoringUI).toUpperCase())
                .or(ParsingStrategy.CLASSIC);
        // The parser receives the client, which may be null when no proxy is enabled, together
        // with the service's API key.
        final Collection<ComponentErrors> errors = strategy.createParser(
                validationResults, closeableHttpClient, proxyEnabled, validationService.getApiKey()).parse();
        // Sorting happens in place on each component's own checkpoint list, before the collection
        // is copied into ValidationErrors.
        sort(errors);
        return new ValidationErrors(Lists.newArrayList(errors));
    }

    /**
     * Sorts the errors.
     *
     * @param errors
     */
    private void sort(final Collection<ComponentErrors> errors) {
        // Each component is sorted separately; the order of the components themselves is left as
        // the parser produced it.
        for (final ComponentErrors componentErrors : errors) {
            Collections.sort(componentErrors.getCheckpoints(), new CheckpointComparator());
        }
    }

    /**
     * Custom comparator used to sort checkpoints.
     *
     */
    private static final class CheckpointComparator implements Comparator<Checkpoint>, Serializable {
        /**
         * Compares the checkpoints by category and then by name.
         *
         */
        @Override
        public int compare(final Checkpoint c1, final Checkpoint c2) {
            // Orders by category first and uses the name only to break ties; e.g. (A, z) sorts
            // before (B, a).
            return ComparisonChain.start()
                    .compare(c1.getCategory(), c2.getCategory())
                    .compare(c1.getName(), c2.getName())
                    .result();
        }
    }


}
