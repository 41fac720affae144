/*
 * One finding of the parser: its severity, a stable code such as UNKNOWN_NODE, a readable message
 * and the 1-based line it was found on, 0 for findings about the document as a whole.
 */
package org.velvoto.icfj.validation;

/**
 * An error or warning found while reading a document.
 */
public final class ValidationMessage {

    private final Severity severity;
    private final String code;
    private final String message;
    private final int line;

    /**
     * Creates a message.
     *
     * @param severity the severity
     * @param code     the stable code of the finding
     * @param message  the readable text
     * @param line     the 1-based line, or 0 for the document as a whole
     */
    public ValidationMessage(Severity severity, String code, String message, int line) {
        this.severity = severity;
        this.code = code;
        this.message = message;
        this.line = line;
    }

    /** Returns the severity. */
    public Severity getSeverity() {
        return severity;
    }

    /** Returns the stable code, e.g. {@code UNKNOWN_NODE}. */
    public String getCode() {
        return code;
    }

    /** Returns the readable text. */
    public String getMessage() {
        return message;
    }

    /** Returns the 1-based line, or 0 for the document as a whole. */
    public int getLine() {
        return line;
    }

    @Override
    public String toString() {
        // Example: "ERROR UNKNOWN_NODE (line 7): 'x' is not declared ..."; line 0 is left out.
        return severity + " " + code + (line > 0 ? " (line " + line + ")" : "") + ": " + message;
    }
}
