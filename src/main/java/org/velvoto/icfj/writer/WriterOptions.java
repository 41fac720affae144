/*
 * Holds the settings for turning generic data into ICF: indentation, newline, the field name for
 * scalar arrays, text blocks and the content checksum. Each setter stores its value and returns
 * the same instance for chaining, and `defaults()` is simply a fresh instance. Two setters adjust
 * their input: the indent width is raised to at least 1, and a null or empty text-block tag is
 * ignored.
 */
package org.velvoto.icfj.writer;

/**
 * Options controlling how generic data is converted to ICF. Methods return {@code this}.
 */
public final class WriterOptions {

    /**
     * Counted in spaces per level.
     */
    private int indentWidth = 2;
    private String newline = "\n";
    /**
     * Default for the synthetic field name; `SchemaInference` takes the same kind of name through
     * its constructor.
     */
    private String scalarArrayField = "value";
    /**
     * On by default, so multi-line text becomes a block unless turned off.
     */
    private boolean textBlocksEnabled = true;
    private String textBlockTag = "TEXT";
    /**
     * Off by default.
     */
    private boolean computeChecksum = false;

    /** The defaults: 2-space indent, LF newline, content checksum off. */
    public static WriterOptions defaults() {
        return new WriterOptions();
    }

    /** The width, in spaces, of one indentation level; at least 1. */
    public int getIndentWidth() {
        return indentWidth;
    }

    public WriterOptions indentWidth(int indentWidth) {
        // Zero or negative input becomes 1. For example, `indentWidth(0)` stores 1 and
        // `indentWidth(4)` stores 4.
        this.indentWidth = Math.max(1, indentWidth);
        return this;
    }

    /** The newline sequence written between lines. */
    public String getNewline() {
        return newline;
    }

    public WriterOptions newline(String newline) {
        this.newline = newline;
        return this;
    }

    /**
     * The synthetic field name given to a collection of scalars, which have no field names of their
     * own. Defaults to {@code value}. A collection of objects always uses the union of its element
     * field names and is unaffected by this setting.
     */
    public String getScalarArrayField() {
        return scalarArrayField;
    }

    public WriterOptions scalarArrayField(String scalarArrayField) {
        this.scalarArrayField = scalarArrayField;
        return this;
    }

    /**
     * Whether a multi-line text value is emitted as a raw-text block rather than an escaped
     * single line. Enabled by default.
     */
    public boolean isTextBlocksEnabled() {
        return textBlocksEnabled;
    }

    public WriterOptions textBlocksEnabled(boolean textBlocksEnabled) {
        this.textBlocksEnabled = textBlocksEnabled;
        return this;
    }

    /** The tag used for a generated text block. Defaults to {@code TEXT}; null or empty is ignored. */
    public String getTextBlockTag() {
        return textBlockTag;
    }

    public WriterOptions textBlockTag(String textBlockTag) {
        // A null or empty tag leaves the current tag in place, so the value never becomes empty
        // and starts as `TEXT`.
        if (textBlockTag != null && !textBlockTag.isEmpty()) {
            this.textBlockTag = textBlockTag;
        }
        return this;
    }

    /**
     * Whether the writer stamps a content checksum onto the document metadata. Off by default.
     */
    public boolean isComputeChecksumEnabled() {
        return computeChecksum;
    }

    public WriterOptions computeChecksum(boolean computeChecksum) {
        this.computeChecksum = computeChecksum;
        return this;
    }
}
