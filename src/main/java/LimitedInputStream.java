/*
 * Wraps a stream and reports end of stream once limit bytes have been read or skipped, so the
 * reader cannot consume past a known length. close and available are passed straight to the
 * wrapped stream.
 */
import java.io.IOException;
import java.io.InputStream;

class LimitedInputStream extends InputStream {

    protected InputStream in;
    
    protected int count= 0;
    
    protected int limit;

    public LimitedInputStream(InputStream _in, int _limit) {
        in= _in;
        limit = _limit;
    }
    
    public int available() throws IOException {
        return in.available();
    }
    
    public void close() throws IOException {
        in.close();
    }
    
    public int read() throws IOException {
        // count only grows, so once it reaches limit every read returns -1 without touching the
        // wrapped stream.
        if (count >= limit) return -1;
        int i = in.read();
        ++count;
        return i;
    }
    
    public int read(byte[] _buf) throws IOException {
        return read(_buf, 0, _buf.length);
    }
    
    public int read(byte[] _buf, int _off, int _len) throws IOException {
        if (count >= limit) return -1;
        int len = _len;        
        // Shrinks the request to what remains. Example: with limit 10, count 7 and a request for
        // 8, at most 3 bytes are read.
        if ((len + count) > limit) len = limit - count;        
        len = in.read(_buf, _off, len);
        count += len;
        return len;
    }
    
    public long skip(long _n) throws IOException {
        // At the limit, skip returns 0 rather than -1, and requests beyond the limit are shortened
        // the same way as reads.
        if (count >= limit) return 0;
        long n = _n;        
        if ((n + count) > limit) n = limit - count;        
        n = in.skip(n);
        count += n;
        return n;
    }
    
}
