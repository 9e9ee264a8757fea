package asml.generics.persistence;

import java.io.IOException;

/**
 * If reading or writing a resource could not be performed as expected this
 * exception will be thrown.
 */
public class ResourceIOException extends IOException {

	/** Constructor. */
	public ResourceIOException() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param aMessage
	 *          the message used in the exception
	 */
	public ResourceIOException(String aMessage) {
		// As an IOException, it passes through the IOException-declaring load and save methods.
		super(aMessage);
	}

}
