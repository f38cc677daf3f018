package com.dordaren.aem;

import com.dordaren.aem.service.model.Checkpoint;
import com.dordaren.aem.service.model.ValidationResults;
import com.google.common.base.Strings;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts errors from the response
 * <p/>
 */
class ClassicUIErrorParser extends ErrorParser<ComponentErrors> {


    private static final Logger log = LoggerFactory.getLogger(ClassicUIErrorParser.class);


    /**
     * Keys are component ids, with a null key for page-level checkpoints. LinkedListMultimap
     * accepts null keys and keeps insertion order, so groups and their checkpoints come out in the
     * order they were found.
     */
    private final Multimap<String, Checkpoint> componentErrorsMultimap = LinkedListMultimap.create();

    private final ValidationResults validationResults;

    /**
     * @param validationResults   response to parse
     * @param closeableHttpClient client to check markup if in proxy mode
     * @param proxyEnabled        {@code true} if working in a proxy mode
     * @param apiKey              Crownpeak DQM API key
     */
    ClassicUIErrorParser(final ValidationResults validationResults, final CloseableHttpClient closeableHttpClient, final boolean proxyEnabled, final String apiKey) {
        super();
        this.validationResults = validationResults;
        this.closeableHttpClient = closeableHttpClient;
        this.proxyEnabled = proxyEnabled;
        this.apiKey = apiKey;
    }


    /**
     * Parses the given response
     *
     * @return parsed errors
     * @throws IOException in case of a problem or the connection was aborted
     */
    @Override
    public Collection<ComponentErrors> parse() throws IOException {
        findErrors();
        // Maps.transformEntries gives a lazy view that builds new ComponentErrors on each iteration,
        // so its values are copied once, and the caller's in-place sort lands in what it answers.
        final Map<String, ComponentErrors> errorsMap = Maps.transformEntries(componentErrorsMultimap.asMap(), new ResultTransformer());
        return Lists.newArrayList(errorsMap.values());
    }

    /**
     * Iterate over failed checkpoints and extract errors
     *
     * @throws IOException in case a problem or the connection was aborted
     */
    private void findErrors() throws IOException {
        final Collection<Checkpoint> failedCheckpoints = validationResults.getFailedCheckpoints();

        if (log.isDebugEnabled()) {
            log.debug("{} failed out of {} total checkpoints detected", failedCheckpoints.size(), validationResults.getCheckpoints().size());
        }

        for (final Checkpoint checkpoint : failedCheckpoints) {
            if (hasContext(checkpoint)) {
                // If the highlight fetch fails or no highlighted node sits inside a wrapped
                // component, the map is empty and this checkpoint is recorded nowhere.
                markInvalidComponents(checkpoint);
            } else {
                // Checkpoints with no highlight URL all collect under the null key as one
                // page-level group.
                markInvalidComponent(null, checkpoint);
            }
        }
    }

    /**
     * Check if we have a page highlight URL
     *
     * @param checkpoint to check page highlight URL
     * @return {@code true} if we could associate component with it
     */
    private boolean hasContext(final Checkpoint checkpoint) {
        // A null or empty highlight URL both count as page level.
        final boolean hasContext = !Strings.isNullOrEmpty(checkpoint.getPageHighlightUrl());

        if (log.isDebugEnabled()) {
            if (!hasContext) {
                log.debug("{} has no associated component detected, assuming page level error", checkpoint);
            }
        }


        return hasContext;
    }

    /**
     * Marks the given component and checkpoint pair as invalid
     *
     * @param componentId to mark
     * @param checkpoint  for the given component
     */
    private void markInvalidComponent(final String componentId, final Checkpoint checkpoint) {
        if (log.isDebugEnabled()) {
            log.debug("Marking component [{}] as invalid due to {}", componentId, checkpoint);
        }
        componentErrorsMultimap.put(componentId, checkpoint);
    }

    /**
     * Find all components responsible for this checkpoint
     *
     * @param checkpoint to find components for
     * @throws IOException in case of a problem or the connection was aborted
     */
    private void markInvalidComponents(final Checkpoint checkpoint) throws IOException {
        final Map<String, Integer> componentIdInstanceMap = getComponentsInstanceMap(checkpoint);
        for (final Map.Entry<String, Integer> entry : componentIdInstanceMap.entrySet()) {
            final String componentId = entry.getKey();
            final Integer instances = entry.getValue();
            // The count is set on the shared checkpoint before the per-component Checkpoint is
            // built from it, so these two lines must stay in this order. After the loop, the
            // original holds the last component's count.
            checkpoint.setInstances(instances);
            final Checkpoint storedCheckpoint = new Checkpoint(checkpoint);
            markInvalidComponent(componentId, storedCheckpoint);
        }
    }


    /**
     * Transforms the multimap content into list of {@link ComponentErrors} objects
     */
    private static final class ResultTransformer implements Maps.EntryTransformer<String, Collection<Checkpoint>, ComponentErrors> {

        @Override
        public ComponentErrors transformEntry(final String componentId, final Collection<Checkpoint> checkpoints) {
            // Copies the grouped checkpoints into a new list, keeping their insertion order.
            return checkpoints != null ? new ComponentErrors(componentId, Lists.newArrayList(checkpoints)) : null;
        }

    }

}
