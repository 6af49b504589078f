/**
 * Load callback that receives the event type, a status and the thrown cause.
 */
public interface ErrorListener {
	public void onError(int type, int status, Throwable t);
}
