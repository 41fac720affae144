/*
 * Unchecked exception for failures in producing output, kept apart from content problems; it
 * carries only a message.
 */
package org.velvoto.icfj.exception;

/**
 * Thrown when an Icf document cannot be written - i.e. a failure in the write layer
 * rather than in the parsed content, which is reported by {@link IcfParseException}.
 */
public class IcfWriteException extends IcfException {

	/** Serialization version identifier. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new {@code IcfWriteException} with the specified detail message.
	 *
	 * @param message the detail message
	 */
	public IcfWriteException(String message) {
		// Only the message is recorded; getCause stays null.
		super(message);
	}
}
