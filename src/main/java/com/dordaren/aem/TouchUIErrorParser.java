package com.dordaren.aem;

import com.dordaren.aem.service.model.Checkpoint;
import com.dordaren.aem.service.model.ComponentInfo;
import com.dordaren.aem.service.model.ValidationResults;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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
class TouchUIErrorParser extends ErrorParser<ComponentErrors> {


    private static final Logger log = LoggerFactory.getLogger(TouchUIErrorParser.class);


    private final ValidationResults validationResults;

    /**
     * Checkpoints stored by id, related to the given response
     */
    private final Map<String, Checkpoint> checkpoints = Maps.newLinkedHashMap();

    /**
     * @param validationResults   response to parse
     * @param closeableHttpClient client to check markup if in proxy mode
     * @param proxyEnabled        {@code true} if working in a proxy mode
     * @param apiKey              Crownpeak DQM API key
     */
    TouchUIErrorParser(final ValidationResults validationResults, final CloseableHttpClient closeableHttpClient, final boolean proxyEnabled, final String apiKey) {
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
        // Always returns exactly one ComponentErrors with a null id, even when its checkpoint list
        // is empty.
        return Lists.newArrayList(new ComponentErrors(null, Lists.newArrayList(checkpoints.values())));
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
            // General checkpoints are stored without a highlight fetch; a later one with the same
            // id replaces the earlier one.
            if (checkpoint.isGeneral()) {
                checkpoints.put(checkpoint.getId(), checkpoint);
            } else {
                markInvalidComponents(checkpoint);
            }
        }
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
            // Components are added to the checkpoint object itself. A checkpoint with no
            // highlighted components, or whose fetch failed, is never stored. For a repeated id,
            // the first stored checkpoint stays.
            checkpoint.addComponent(ComponentInfo.from(entry.getKey(), entry.getValue()));
            if (!this.checkpoints.containsKey(checkpoint.getId())) {
                this.checkpoints.put(checkpoint.getId(), checkpoint);
            }
        }
    }

}
