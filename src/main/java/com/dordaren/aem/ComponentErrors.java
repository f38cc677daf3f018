package com.dordaren.aem;

import com.dordaren.aem.service.model.Checkpoint;

import java.util.List;

/**
 * Encapsulates component issues gathered from Crownpeak DQM API results
 * <p/>
 */
public class ComponentErrors {

    /**
     * Null for Classic UI page-level checkpoints and for the single Touch UI group.
     */
    private final String componentId;

    private final List<Checkpoint> checkpoints;

    public ComponentErrors(final String componentId, final List<Checkpoint> checkpoints) {
        this.componentId = componentId;
        // The list is held as passed, so later changes by the caller show through getCheckpoints.
        this.checkpoints = checkpoints;
    }

    /**
     * @return associated component id
     */
    public String getComponentId() {
        return componentId;
    }


    /**
     * @return failed checkpoints
     */
    public List<Checkpoint> getCheckpoints() {
        return checkpoints;
    }

    @Override
    public String toString() {
        return "ComponentErrors(" + "componentId=" + getComponentId() + ", checkpoints=" + getCheckpoints() + ")";
    }

}
