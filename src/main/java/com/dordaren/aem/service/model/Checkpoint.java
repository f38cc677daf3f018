/*
 * Holds one validation checkpoint with its failed flag, highlight links and the components it was
 * found in. The copy constructor carries over the common and own fields but not components, which
 * start out empty and are filled one at a time through addComponent. A checkpoint without a page
 * highlight URL counts as general.
 */
package com.dordaren.aem.service.model;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
public class Checkpoint extends DordaRenResourceBase {
    @ToString
    private static class CanHighlight {
        private boolean page;
        private boolean source;
    }

    private boolean failed;
    private CanHighlight canHighlight;
    @ToString.Include
    private String name;
    private boolean priority;
    private String reference;
    private int number;
    private int categoryNumber;
    private String category;
    private String description;
    /**
     * Starts at 1, so a checkpoint counts as one instance until setInstances changes it.
     */
    private int instances = 1;
    private String sourceHighlightUrl;
    private String pageHighlightUrl;
    private List<ComponentInfo> components;

    /**
     * Both need canHighlight to be set; with a null canHighlight either call throws.
     */
    public boolean canHighlightSource() { return canHighlight.source; };
    public boolean canHighlightPage() { return canHighlight.page; };

    public boolean isGeneral() { return Strings.isNullOrEmpty(getPageHighlightUrl()); };

    public Checkpoint(Checkpoint checkpoint) {
        parseCommonFields(checkpoint);
        failed = checkpoint.failed;
        // The CanHighlight object is shared with the source, not copied.
        canHighlight = checkpoint.canHighlight;
        name = checkpoint.name;
        priority = checkpoint.priority;
        reference = checkpoint.reference;
        number = checkpoint.number;
        categoryNumber = checkpoint.categoryNumber;
        category = checkpoint.category;
        description = checkpoint.description;
        instances = checkpoint.instances;
        sourceHighlightUrl = checkpoint.sourceHighlightUrl;
        pageHighlightUrl = checkpoint.pageHighlightUrl;
    }

    public void addComponent(ComponentInfo componentInfo) {
        // The list is created on the first add, so getComponents returns null until then.
        if(components == null) components = Lists.newArrayList();
        components.add(componentInfo);
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public void setSourceHighlightUrl(String sourceHighlightUrl) {
        this.sourceHighlightUrl = sourceHighlightUrl;
    }

    public void setPageHighlightUrl(String pageHighlightUrl) {
        this.pageHighlightUrl = pageHighlightUrl;
    }
}
