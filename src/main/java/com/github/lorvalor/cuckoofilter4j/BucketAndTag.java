/*
 * Immutable pair holding a bucket index and a tag, both as long values.
 */
package com.github.lorvalor.cuckoofilter4j;

public final class BucketAndTag {
    public final long index;
    public final long tag;

    public BucketAndTag(long index, long tag) {
        this.index = index;
        this.tag = tag;
    }
}
