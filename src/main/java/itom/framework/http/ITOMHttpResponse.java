/*
 * Wraps one HTTP response, built either from explicit parts or from a CloseableHttpResponse. The
 * body is buffered at construction when asked; otherwise the entity is kept and can be read once,
 * either as a stream or through getData, which buffers it and then closes the response. Headers
 * are copied into a map that joins repeated names, and lookups fall back to case-insensitive
 * matching. close runs its work at most once, and closeImmediately switches it to an abrupt close.
 */
package itom.framework.http;

import itom.framework.http.attr.NVPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ProtocolVersion;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.io.CloseMode;

/**
 * HTTP response representation
 */
public final class ITOMHttpResponse implements AutoCloseable{
    private int statusCode;

    private String contentType;
    private long contentLength;
    private Map<String, String> headerMap;
    private ProtocolVersion version;
    private HttpEntity entity;
    private CloseableHttpResponse response;

    /**
     * True once content holds the whole body; after that getInputStream refuses to return a
     * stream.
     */
    private boolean contentLoadedIntoMemory;
    private boolean isResponseClosed;
    private byte[] content;
    private boolean closeResponseImmediately;
    private String toString;
    private static final Logger LOGGER = Logger.getLogger(ITOMHttpResponse.class.getName());

    public ITOMHttpResponse(int statusCode,
                                Header[] headers,
                                ProtocolVersion version,
                                HttpEntity entity,
                                String toString,
                                boolean loadContentIntoMemory) throws IOException {

        this.statusCode = statusCode;
        this.version = version;
        this.toString = toString;

        // contentLength is set before loadContent runs because loadContent checks the declared
        // length first.
        if(entity != null){
            this.contentLength = entity.getContentLength();
            this.contentType = entity.getContentType();
            if(loadContentIntoMemory){
                this.content = loadContent(entity);
                this.contentLoadedIntoMemory = true;
            }else {
                this.entity = entity;
            }
        }

        if(headers != null){
            this.convertHeadersToMap(headers);
        }
    }

    public ITOMHttpResponse(CloseableHttpResponse response) throws IOException {
        this(response.getCode(),
                response.getHeaders(),
                response.getVersion(),
                response.getEntity(),
                response.toString(),
                false);
        // Set after the delegated constructor, which never buffers here, so the body stays unread
        // until a caller asks for it.
        this.response = response;
    }

    private void convertHeadersToMap(Header[] headers){
        headerMap = new HashMap<>();
        for(Header header : headers){
            // Repeated headers are joined with ", ", e.g. two Set-Cookie headers a=1 and b=2
            // become "a=1, b=2".
            headerMap.merge(header.getName(), header.getValue(), (first, next) -> first + ", " + next);
        }
    }

    public boolean isContentAvailable() {
        // For an unbuffered body the declared length decides, so an unknown length of -1 counts as
        // available.
        return contentLoadedIntoMemory ? content.length > 0 : this.contentLength != 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getHeader(String name) {
        // headerMap stays null when the constructor got no headers, and lookups then throw
        // NullPointerException.
        if(headerMap.containsKey(name)){ //exact match
            return headerMap.get(name);
        }
        //ignore case match
        name = name.toLowerCase();
        // Returns the value for the first key, in HashMap order, whose lower-case form matches.
        for(String key : headerMap.keySet()){
            if(key.toLowerCase().equals(name)){
                return headerMap.get(key);
            }
        }

        return null;
    }

    public int getHeaderAsInt(String name) {
        // Integer.parseInt throws NumberFormatException when the header is missing or not numeric.
        return Integer.parseInt(getHeader(name));
    }

    public NVPair[] getHeaders() {
        return headerMap.entrySet()
                .stream()
                .map(entry -> new NVPair(entry.getKey(), entry.getValue()))
                .toArray(NVPair[]::new);
    }

    public boolean containsHeader(String name){
        return getHeader(name) != null;
    }

    public String getProtocolVersion() {
        return version.toString();
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    private byte[] readContent(){
        // Buffers lazily on first use, then closes the response because the entity is drained; the
        // IOException is rethrown unchecked so getData declares none.
        if(!contentLoadedIntoMemory){
            if(entity != null) {
                try {
                    this.content = loadContent(entity);
                    this.contentLoadedIntoMemory = true;
                    this.close();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "ITOMHttpResponse.readContent() :: Error while reading content from response", e);
                    throw new UncheckedIOException(e.getMessage(), e);
                }
            }
        }
        // With no entity at all, this yields an empty array rather than null.
        return (content != null) ? content : new byte[0];
    }

    public InputStream getInputStream() throws IOException{
        // Buffered bytes are not offered as a stream; use getData once the body is in memory.
        if(contentLoadedIntoMemory){
            throw new IOException("Stream is already consumed & closed");
        }
        return (entity != null) ?
                (entity.getContent()) :
                new ByteArrayInputStream(new byte[0]);
    }

    public byte[] getData() {
        return readContent();
    }

    public String getResponseAsString() {
        return new String(this.getData(), StandardCharsets.UTF_8);
    }

    public String getResponseAsString(String charset) throws UnsupportedEncodingException {
        return new String(this.getData(), charset);
    }

    /**
     * Reads the entity into memory, refusing it when its declared length or the bytes actually
     * read pass the in-memory limit; reading stops one byte past the limit.
     */
    private byte[] loadContent(HttpEntity entity) throws IOException {
        // An unknown declared length of -1 passes this check, so the second check on the bytes
        // actually read is the one that catches it, e.g. a body of limit+5 bytes stops after
        // limit+1 bytes and is then rejected.
        checkContentLength(contentLength);
        byte[] data = EntityUtils.toByteArray(entity, ITOMHttpConstants.MAXIMUM_RESPONSE_CONTENT_LENGTH + 1);
        checkContentLength(data.length);
        return data;
    }

    private void checkContentLength(long contentLength) throws IOException {
        if(contentLength > ITOMHttpConstants.MAXIMUM_RESPONSE_CONTENT_LENGTH){
            throw new IOException("Response content too large to be buffered in memory. Read content from stream instead.");
        }
    }

    @Override
    public String toString() {
        return (toString != null) ? toString : "";
    }

    @Override
    public void close() {
        // The flag is set in finally, so a close that threw is not retried and later calls return
        // at once.
        if(isResponseClosed){
            return;
        }
        try {
            if(response != null){
                if(closeResponseImmediately) {
                    response.close(CloseMode.IMMEDIATE);
                }else{
                    response.close();
                }
                // The entity is consumed after the response is closed; when the body was buffered
                // at construction, entity is null here.
                EntityUtils.consumeQuietly(entity);
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "ITOMHttpResponse.close() :: Error while closing response", ex);
        }finally {
            isResponseClosed = true;
        }
    }

    public void closeImmediately(){
        // The flag must be set before close runs; on a response that is already closed this has no
        // effect.
        this.closeResponseImmediately = true;
        this.close();
    }
}
