/**
 * Failure callback that receives the port, an id and the thrown cause.
 */
public interface ErrorListener {
	public void onError(int port, int id, Throwable t);
}
