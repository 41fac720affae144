/*
 * Root of the library's unchecked exception hierarchy, which the parse and write exceptions
 * extend. Because it derives from RuntimeException, callers are never forced to declare or catch
 * it.
 */
package org.velvoto.icfj.exception;

/**
 * Base class for all unchecked exceptions thrown by the IcfJ Java library.
 *
 * <p>This class provides a common type for all library-specific exceptions, allowing
 * consumers to catch all IcfJ-related errors with a single catch block when needed.</p>
 *
 * @see IcfParseException
 * @see IcfWriteException
 */
public class IcfException extends RuntimeException {

	/** Serialization version identifier. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new {@code IcfException} with the specified detail message.
	 *
	 * @param message the detail message
	 */
	public IcfException(String message) {
		// Only the message is recorded; getCause stays null.
		super(message);
	}

	/**
	 * Constructs a new {@code IcfException} with the specified detail message
	 * and cause.
	 *
	 * @param message the detail message
	 * @param cause   the underlying cause of this exception
	 */
	public IcfException(String message, Throwable cause) {
		// The cause is kept for getCause and appears in printed stack traces.
		super(message, cause);
	}
}
