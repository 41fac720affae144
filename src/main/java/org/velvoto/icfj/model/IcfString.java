/*
 * Immutable text node that holds its string exactly as given, storing null as the empty string so
 * the value is never null. textValue and asText both return it unchanged, with asText ignoring any
 * default. It writes itself as a JSON string through the shared escaping helper.
 */
package org.velvoto.icfj.model;

import java.util.Objects;

/**
 * A string (text) value.
 *
 * <p>The raw value is returned untouched by the text accessors; numeric or boolean
 * interpretation is left to the caller.</p>
 */
public final class IcfString extends IcfNode {

    private final String value;

    /**
     * Creates a string node with the given value.
     *
     * @param value the string value (a {@code null} value is normalised to the empty string)
     */
    public IcfString(String value) {
        // Because of this normalization, IcfString(null) and IcfString("") are equal.
        this.value = (value == null) ? "" : value;
    }

    @Override
    public Type getType() {
        return Type.STRING;
    }

    @Override
    public boolean isString() {
        return true;
    }

    @Override
    public String textValue() {
        return value;
    }

    @Override
    public String asText(String defaultValue) {
        // The default is never used, because the value cannot be null; even "" is returned as it
        // is.
        return value;
    }

    @Override
    protected void writeJson(StringBuilder sb, boolean pretty, int depth) {
        writeJsonString(sb, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof IcfString && value.equals(((IcfString) o).value);
    }

    @Override
    public int hashCode() {
        // Since value is never null, this equals value.hashCode(), which keeps it consistent with
        // equals.
        return Objects.hashCode(value);
    }
}
