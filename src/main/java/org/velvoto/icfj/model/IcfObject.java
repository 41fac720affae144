/*
 * Holds named child nodes in insertion order, plus an optional, lazily created map of per-row
 * annotations, each a list of text entries. Field setters funnel through set, which replaces Java
 * null with IcfNull, and the typed put overloads store numbers and booleans as text. The overrides
 * annotation is the only one interpreted here: getOverrides parses its key=value entries afresh on
 * each call. Annotations take part in equals, hashCode and deepCopy but are not written by
 * writeJson, so JSON output shows fields only.
 */
package org.velvoto.icfj.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object value: an ordered map from field name to a value, with optional per-row annotations.
 */
public final class IcfObject extends IcfNode {

    /** The reserved annotation holding a row's per-cell value overrides. */
    public static final String ANNOTATION_OVERRIDES = "overrides";

    /**
     * LinkedHashMap keeps fieldNames, fields and JSON output in insertion order; replacing a
     * field's value keeps its original position.
     */
    private final Map<String, IcfNode> children = new LinkedHashMap<>();

    // Per-row annotations: annotation name -> its entries, all bound to this row.
    // Kept separate from children so annotations never collide with real fields. Created lazily —
    // null until the first annotation.
    private Map<String, List<String>> rowAnnotations;

    @Override
    public Type getType() {
        return Type.OBJECT;
    }

    @Override
    public boolean isObject() {
        return true;
    }

    @Override
    public int size() {
        return children.size();
    }

    @Override
    public boolean has(String field) {
        return children.containsKey(field);
    }

    @Override
    public IcfNode get(String field) {
        // Values stored through set are never null, so a null result here means the field is
        // absent.
        return children.get(field);
    }

    @Override
    public IcfNode path(String field) {
        IcfNode node = children.get(field);
        // Returns the missing sentinel instead of null so chained lookups can continue.
        return node == null ? IcfMissing.INSTANCE : node;
    }

    @Override
    public List<String> fieldNames() {
        // A fresh list on each call, so callers may modify it freely. IcfMasters.find relies on
        // its first element being the first field inserted.
        return new ArrayList<>(children.keySet());
    }

    @Override
    public Map<String, IcfNode> fields() {
        return Collections.unmodifiableMap(children);
    }

    /** Sets a field (a {@code null} value becomes {@link IcfNull#INSTANCE}); chainable. */
    public IcfObject set(String name, IcfNode value) {
        // Setting an existing name replaces its value but leaves the field at its original place
        // in the order.
        children.put(name, value == null ? IcfNull.INSTANCE : value);
        return this;
    }

    /** Alias of {@link #set(String, IcfNode)} for builder-style construction. */
    public IcfObject put(String name, IcfNode value) {
        return set(name, value);
    }

    /** Sets a text field; chainable. */
    public IcfObject put(String name, String value) {
        return set(name, IcfNode.of(value));
    }

    /** Sets a numeric field; chainable. */
    public IcfObject put(String name, long value) {
        // Example: put("n", 7) stores the text "7", and put("x", 0.1) stores "0.1".
        return set(name, IcfNode.text(Long.toString(value)));
    }

    /** Sets a numeric field; chainable. */
    public IcfObject put(String name, double value) {
        return set(name, IcfNode.text(Double.toString(value)));
    }

    /** Sets a boolean field; chainable. */
    public IcfObject put(String name, boolean value) {
        return set(name, IcfNode.text(Boolean.toString(value)));
    }

    /** Sets a {@code null} field; chainable. */
    public IcfObject putNull(String name) {
        return set(name, IcfNull.INSTANCE);
    }

    /** Creates, attaches and returns a new nested object field. */
    public IcfObject putObject(String name) {
        // Attached through set, so the returned child is the same node held inside this object.
        IcfObject child = new IcfObject();
        set(name, child);
        return child;
    }

    /** Creates, attaches and returns a new nested array field. */
    public IcfArray putArray(String name) {
        IcfArray child = new IcfArray();
        set(name, child);
        return child;
    }

    /** Removes a field, returning the removed node (or {@code null} if absent). */
    public IcfNode remove(String name) {
        // Removal drops the field from the order; setting it again places it at the end.
        return children.remove(name);
    }

    /* ====================== per-row annotations ====================== */

    /** Returns {@code true} if this row has any per-row annotation. */
    public boolean hasRowAnnotations() {
        // True once any annotation has been declared, even if its entry list is still empty.
        return rowAnnotations != null && !rowAnnotations.isEmpty();
    }

    /**
     * Returns an unmodifiable view of this row's per-row annotations: annotation name -> its
     * entries. Empty (a shared {@link Collections#emptyMap()}) when the row has none.
     */
    public Map<String, List<String>> getRowAnnotations() {
        if (rowAnnotations == null) {
            // A shared empty map avoids allocating for rows that have no annotations.
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(rowAnnotations);
    }

    /**
     * Adds <b>one entry</b> to the named per-row annotation, appending to any existing entries (repeat
     * calls with the same {@code annotationName} accumulate).
     *
     * @param annotationName the annotation name without the leading {@code !}
     * @param entry the textual entry, stored verbatim
     */
    public void addRowAnnotationEntry(String annotationName, String entry) {
        // Example: adding "a=1" then "b=2" under overrides leaves that annotation's list as [a=1,
        // b=2].
        declareRowAnnotation(annotationName).add(entry);
    }

    /**
     * Ensures the named per-row annotation exists (possibly empty) and returns its <b>live</b> entry
     * list for direct editing. Use {@link #addRowAnnotationEntry} to append a single entry.
     *
     * @param annotationName the annotation name without the leading {@code !}
     * @return the annotation's entry list (modifiable; the same list the row holds)
     */
    public List<String> declareRowAnnotation(String annotationName) {
        if (rowAnnotations == null) {
            // Created on first use; insertion order of annotation names is kept.
            rowAnnotations = new LinkedHashMap<>();
        }
        // computeIfAbsent returns the stored list itself, so edits through it change this row
        // directly.
        return rowAnnotations.computeIfAbsent(annotationName, k -> new ArrayList<>());
    }

    /** Removes all per-row annotations from this row. */
    public void clearRowAnnotations() {
        // Returns the row to its lazy unset state. Lists previously returned by
        // declareRowAnnotation are detached, and later edits to them no longer affect the row.
        rowAnnotations = null;
    }

    /**
     * Returns this row's overrides as a map {@code columnKey -> value}, parsed from the reserved
     * {@value #ANNOTATION_OVERRIDES} annotation. Each entry is split on its first {@code =} into a
     * trimmed key and trimmed value; an entry without a key before {@code =} is ignored. Returns an
     * empty map when the row has no overrides.
     *
     * @return a new map of this row's overrides; never {@code null}
     */
    public Map<String, String> getOverrides() {
        Map<String, String> overrides = new LinkedHashMap<>();
        if (rowAnnotations != null) {
            List<String> entries = rowAnnotations.get(ANNOTATION_OVERRIDES);
            if (entries != null) {
                for (String entry : entries) {
                    // Splits on the first '=' only, so "note = a=b" gives key "note" and value
                    // "a=b".
                    int eq = entry.indexOf('=');
                    // eq > 0 skips entries with no '=' (-1) and entries starting with '=' (0). A
                    // key made only of spaces still passes and becomes "" after trimming. A later
                    // entry with the same key overwrites the earlier value.
                    if (eq > 0) {
                        overrides.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
                    }
                }
            }
        }
        return overrides;
    }

    @Override
    public IcfObject deepCopy() {
        IcfObject copy = new IcfObject();
        for (Map.Entry<String, IcfNode> entry : children.entrySet()) {
            // Children are copied recursively; annotation lists are copied into new lists, so
            // edits to one row never reach the other.
            copy.children.put(entry.getKey(), entry.getValue().deepCopy());
        }
        // An empty annotation map is not copied, so the copy keeps null. Equality still holds,
        // because getRowAnnotations presents both as empty.
        if (rowAnnotations != null && !rowAnnotations.isEmpty()) {
            copy.rowAnnotations = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : rowAnnotations.entrySet()) {
                copy.rowAnnotations.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        return copy;
    }

    @Override
    protected void writeJson(StringBuilder sb, boolean pretty, int depth) {
        // An empty object renders as {} with no inner newline, even in pretty mode.
        if (children.isEmpty()) {
            sb.append("{}");
            return;
        }
        sb.append('{');
        if (pretty) {
            sb.append('\n');
        }
        int i = 0;
        int n = children.size();
        for (Map.Entry<String, IcfNode> entry : children.entrySet()) {
            if (pretty) {
                indent(sb, depth + 1);
            }
            writeJsonString(sb, entry.getKey());
            // Pretty mode adds a space after the colon.
            sb.append(pretty ? ": " : ":");
            entry.getValue().writeJson(sb, pretty, depth + 1);
            // ++i counts the entry just written, so a comma follows every entry but the last.
            if (++i < n) {
                sb.append(',');
            }
            if (pretty) {
                sb.append('\n');
            }
        }
        if (pretty) {
            indent(sb, depth);
        }
        sb.append('}');
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IcfObject)) {
            return false;
        }
        IcfObject other = (IcfObject) o;
        // Compares through getRowAnnotations, so a null map and an empty one are equal. Two
        // objects with the same fields but different annotations are not equal.
        return children.equals(other.children) && getRowAnnotations().equals(other.getRowAnnotations());
    }

    @Override
    public int hashCode() {
        // Uses the same view as equals, which keeps hashCode consistent with it.
        return children.hashCode() * 31 + getRowAnnotations().hashCode();
    }
}
