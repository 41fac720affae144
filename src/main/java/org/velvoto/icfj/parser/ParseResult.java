/*
 * What one parse gives back: the document, always built even when it is partial, and every
 * finding in the order found. getDocumentOrThrow is where an invalid document becomes an
 * IcfParseException for callers that want only valid documents.
 */
package org.velvoto.icfj.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.velvoto.icfj.IcfDocument;
import org.velvoto.icfj.exception.IcfParseException;
import org.velvoto.icfj.validation.Severity;
import org.velvoto.icfj.validation.ValidationMessage;

/**
 * The result of {@link IcfParser#parse(String)}: the document and its validation messages.
 */
public final class ParseResult {

    private final IcfDocument document;
    private final List<ValidationMessage> messages;

    /**
     * Creates a result.
     *
     * @param document the parsed document, possibly partial
     * @param messages the errors and warnings found, in order (copied)
     */
    public ParseResult(IcfDocument document, List<ValidationMessage> messages) {
        this.document = document;
        this.messages = Collections.unmodifiableList(new ArrayList<>(messages));
    }

    /** Returns the parsed document, even when it has errors. */
    public IcfDocument getDocument() {
        return document;
    }

    /** Returns every error and warning, in the order found (unmodifiable). */
    public List<ValidationMessage> getMessages() {
        return messages;
    }

    /** Returns {@code true} when any message is an error. */
    public boolean hasErrors() {
        for (ValidationMessage message : messages) {
            if (message.getSeverity() == Severity.ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the document when it has no errors.
     *
     * @return the parsed document
     * @throws IcfParseException carrying all the messages, warnings included, when any is an error
     */
    public IcfDocument getDocumentOrThrow() {
        if (hasErrors()) {
            throw new IcfParseException(messages);
        }
        return document;
    }
}
