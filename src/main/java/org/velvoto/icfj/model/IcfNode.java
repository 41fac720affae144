/*
 * Abstract base of every value in an ICF data tree: objects, arrays, strings, the null value and
 * the missing sentinel. The accessors here give the answers of a node that has none of the asked
 * for parts (no children, no text), and each subclass overrides the ones that apply to it, so a
 * caller can walk any tree without casts. JSON output is written by the subclasses through the
 * shared indent and string-escaping helpers below.
 */
package org.velvoto.icfj.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A node of an ICF data tree.
 *
 * <p>Lookups never throw: {@code get} returns {@code null} and {@code path} returns
 * {@link IcfMissing#INSTANCE} for anything absent.</p>
 */
public abstract class IcfNode {

    /** The kinds of node. */
    public enum Type {
        OBJECT, ARRAY, STRING, NULL, MISSING
    }

    /**
     * Returns the kind of this node.
     *
     * @return the node type
     */
    public abstract Type getType();

    /** Returns {@code true} for an {@link IcfObject}. */
    public boolean isObject() {
        return false;
    }

    /** Returns {@code true} for an {@link IcfArray}. */
    public boolean isArray() {
        return false;
    }

    /** Returns {@code true} for an {@link IcfString}. */
    public boolean isString() {
        return false;
    }

    /** Returns {@code true} for {@link IcfNull}. */
    public boolean isNull() {
        return false;
    }

    /** Returns {@code true} for {@link IcfMissing}. */
    public boolean isMissing() {
        return false;
    }

    /** Returns {@code true} for an object or an array. */
    public boolean isContainer() {
        return isObject() || isArray();
    }

    /** Returns {@code true} for a scalar: a string or the null value. */
    public boolean isValue() {
        // A null counts as a scalar, which is how SchemaInference classifies it.
        return isString() || isNull();
    }

    /** Returns the number of fields or elements; 0 for scalars. */
    public int size() {
        return 0;
    }

    /** Returns the element at {@code index}, or {@code null} when there is none. */
    public IcfNode get(int index) {
        return null;
    }

    /** Returns the field named {@code field}, or {@code null} when there is none. */
    public IcfNode get(String field) {
        return null;
    }

    /** Returns the element at {@code index}, or {@link IcfMissing#INSTANCE} when there is none. */
    public IcfNode path(int index) {
        return IcfMissing.INSTANCE;
    }

    /** Returns the field named {@code field}, or {@link IcfMissing#INSTANCE} when there is none. */
    public IcfNode path(String field) {
        return IcfMissing.INSTANCE;
    }

    /** Returns whether this node has a field named {@code field}. */
    public boolean has(String field) {
        return false;
    }

    /** Returns the elements of an array; empty for any other node. */
    public List<IcfNode> elements() {
        return Collections.emptyList();
    }

    /** Returns the fields of an object by name; empty for any other node. */
    public Map<String, IcfNode> fields() {
        return Collections.emptyMap();
    }

    /** Returns the field names of an object in order; empty for any other node. */
    public List<String> fieldNames() {
        return Collections.emptyList();
    }

    /** Returns the text of a string node, or {@code null} for any other node. */
    public String textValue() {
        return null;
    }

    /**
     * Returns the text of a string node, or {@code defaultValue} for any other node.
     *
     * @param defaultValue the text returned by nodes that hold none
     * @return the node's text or the default
     */
    public String asText(String defaultValue) {
        return defaultValue;
    }

    /** Returns the text of a string node, or the empty string for any other node. */
    public String asText() {
        return asText("");
    }

    /**
     * Returns a copy that shares no mutable container with this node. Scalars are immutable and
     * return themselves; the containers override this.
     *
     * @return the copy
     */
    public IcfNode deepCopy() {
        return this;
    }

    /**
     * Appends this node's JSON form to {@code sb}.
     *
     * @param sb     the output
     * @param pretty whether to write one member a line, indented
     * @param depth  the nesting depth of this node, for indentation
     */
    protected abstract void writeJson(StringBuilder sb, boolean pretty, int depth);

    /** Appends two spaces for each level of {@code depth}. */
    protected static void indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
    }

    /** Appends {@code s} as a quoted JSON string, escaping what JSON requires. */
    protected static void writeJsonString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // Other control characters have no short form and take the four-hex-digit
                    // escape.
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        sb.append('"');
    }

    /** Returns this node as compact JSON. */
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, false, 0);
        return sb.toString();
    }

    /** Returns this node as indented JSON, one member a line. */
    public String toPrettyJson() {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, true, 0);
        return sb.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }

    /** Returns a new, empty object. */
    public static IcfObject object() {
        return new IcfObject();
    }

    /** Returns a new, empty array. */
    public static IcfArray array() {
        return new IcfArray();
    }

    /** Returns a string node holding {@code value}. */
    public static IcfString text(String value) {
        return new IcfString(value);
    }

    /** Returns {@link IcfNull#INSTANCE} for {@code null}, else a string node holding {@code value}. */
    public static IcfNode of(String value) {
        return value == null ? IcfNull.INSTANCE : new IcfString(value);
    }

    /** Returns the null value, {@link IcfNull#INSTANCE}. */
    public static IcfNull nullNode() {
        return IcfNull.INSTANCE;
    }
}
