/*
 * Asset record adding website id, content type and expiry to the common fields; getExpires returns
 * a fresh copy and needs expires to be set.
 */
package com.dordaren.aem.service.model;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@NoArgsConstructor
@ToString(callSuper = true)
public class Asset extends DordaRenResourceBase {
    private String websiteId;
    private String contentType;
    private Date expires;

    public Date getExpires() {
        return new Date(expires.getTime());
    }
}
