package au.com.zalnevio.packwriters.Shared;

/**
 * Receives an entry returned to the listener.
 */
public interface EntryUserListener {

	/**
	 * Has one abstract method, so callers may pass a lambda.
	 */
	void entryReturn(final Entry userEntry);
}
