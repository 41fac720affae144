/*
 * One @record of a document: the attributes written on its @record line, in order, and the data
 * tree of the lines under it. The id and uuid accessors are plain lookups of those attributes.
 */
package org.velvoto.icfj;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.velvoto.icfj.model.IcfObject;

/**
 * A data record: {@code @record id=... uuid=...} followed by its data.
 */
public final class IcfRecord {

    private final Map<String, String> attributes;
    private final IcfObject data;

    /**
     * Creates a record.
     *
     * @param attributes the {@code @record} attributes, in order (copied)
     * @param data       the record's data tree
     */
    public IcfRecord(Map<String, String> attributes, IcfObject data) {
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        this.data = data;
    }

    /** Returns the attributes in the order written (unmodifiable). */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /** Returns the named attribute's value, or {@code null} when absent. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** Returns the {@code id} attribute, or {@code null} when absent. */
    public String getId() {
        return attributes.get("id");
    }

    /** Returns the {@code uuid} attribute, or {@code null} when absent. */
    public String getUuid() {
        return attributes.get("uuid");
    }

    /** Returns the record's data tree. */
    public IcfObject getData() {
        return data;
    }
}
