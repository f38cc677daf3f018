/*
 * Read-only pair of a component id and its instance count, built only through the from factory.
 */
package com.dordaren.aem.service.model;

import lombok.Getter;

@Getter
public class ComponentInfo {
    private String id;
    private int instanceCount;

    public static ComponentInfo from(String id, int instanceCount) {
        return new ComponentInfo(id, instanceCount);
    }

    private ComponentInfo(String id, int instanceCount) {
        this.id = id;
        this.instanceCount = instanceCount;
    }
}
