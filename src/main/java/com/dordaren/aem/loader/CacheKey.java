package com.dordaren.aem.loader;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * Class used for cache lookup.
 *
 */
@Data
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
class CacheKey {

    /**
     * The MD5 hash of the key content.
     */
    private final String md5;

    /**
     * The website id.
     */
    private final String websiteId;

    /**
     * Creates a new cache key.
     *
     * @param content
     * @param websiteId
     * @return
     */
    static CacheKey valueOf(final String content, final String websiteId) {
        // Keys on the content hash alone. Entries stored by get use the url + content hash, so
        // this matches one of them only when that url was empty.
        return new CacheKey(md5(content), websiteId);
    }

    /**
     * Creates a cache key from the hash of the url and content concatenated together.
     *
     * @param url
     * @param content
     * @param websiteId
     * @return
     */
    static CacheKey valueOf(final String url,
                            final String content,
                            final String websiteId) {
        // No separator is added, so the url and content are hashed as one string. A null url or
        // content becomes the text "null" here.
        final String toMd5 = url + content;
        return new CacheKey(md5(toMd5), websiteId);
    }

    /**
     * Returns lowercase hex: 32 characters for the 16-byte MD5.
     */
    private static String md5(final String content) {
        final Hasher hasher = Hashing.md5().newHasher();
        final HashCode hashCode = hasher.putString(content, Charsets.UTF_8).hash();
        return hashCode.toString();
    }
}
