/*
 * Holds an ordered list of child nodes and exposes it through the IcfNode accessors, with
 * chainable builders that convert Java primitives to text nodes. Index lookups never throw: get
 * returns null and path returns the missing sentinel for out-of-range indexes. Rendering recurses
 * into each element with depth + 1, so nested containers indent one level deeper. Equality
 * compares elements in order.
 */
package org.velvoto.icfj.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered array of values.
 */
public final class IcfArray extends IcfNode {

    /**
     * Entries added through add are never Java null, because add substitutes IcfNull.
     */
    private final List<IcfNode> elements = new ArrayList<>();

    @Override
    public Type getType() {
        return Type.ARRAY;
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public IcfNode get(int index) {
        // A negative or too-large index returns null instead of throwing.
        return (index >= 0 && index < elements.size()) ? elements.get(index) : null;
    }

    @Override
    public IcfNode path(int index) {
        // Returning the missing sentinel lets chained lookups such as path(5).path("x") continue
        // without a null check.
        return (index >= 0 && index < elements.size()) ? elements.get(index) : IcfMissing.INSTANCE;
    }

    @Override
    public List<IcfNode> elements() {
        // Read-only view; changes go through the add methods.
        return Collections.unmodifiableList(elements);
    }

    /** Appends a node (null becomes {@link IcfNull#INSTANCE}); chainable. */
    public IcfArray add(IcfNode value) {
        elements.add(value == null ? IcfNull.INSTANCE : value);
        return this;
    }

    /** Appends a text element; chainable. */
    public IcfArray add(String value) {
        return add(IcfNode.of(value));
    }

    /** Appends a numeric element; chainable. */
    public IcfArray add(long value) {
        // Numbers are stored as their text, so add(42) stores the string "42".
        return add(IcfNode.text(Long.toString(value)));
    }

    /** Appends a numeric element; chainable. */
    public IcfArray add(double value) {
        // Double.toString may produce exponent form, e.g. 1.0E10, and that text is what gets
        // stored.
        return add(IcfNode.text(Double.toString(value)));
    }

    /** Appends a boolean element; chainable. */
    public IcfArray add(boolean value) {
        return add(IcfNode.text(Boolean.toString(value)));
    }

    /** Appends a {@code null} element; chainable. */
    public IcfArray addNull() {
        return add(IcfNull.INSTANCE);
    }

    /** Appends a new object element and returns it. */
    public IcfObject addObject() {
        IcfObject o = new IcfObject();
        // Appended directly and returned, so the caller fills the same node that now sits in the
        // array.
        elements.add(o);
        return o;
    }

    /** Appends a new array element and returns it. */
    public IcfArray addArray() {
        IcfArray a = new IcfArray();
        elements.add(a);
        return a;
    }

    @Override
    public IcfArray deepCopy() {
        // Each element is copied recursively, so the copy shares no mutable containers with this
        // array.
        IcfArray copy = new IcfArray();
        for (IcfNode element : elements) {
            copy.elements.add(element.deepCopy());
        }
        return copy;
    }

    @Override
    protected void writeJson(StringBuilder sb, boolean pretty, int depth) {
        // An empty array renders as [] even in pretty mode, with no inner newline.
        if (elements.isEmpty()) {
            sb.append("[]");
            return;
        }
        sb.append('[');
        if (pretty) {
            sb.append('\n');
        }
        int n = elements.size();
        for (int i = 0; i < n; i++) {
            if (pretty) {
                indent(sb, depth + 1);
            }
            elements.get(i).writeJson(sb, pretty, depth + 1);
            // A comma follows every element except the last.
            if (i + 1 < n) {
                sb.append(',');
            }
            if (pretty) {
                sb.append('\n');
            }
        }
        if (pretty) {
            indent(sb, depth);
        }
        sb.append(']');
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares the element lists in order using each element's own equals.
        return o instanceof IcfArray && elements.equals(((IcfArray) o).elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }
}
