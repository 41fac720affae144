/*
 * Turns a list of validation messages into one unchecked exception. The constructor joins the
 * messages' toString forms into the exception text and keeps an unmodifiable snapshot that callers
 * can inspect.
 */
package org.velvoto.icfj.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.velvoto.icfj.validation.ValidationMessage;

/**
 * Thrown when ICF content is invalid.
 *
 * <p>It wraps the structured {@link ValidationMessage} list describing every detected problem, and
 * exposes those messages via {@link #getMessages()}.</p>
 *
 * @see IcfException
 * @see ValidationMessage
 */
public class IcfParseException extends IcfException {

	/** Serialization version identifier. */
	private static final long serialVersionUID = 1L;

	/** The ordered list of validation problems discovered while reading the content. */
	private final transient List<ValidationMessage> messages;
	
	/**
	 * Constructs a new {@code IcfParseException} carrying the given validation messages.
	 *
	 * @param messages the ordered list of validation problems (must not be {@code null})
	 */
	public IcfParseException(List<ValidationMessage> messages) {
		// buildMessage must run before the field is set, because the super call comes first, so it
		// is static and works on the argument alone. An empty list yields just the header line
		// followed by a line separator.
		super(buildMessage(messages));
		// Copying before wrapping means later changes to the caller's list do not affect this
		// exception.
		this.messages = Collections.unmodifiableList(new ArrayList<>(messages));
	}
	
    /**
     * Returns the immutable list of validation problems found while parsing.
     *
     * @return the list of {@link ValidationMessage} instances
     */
    public List<ValidationMessage> getMessages() {
        return messages;
    }

    /**
     * Builds a human-readable exception message summarizing all validation problems.
     */
    private static String buildMessage(List<ValidationMessage> messages) {
        String detail = messages.stream()
                .map(ValidationMessage::toString)
                .collect(Collectors.joining(System.lineSeparator()));
        // Example: two messages give the header, a line separator, then each message on its own
        // line with a separator only between them.
        return "ICF document is not valid:" + System.lineSeparator() + detail;
    }
}
