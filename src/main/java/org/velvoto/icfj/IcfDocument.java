/*
 * A whole ICF document as the parser builds it and the writer and index generator read it: the
 * header's metadata, the schema set, the shared masters and the records in document order. It also
 * resolves a record's references to its own primary objects, the in-record counterpart of
 * IcfMasters.resolveReference.
 */
package org.velvoto.icfj;

import java.util.Collections;
import java.util.List;

import org.velvoto.icfj.model.IcfMasters;
import org.velvoto.icfj.model.IcfMetadata;
import org.velvoto.icfj.model.IcfNode;
import org.velvoto.icfj.model.IcfObject;
import org.velvoto.icfj.model.IcfSchema;
import org.velvoto.icfj.model.IcfSchemas;

/**
 * A parsed or built ICF document.
 */
public final class IcfDocument {

    private final IcfMetadata metadata;
    private final IcfSchemas schemas;
    private final IcfMasters masters;
    private final List<IcfRecord> records;

    /**
     * Creates a document.
     *
     * @param metadata the header directives and {@code @metadata} entries
     * @param schemas  the schema set
     * @param masters  the shared master rows
     * @param records  the records, in document order
     */
    public IcfDocument(IcfMetadata metadata, IcfSchemas schemas, IcfMasters masters, List<IcfRecord> records) {
        this.metadata = metadata;
        this.schemas = schemas;
        this.masters = masters;
        this.records = Collections.unmodifiableList(records);
    }

    /**
     * Creates a document with a single schema, held as the anonymous schema.
     *
     * @param metadata the header directives and {@code @metadata} entries
     * @param schema   the one schema
     * @param masters  the shared master rows
     * @param records  the records, in document order
     */
    public IcfDocument(IcfMetadata metadata, IcfSchema schema, IcfMasters masters, List<IcfRecord> records) {
        this(metadata, new IcfSchemas(), masters, records);
        this.schemas.add(IcfSchemas.DEFAULT_ID, schema);
    }

    /** Returns the header directives and {@code @metadata} entries. */
    public IcfMetadata getMetadata() {
        return metadata;
    }

    /** Returns the schema set. */
    public IcfSchemas getSchemas() {
        return schemas;
    }

    /** Returns the shared master rows. */
    public IcfMasters getMasters() {
        return masters;
    }

    /** Returns the records in document order (unmodifiable). */
    public List<IcfRecord> getRecords() {
        return records;
    }

    /**
     * Resolves a {@code type:KEY} reference against a record's own primary objects: the node
     * named {@code type} (searched depth-first through objects) must be one of the record's
     * {@code primary} names, and the row returned is the first whose first field's text is
     * {@code KEY}.
     *
     * @param recordData the record's data tree
     * @param primary    the names listed in the record's {@code primary} attribute
     * @param reference  the reference to resolve
     * @return the matching row: an element of a collection, or the object itself for a singleton;
     *         {@code null} when there is none
     */
    public static IcfObject resolvePrimaryReference(IcfObject recordData, List<String> primary, String reference) {
        if (reference == null) {
            return null;
        }
        int colon = reference.indexOf(':');
        // As in IcfMasters.resolveReference: a missing colon, an empty type or an empty key
        // resolves to nothing, and only the first colon splits.
        if (colon <= 0 || colon == reference.length() - 1) {
            return null;
        }
        String type = reference.substring(0, colon);
        String key = reference.substring(colon + 1);
        if (!primary.contains(type)) {
            return null;
        }
        IcfNode node = findNamedNode(recordData, type);
        if (node == null) {
            return null;
        }
        if (node.isObject()) {
            return hasKey(node, key) ? (IcfObject) node : null;
        }
        for (IcfNode row : node.elements()) {
            if (row.isObject() && hasKey(row, key)) {
                return (IcfObject) row;
            }
        }
        return null;
    }

    /** Whether an object's first field holds {@code key} as its text. */
    private static boolean hasKey(IcfNode row, String key) {
        List<String> names = row.fieldNames();
        return !names.isEmpty() && key.equals(row.path(names.get(0)).asText());
    }

    /** Finds the first node with this name in a record, depth-first through objects only. */
    private static IcfNode findNamedNode(IcfObject data, String name) {
        IcfNode direct = data.get(name);
        if (direct != null) {
            return direct;
        }
        for (IcfNode child : data.fields().values()) {
            if (child.isObject()) {
                IcfNode found = findNamedNode((IcfObject) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
