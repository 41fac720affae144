/*
 * How serious a validation finding is: an error makes a document invalid, a warning does not.
 */
package org.velvoto.icfj.validation;

/**
 * The severity of a {@link ValidationMessage}.
 */
public enum Severity {
    /** The document is not valid. */
    ERROR,
    /** The document is valid, but something in it is likely a mistake. */
    WARNING
}
