package app.callback;

/**
 * A callback that receives a single result value.
 */
public interface ResultCallback {
	/**
	 * Receives the one result value; the parameter may be of any type despite its name.
	 */
	void accept(final Object text);
}
