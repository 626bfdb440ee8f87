/*
 * Sends one HTTP request per execute call over HttpURLConnection and turns the reply into a
 * Response. execute resolves a possibly redirected URL, sets the verb, headers and body in that
 * order, reads the status, then reads the body from the input stream or, failing that, from the
 * error stream. Successful file-target replies go through buildFileResponse, which can copy the
 * body to savePath, cache it at the file storage path with progress callbacks, or hand back a live
 * decompressing stream. All other replies are buffered in memory by buildStringResponse. The
 * savePath and closeResponseStream fields are set per call and read by the builders, so an
 * instance carries the state of the call in progress.
 */
package oracle.mobile.cloud.internal.rest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncFileEncryption;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

public final class RestClient {

    /**
     * Set true at the start of each execute and to false only by buildFileResponse when the body
     * is streamed to the caller. While false, execute does not close the stream or disconnect.
     */
    private boolean closeResponseStream = true;

    /**
     * Copied from the request at the start of each execute; when non-null, buildFileResponse first
     * writes the raw body to this path and then reads it back from there.
     */
    private String savePath;

    /**
     * Class name without the package prefix and its dot, so
     * "oracle.mobile.cloud.internal.rest.RestClient" gives "RestClient", used as the log tag.
     */
    private final String TAG = RestClient.class.getName().substring(
                                               RestClient.class.getPackage().getName().length() + 1);
    /**
     * Taken just before the connection opens; the finally block subtracts it from the end time to
     * log the request duration in milliseconds.
     */
    private long connectionStartTime;
    
    /**
     * Executes REST request and return Response object with server response.
     * 
     * @param request
     *            client request object
     * @return {@link Response} the response object
     */
    public Response execute(Request request) {
        HttpURLConnection connection = null;
        Response response = null;
        int status = -1;
        BufferedInputStream inputStream = null;
        URL url = null;
        // Without this reset, a streamed response from the previous call would leave this call's
        // stream and connection unclosed.
        closeResponseStream = true;
        try {
            savePath = request.getSavePath();

            // A URI that cannot become a URL throws here, so the catch sees a null connection and
            // a null url and builds its Response with String.valueOf(url), which is "null".
            url = request.getRequestUri().toURL();

            // The synchronizer worker may map the URL to another one; a null result keeps the
            // original URL.
            URL redirectedURL = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getRedirectedUrl(url);
            if (redirectedURL != null) {
                url = redirectedURL;
            }

            connectionStartTime = System.currentTimeMillis();
                      
            if (Logger.isLoggable(0))
                Logger.debug(TAG, "Client execution " + url.toString());
            
            connection = (HttpURLConnection) url.openConnection();

            // Method and headers must be set before setBody opens the output stream, because
            // HttpURLConnection rejects request properties once it is connected.
            setMethod(connection, request);
            setHeaders(connection, request);
            setBody(connection, request);

            // Sends the request if it has not gone yet and blocks until the status line arrives;
            // an IOException here goes to the catch below.
            status = connection.getResponseCode();

            InputStream is = null;
            // For statuses of 400 and above HttpURLConnection.getInputStream throws, so the body
            // is read from getErrorStream instead, which can be null when there is no body.
            try {
                is = connection.getInputStream();
            }
            catch (Exception ex) {
                try {
                    is = connection.getErrorStream();
                    if (Logger.isLoggable(1))
                        Logger.info(TAG, "inputStream exception " + ex);
                } catch (Exception ex1) {
                    is = null;
                    if (Logger.isLoggable(1))
                        Logger.info(TAG, "inputStream exception " + ex1);
                }
            }

            if (is != null) {
                inputStream = new BufferedInputStream(is);

                // notify about the headers.
                request.getCallback().onHeadersDownloaded(status, connection.getHeaderFields());

                // For a file target a 404, for example, still goes to buildStringResponse, so only
                // replies below 300 can reach the file path.
                if (isResponseCodeSuccess(request.getMethod(), connection.getResponseCode())) {
                    if (request.isFileTarget()) {
                        response = buildFileResponse(inputStream, connection, request);
                    }
                    else {
                        response = buildStringResponse(inputStream, connection, request);
                    }
                }
                else {
                    // error up the pipe. not a file response by implication.
                    response = buildStringResponse(inputStream, connection, request);
                }

            }
            else {
                // No input stream
                response =
                    new Response(connection.getURL().toString(), connection.getResponseCode(),
                                 customResponseHeaderFields(request, connection.getHeaderFields()), new byte[0]);
            }
        }
        catch (Exception e) {
            if (Logger.isLoggable(2))
                Logger.error(TAG, "Exception invoking REST method", e);
            // Without a connection no status is available, so the response carries the exception.
            // With a connection, the status and headers are still reported so callers can see the
            // HTTP detail.
            // When no status can be read either, the response carries the first exception.
            if (connection == null)
                response = new Response(String.valueOf(url), e);
            else // Need this to get detailed info of HTTP request
                try {
                    // Unlike the success paths, the raw connection headers are used here, so no
                    // X-Sync-Correlation-Id copy is added.
                    response =
                            new Response(connection.getURL().toString(), connection.getResponseCode(),
                                         connection.getHeaderFields(), new byte[0]);
                }
                catch (IOException ioe) {
                    if (Logger.isLoggable(2))
                        Logger.error(TAG, "Unexpected exception ", ioe);
                    // The original exception e is reported, not the ioe raised while reading the
                    // status.
                    response = new Response(connection.getURL().toString(), e);
                }
        }

        finally {
            // closing up the open streams.
            if (closeResponseStream) {
                // Close failures are only logged so they cannot replace the response already
                // built.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException e) {
                        if (Logger.isLoggable(1))
                            Logger.info(TAG, "inputStream close exception " +
                                        e.getLocalizedMessage());
                    }
                }

                if (connection != null) {
                    try {
                        connection.disconnect();
                    }
                    catch (Exception e) {
                        if (Logger.isLoggable(1))
                            Logger.info(TAG, "connection disconnect exception " +
                                        e.getLocalizedMessage());
                    }
                }
            }
            // The duration is logged at debug level only when a URL was resolved.
            long connectionEndTime = System.currentTimeMillis();
            if (url != null) {
                if (Logger.isLoggable(0)) {
                    Logger.debug(TAG, "Network request for " + url.toString() + " took " + ( connectionEndTime - connectionStartTime ) + " ms");
                } else if (Logger.isLoggable(0)) {
                    Logger.debug(TAG, "Network request for unkonwn url took " + ( connectionEndTime - connectionStartTime ) + " ms");
                }
            }
        }
        
        // Encrypt the stored file, when the response was saved to it.
        if (request.isFileTarget() && response != null && response.getSavedFilePath().length() != 0) {
            try {
                // Encrypts the file at the request's file storage path, the same path
                // buildFileResponse caches into; a failure replaces the successful response with
                // one carrying the exception.
                encryptFile(request.getFileStoragePath(), null);
            }
            catch (Exception e) {
                e.printStackTrace();
                response = new Response(url.toString(), e);
            }
        }

        return response;
    }

    /**
     * Construct Response header information with X-Sync-Correlation-Id exist in request header.
     */
    private Map customResponseHeaderFields(Request request, Map connectionResponseHeaders) {
        
        // The connection header map is copied into a new HashMap because the map from
        // getHeaderFields cannot be modified. A plain value such as "abc" is wrapped as ["abc"] to
        // match the list-valued shape of the other headers; without the request header, the
        // connection map is returned as is.
        if (request.getHeaders().containsKey("X-Sync-Correlation-Id")) {
            Object headerValue = request.getHeaders().get("X-Sync-Correlation-Id");
            Map responseHeaders = new HashMap();
            
            responseHeaders.putAll(connectionResponseHeaders);
            
            if (headerValue instanceof List) {
                responseHeaders.put("X-Sync-Correlation-Id", headerValue);
            } else {
                List correl = new ArrayList();
                correl.add(request.getHeaders().get("X-Sync-Correlation-Id"));
              
                responseHeaders.put("X-Sync-Correlation-Id", correl);
            }
   
            return responseHeaders;
        }
        
        return connectionResponseHeaders;
    }

    
    private Response buildStringResponse(BufferedInputStream inputStream,
                                         HttpURLConnection connection, Request request)
        throws Exception {


        // The buffer starts at 1024 bytes and grows as the body is read.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        try {

            // Progress is not published for bodies read into memory.
            readFromNetwork(inputStream, outputStream,request,connection,false);
            
            Response resp =
                new Response(connection.getURL().toString(), connection.getResponseCode(),
                             customResponseHeaderFields(request, connection.getHeaderFields()), outputStream.toByteArray());
            outputStream.close();
            return resp;
        }
        catch (Exception e) {
            if (Logger.isLoggable(2))
                Logger.error(TAG, "buildStringResponse exception " + e);
            // Any failure yields null instead of an exception, so execute ends up holding a null
            // response.
            return null;
        }
    }

    /**
     * Build Response object for a file type response.
     * 
     * @param inputStream
     *            data stream.
     * @param connection
     *            URLConnection object.
     * @param request
     *            the synchronization request.
     * @return {@link Response} the response object
     */
    private Response buildFileResponse(BufferedInputStream inputStream,
                                       HttpURLConnection connection, Request request) throws Exception {

        // Header keys keep the server's casing and the status line has a null key, hence the null
        // check and the case-insensitive scan. "content-length: 2048" gives 2048; without the
        // header the value stays -1, which is below any non-negative cache limit, so the file is
        // cached.
        long contentLength = -1;
        Iterator iter = connection.getHeaderFields().keySet().iterator();
        while (iter.hasNext()) {
            String headerName = (String)iter.next();
            if (headerName != null && headerName.compareToIgnoreCase("Content-Length") ==0) {
                contentLength =  new Long((String)((List)connection.getHeaderFields().get(headerName)).get(0));
            }
        }
        // The raw bytes are copied, still compressed if the server compressed them, and the file
        // is reopened below; Content-Encoding is still read from the connection, so decoding later
        // applies to the file contents.
        if (savePath != null) {
            // this was saved in an explicit location...
            OutputStream output = null;
            try {
                output = new FileOutputStream(savePath);

                // emulate input stream for downstream processing.
                byte data[] = new byte[4096];
                int count;
                while ((count = inputStream.read(data)) > 0) {
                    output.write(data, 0, count);
                }
                // Each stream is nulled after closing so the finally block does not close it a
                // second time.
                output.close();
                output = null;
                inputStream.close();
                inputStream = null;
            }
            catch (Exception e) {
                // Copy failures are wrapped in SyncException; the finally block still closes
                // whatever is open.
                throw new SyncException(e);
            }
            finally {
                if (output != null) {
                    output.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            }
            inputStream = new BufferedInputStream(new FileInputStream(savePath));
        }

        // The body is cached when caching is allowed and its length fits the limit; otherwise it
        // is streamed to the caller.
        if (!request.getNoCache() && contentLength <= request.getMaxFileSizeToCache()) {
            String filePath = request.getFileStoragePath();

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(filePath);
            }
            catch (FileNotFoundException e) {
                if (Logger.isLoggable(2))
                    Logger.error(TAG, "Exception opening file stream for file: " + filePath + " : " +
                                 e);
                // The input stream is left open here and closed by execute's finally block, since
                // closeResponseStream is still true.
                return new Response(connection.getURL().toString(), e);
            }

            try {
                // Progress callbacks are enabled because this is a file download.
                readFromNetwork(inputStream, outputStream,request,connection,true);

                outputStream.flush();
                Response resp =
                    new Response(connection.getURL().toString(), connection.getResponseCode(),
                                 customResponseHeaderFields(request, connection.getHeaderFields()), filePath);

                outputStream.close();
                inputStream.close();
                // The file store's preventCacheOverLimit runs after each cached download.
                SyncStoreManager.getManager().getSyncFileStore().preventCacheOverLimit();
                return resp;
            }
            catch (Exception e) {
                if (Logger.isLoggable(2))
                    Logger.error(TAG, "buildFileResponse exception " + e);
                outputStream.close();
                // The output stream is closed and the exception is returned inside the Response
                // rather than thrown.
                return new Response(connection.getURL().toString(), e);
            }
        }
        else {
            // The file is not going to be saved, it will be streamed, decompressed as
            // readFromNetwork does for a cached file.
            closeResponseStream = false;
            // GZIPInputStream reads the gzip header in its constructor, so a malformed gzip body
            // throws here and reaches execute's catch.
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            if (contentEncoding != null) {
                contentEncoding = contentEncoding.toLowerCase();
                if (contentEncoding.indexOf("gzip") >= 0)
                    inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
                else if (contentEncoding.indexOf("deflate") >= 0)
                    inputStream = new BufferedInputStream(new InflaterInputStream(inputStream));
            }
        }
        // The Response owns the live stream; execute skips closing it and disconnecting, so
        // whoever reads the Response must close the stream.
        return new Response(connection.getURL().toString(), connection.getResponseCode(),
                            customResponseHeaderFields(request, connection.getHeaderFields()), inputStream);
    }

    private void readFromNetwork(InputStream inputStream, OutputStream outputStream,Request request,
                                 HttpURLConnection connection, boolean publishProgress) throws Exception {
        // Decompress the response body if the server compressed it.

        try {
            // The match is by substring with gzip checked first, so "x-gzip" also selects gzip. If
            // wrapping throws, the empty catch leaves the raw stream to be read as is.
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            if (contentEncoding != null) {
             contentEncoding = contentEncoding.toLowerCase();
            if (contentEncoding.indexOf("gzip") >= 0)
                inputStream = new GZIPInputStream(inputStream);
            else if (contentEncoding.indexOf("deflate") >= 0)
                inputStream = new InflaterInputStream(inputStream);
            }
        } catch (Exception ex) {

        }
        
        // -1 when the length is unknown or does not fit in an int. This is the length on the wire
        // while downloadedBytes counts decoded bytes, so with gzip the count can pass the total.
        int contentLength = connection.getContentLength();

        byte[] data = new byte[4096];
        int count;
        long downloadedBytes = 0;

        // Copies in 4096-byte chunks until end of stream, reporting the running total after each
        // chunk when progress is enabled.
        while ((count = inputStream.read(data)) != -1) {
            // publish progress
            downloadedBytes += count;
            outputStream.write(data, 0, count);
            if (publishProgress)
                request.getCallback().onFileDownloadProgressUpdate(downloadedBytes, contentLength);
        }
        
    }

    /**
     * Request method codes map to verbs: 1 GET, 2 POST, 3 PUT, 4 DELETE, 5 POST with a PATCH
     * override.
     */
    private void setMethod(HttpURLConnection connection, Request request) throws IOException {
        switch (request.getMethod()) {
        case 1:
            connection.setRequestMethod("GET");
            break;
        case 2:
            connection.setRequestMethod("POST");
            break;
        case 3:
            connection.setRequestMethod("PUT");
            break;
        case 4:
            connection.setRequestMethod("DELETE");
            break;
        case 5:
            // HttpURLConnection refuses the PATCH verb, so it goes as a POST that the service
            // reads as PATCH.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            break;
        // assert only fires when assertions are enabled; otherwise the connection keeps its
        // default GET.
        default:
            assert false;
        }
    }

    private void setHeaders(HttpURLConnection connection, Request request) {
        Map headers = request.getHeaders();
        // Adds its headers into the request's own map, so they remain in the request after this
        // call.
        prepareMCSHeader(headers);

        // Only header names are logged so that tokens stay out of the log.
        Logger.debug(TAG, "Client header " + (headers != null ? headers.keySet() : null));

        if (headers != null) {
            Object[] array = headers.keySet().toArray();
            for (int i = 0; i < array.length; i++) {
                String header = (String)array[i];
                Object headerValue = headers.get(header);
                
                // A List value sends one header line per element, so ["a","b"] gives two lines; a
                // String replaces any earlier value, and values of other types are not sent.
                if (headerValue instanceof List) {
                    Object [] arrayHeader = ((List)headerValue).toArray();
                    for (int j = 0; j < arrayHeader.length; j++) {
                        connection.addRequestProperty(header, (String)arrayHeader[j]);
                    }
                } else if (headerValue instanceof String) {
                    connection.setRequestProperty(header, (String)headerValue);
                }
            }

            // A default is added only when the caller set none; readFromNetwork and
            // buildFileResponse decode both of these encodings.
            if (connection.getRequestProperty("Accept-Encoding") == null) {
                connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            }
        }
    }

    private void setBody(HttpURLConnection connection, Request request) throws Exception {
        switch (request.getMethod()) {
        case 1:
        case 4:
            // No content.
            break;
        case 2:
        case 3:
        case 5:
            // Enables the output stream that the body is written to below.
            connection.setDoOutput(true);
            int bodyLength = request.getBodyLength();
            // A known length is handed to the platform's setFixedLengthStreamingMode; an unknown
            // one leaves the connection's default mode.
            if (bodyLength != Request.UnknownBodyLength) {
                Platform.getInstance().setFixedLengthStreamingMode(connection, bodyLength);
            }
            InputStream is = request.getBody();
            if (is != null) {
                // The body stream is copied to the connection and then closed by writeToNetwork.
                writeToNetwork(request.getBody(), connection.getOutputStream(), bodyLength);
            }
            else {
                // pump the output stream...
                RestOutputStream restOutputStream =
                    new RestOutputStream(connection.getOutputStream());
                // Without a body stream, the callback writes the body itself into a
                // RestOutputStream wrapping the connection's output.
                request.getCallback().onPopulateBodyStream(restOutputStream);
                // wait for all the data to be written.
                restOutputStream.waitForClose();
            }
            break;
        default:
            assert false;
        }
    }

    private void writeToNetwork(InputStream bodyStream, OutputStream networkStream, int bodyLength)
        throws IOException {
        // The buffer is as large as the whole body when its length is known, so a 1 MB body gets a
        // 1 MB buffer. When the length is -1 or 0 a 1024-byte buffer is used.
        byte[] data = new byte[ (bodyLength <= 0) ? 1024 : bodyLength];
        int count;
        // Each chunk is flushed as soon as it is written.
        while ((count = bodyStream.read(data)) != -1) {
            networkStream.write(data, 0, count);
            networkStream.flush();
        }
        bodyStream.close();
    }

    /**
     * Only the status matters: 200 and 204 give true, 304 and 404 give false.
     */
    public static boolean isResponseCodeSuccess(int methodType, int status) {
        return (status < 300);
    }

    public void encryptFile(String path, byte[] data) throws Exception {
        // Delegates to SyncFileEncryption with the given path and data.
        SyncFileEncryption.encryptFile(path, data);
    }
    
    private void prepareMCSHeader(Map headers) {
        // Only in MCS mode, each call overwrites Authorization and oracle-mobile-backend-id with
        // the platform's current token and backend id.
        if (Platform.getInstance().isInMCSMode()) {
            String oAuthToken = Platform.getInstance().getOAuthToken();
            headers.put("Authorization", oAuthToken);
            String mbeID = Platform.getInstance().getMBEID();
            headers.put("oracle-mobile-backend-id", mbeID);
        }
    }

}
