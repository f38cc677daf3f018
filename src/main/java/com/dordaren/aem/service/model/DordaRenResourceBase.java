/*
 * Common base holding a resource id and its created and modified dates. Subclass copy constructors
 * call parseCommonFields to copy these from another instance, and the date getters return fresh
 * copies that need the dates to be set.
 */
package com.dordaren.aem.service.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import lombok.Getter;
import lombok.ToString;

@SuppressFBWarnings(value = "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "The fields are written reflectively by Gson")
@Getter
@ToString(onlyExplicitlyIncluded = true)
public abstract class DordaRenResourceBase {
    @ToString.Include
    protected String id;

    // will be populated via reflection using Gson
    protected Date created;
    protected Date modified;

    protected void parseCommonFields(DordaRenResourceBase e) {
        id = e.getId();
        created = e.created;
        modified = e.modified;
    }

    public Date getCreated() { return new Date(created.getTime()); }

    public Date getModified() { return new Date(modified.getTime()); }
}
