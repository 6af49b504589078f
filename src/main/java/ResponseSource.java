import java.io.IOException;
import java.io.InputStream;

/**
 * Receives a mail reply from the gateway: its content type, the body and its length (-1 when the
 * gateway gives none).
 */
public interface ResponseSource {
	public void handleResponse(String contentType, InputStream in, int len) throws IOException;
}
