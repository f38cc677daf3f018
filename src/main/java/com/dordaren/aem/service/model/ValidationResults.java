/*
 * Validation outcome for one asset, with its checkpoints exposed only through unmodifiable views.
 * getFailedCheckpoints wraps a live Guava filter that keeps checkpoints marked failed, so it
 * follows the underlying collection instead of copying it. Both views need checkpoints to be
 * non-null.
 */
package com.dordaren.aem.service.model;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class ValidationResults {
    private String assetId;
    private Date created;
    private String siteName;
    private int totalCheckpoints;
    private int totalErrors;
    private Collection<Checkpoint> checkpoints;

    public Collection<Checkpoint> getFailedCheckpoints() {
        Collection<Checkpoint> failedCheckpoints = Collections2.filter(checkpoints, new Predicate<Checkpoint>() {
            public boolean apply(Checkpoint checkpoint) {
                return checkpoint.isFailed();
            }
        });
        return Collections.unmodifiableCollection(failedCheckpoints);
    }

    public Collection<Checkpoint> getCheckpoints() {
        return Collections.unmodifiableCollection(checkpoints);
    }

    public Date getCreated() { return new Date(created.getTime()); }
}
