/*
 * Runs one REST call for the sync layer. It turns a raw path into a full URI with sorted query
 * parameters and asks the subclass cache through serviceFromCache. Only on a cache miss does it
 * build a Request and send it through RestWorker, gated by the shared GetRequestCompressor. The
 * RestClientCallback it attaches reports back in two stages: onHeadersAvailable picks or confirms
 * the object, collection or file handler from the response headers, then handleResponse turns the
 * finished Response into a RestMethodResult on the scheduler. Cache hits, errors and finished
 * responses all end in completeRequest. The handler and request are built lazily and reused,
 * except that continueRequest discards the request to rebuild it.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Request;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestClient;
import oracle.mobile.cloud.internal.rest.RestClientCallback;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestMethodType;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * The Class AbstractRestProcessor handles the rest request and response.
 */
public abstract class AbstractRestProcessor extends AbstractProcessor implements GetRequestCompressor.GetRequestCompressorCallback
{
    /**
     * Log tag is the class name with the package name and its dot cut off, which leaves just
     * AbstractRestProcessor.
     */
    private static String TAG = AbstractRestProcessor.class.getName().substring(AbstractRestProcessor.class.getPackage().getName().length()+1);

    /** The m uri. */
    private URI              mUri;

    /** The m path. */
    private String           mPath;

    /** The m identity. */
    private Identity         mIdentity;

    /** The m method type. */
    private int              mMethodType;

    private SyncPolicy       mPolicy;

    /** The m data stream. */
    private InputStream      mDataStream;

    /**
     * Stays unknown for stream bodies; only the String-body constructor replaces it with an exact
     * byte count.
     */
    private int              mBodyLength    = Request.UnknownBodyLength;

    private RestProcessorCallback mProcessorCallback;

    /**
     * Refreshed from SyncStore in execute and again in doRequest just before sending, and handed
     * to the handler by createHandler.
     */
    protected int            dbGeneration;

    /**
     * Set once a result has come from serviceFromCache instead of the network; read through
     * servicedFromCache.
     */
    private boolean          fromCache = false;

    private String rawPath;

    /**
     * True only when the compressor let this processor start its own network call; completeRequest
     * then calls completeNetworkRequest for it.
     */
    boolean releaseCompressorRequest = false;

    /**
     * Instantiates a new abstract rest processor.
     * 
     * @param identity
     *            the identity
     * @param path
     *            the path
     * @param policy
     *            the policy
     * @param method
     *            the method
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */

    public AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, int method,
                                 int resourceKind) throws
        IOException
    {
        // The lazy-persistence flag comes from the synchronizer worker settings when the caller
        // does not give one.
        this(identity, objectClass, path, policy, (String) null, method, resourceKind, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());
    }
    /**
     * Instantiates a new abstract rest processor.
     *
     * @param identity
     *            the identity
     * @param path
     *            the path
     * @param policy
     *            the policy
     * @param method
     *            the method
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */

    public AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, int method,
                                 int resourceKind, boolean lazyLoad) throws
        IOException
    {
        this(identity, objectClass, path, policy, (String) null, method, resourceKind, lazyLoad);
    }


    /**
     * Instantiates a new abstract rest processor.
     * 
     * @param identity
     *            the identity
     * @param path
     *            the path
     * @param policy
     *            the policy
     * @param bodyString
     *            the body string
     * @param method
     *            the method
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */

    public AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, String bodyString, int method,
                                 int resourceKind) throws
        IOException
    {
        this(identity, objectClass, path, policy, bodyString, method, resourceKind, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());
    }

    public AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, String bodyString, int method,
                                 int resourceKind, boolean lazyPersistence) throws
        IOException
    {
        // A null body becomes an empty stream, so mDataStream is never null on this path.
        this(identity, objectClass, path, policy, new ByteArrayInputStream( bodyString == null ? new byte[0] : bodyString.getBytes()), method, resourceKind, lazyPersistence);
        // Length in bytes of the default-charset encoding, not in characters; for example "abc"
        // gives 3, and null gives 0 rather than the unknown length.
        mBodyLength = (null == bodyString) ? 0 : bodyString.getBytes().length;
    }

    /**
     * Instantiates a new abstract rest processor.
     * 
     * @param identity
     *            the identity
     * @param path
     *            the path
     * @param policy
     *            the policy
     * @param dataStream
     *            the data stream
     * @param method
     *            the method
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */

    public AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, InputStream dataStream,
                                 int method, int resourceKind) throws
        IOException
    {
        // Stream bodies always pass true for lazy loading here, not the value from settings.
        this(identity, objectClass, path, policy, dataStream, method, resourceKind, true);
    }

    /**
     * Copied into the request headers once, when buildRequest first runs; changes made after that
     * have no effect on the built request.
     */
    private Map customHeaders = null;
    private Request request = null;
    private Class objectClass;
    private AbstractHandler handler;
    private int resourceKind;
    private String savePath = null;
    /**
     * This initializer runs before every constructor body and reads the worker settings, so the
     * synchronizer worker must be reachable at construction; each constructor then overwrites the
     * value with its own argument.
     */
    boolean lazyLoad = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence();

    /**
     * Only stores inputs; the URI, mPath, handler and request are all derived later, when execute
     * or getRequest first runs.
     */
    public AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, InputStream dataStream,
                                 int method, int resourceKind, boolean lazyLoad) throws
        IOException
    {
        mIdentity = identity;
        mMethodType = method;
        mPolicy = policy;
        mDataStream = dataStream;
        this.objectClass = objectClass;
        this.resourceKind = resourceKind;
        rawPath = path;
        this.lazyLoad = lazyLoad;
    }

    /**
     * Used for calls with no request body; the save path is passed on to the request in
     * buildRequest.
     */
    public AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, int method, int resourceKind, boolean lazyLoad, String savePath) throws
        IOException {
        mIdentity = identity;
        mMethodType = method;
        mPolicy = policy;
        mDataStream = null;
        this.objectClass = objectClass;
        this.resourceKind = resourceKind;
        rawPath = path;
        this.lazyLoad = lazyLoad;
        this.savePath = savePath;
    }

    /**
     * A path counts as a service path when it starts with the settings base URL, compared in upper
     * case, or has no http or https scheme at all. For example, "items/5" gives true, while an
     * absolute https path outside the base URL gives false.
     */
    private boolean isSyncServiceUri(String path)
    {
        if (path.toUpperCase(Locale.getDefault()).startsWith(SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getBaseURL().toUpperCase(Locale.getDefault())))
            return true;
        else if (!path.toUpperCase(Locale.getDefault()).startsWith("HTTP://") && !path.toUpperCase(Locale.getDefault()).startsWith("HTTPS://"))
            return true;
        return false;
    }

    /**
     * Must be set before the request is first built, since buildHeaders reads it only then.
     */
    public void setCustomHeaders(Map map)
    {
        this.customHeaders = map;
    }

    protected Map getCustomHeaders()
    {
        return customHeaders;
    }


    /**
     * Gets the policy.
     * 
     * @return the policy
     */
    protected SyncPolicy getPolicy()
    {
        return mPolicy;
    }

    /**
     * Gets the method type.
     * 
     * @return the method type
     */
    public int getMethodType()
    {
        return mMethodType;
    }

    /**
     * Gets the path.
     * 
     * @return the path
     */
    public String getPath()
    {
        return mPath;
    }

    /**
     * A non-null result means the cache answered the call and no network request is made.
     */
    protected abstract RestMethodResult serviceFromCache() throws Exception;

    public void setCallback(RestProcessorCallback processorCallback)
    {
        mProcessorCallback = processorCallback;
    }

    public void setDbGeneration(int dbGeneration)
    {
        this.dbGeneration = dbGeneration;
    }

    public boolean servicedFromCache()
    {
        return fromCache;
    }

    /**
     * Order matters: the generation is captured, buildHandler resolves the URI and may create a
     * handler, the cache is tried, and only then is the request built and offered to the
     * compressor.
     */
    @Override
    public void execute() throws Exception
    {
        dbGeneration = SyncStore.getDBGeneration();

        RestMethodResult restResult;

        buildHandler();

        if (Logger.isLoggable(0))
            Logger.debug(TAG,"Executing " + RestMethodType.getVerbFromType(mMethodType) + " on " + mUri);

        try
        {
            restResult = serviceFromCache();

            // A cached result completes the call at once and marks it as served from cache.
            if( restResult != null && !servicedFromCache())
            {
                fromCache = true;
                completeRequest(restResult);
                return;
            }
        }
        catch (Exception ex)
        {
            if (Logger.isLoggable(2))
                Logger.error(TAG,"Exception servicing from cache", ex);

            // A cache failure is reported to the callback as an error result instead of falling
            // through to the network.
            restResult = new RestMethodResult(ex);
            completeRequest(restResult);
            return;
        }

        getRequest();

        // When the compressor declines, nothing is sent here and the flag stays false, so
        // completeRequest will not call completeNetworkRequest for this processor.
        if( GetRequestCompressor.getCompressor().tryStartNetworkRequest(request, this))
        {
            releaseCompressorRequest = true;
            doRequest(request);
        }
        else
            releaseCompressorRequest = false;
    }

    /**
     * Runs on the worker scheduler rather than the calling thread. Any exception is turned into an
     * error result, so the callback still hears about the call.
     */
    @Override
    public void continueRequest()
    {
        final AbstractRestProcessor processor = this;

        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().
            schedule(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        // Clearing the request makes getRequest build a fresh one, with new
                        // headers and a new RestClientCallback.
                        request = null;
                        getRequest();
                        RestMethodResult restResult;
                        // The cache is checked again before going to the network. Unlike execute,
                        // any non-null result is used here, whatever fromCache already holds.
                        restResult = serviceFromCache();

                        if (restResult != null) {
                            fromCache = true;
                            completeRequest(restResult);
                            return;
                        }

                        if (GetRequestCompressor.getCompressor().tryStartNetworkRequest(processor.request, processor)) {
                            processor.releaseCompressorRequest = true;
                            doRequest(processor.request);
                        } else
                            processor.releaseCompressorRequest = false;
                    } catch (Exception ex) {
                        if (Logger.isLoggable(2))
                            Logger.error(TAG, "Exception in processor!", ex);

                        completeRequest(new RestMethodResult(ex));
                    }
                }
            });

    }

    /**
     * The generation is captured right before the send; the response comes back through the
     * RestClientCallback built into the request.
     */
    private void doRequest(Request request) throws Exception
    {
        dbGeneration = SyncStore.getDBGeneration();

        RestWorker.getWorker().execute(request);
    }

    /**
     * Moves response processing onto the scheduler. buildResult runs first, then the handler's
     * processResponse, and any exception from either replaces the result with an error result
     * before completeRequest runs exactly once.
     */
    private void handleResponse(final Response response)
    {
        final AbstractRestProcessor processor = this;

        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().
            schedule(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RestMethodResult result;
                        try
                        {
                            result = buildResult(response);
                            if (Logger.isLoggable(0))
                                Logger.debug(TAG,"complete build result");

                            if (processor.handler != null)
                                processor.handler.processResponse(result, response);
                        }
                        catch (Exception ex)
                        {
                            if (Logger.isLoggable(2))
                                Logger.error(TAG,"Exception processing RestMethodResult", ex);

                            result = new RestMethodResult(ex);
                        }

                        completeRequest( result );
                    }
                });
    }

    /**
     * The processor callback runs before the compressor entry is released. An exception from the
     * callback is logged and swallowed, and it also skips the release that follows it in the same
     * try block.
     */
    protected void completeRequest( RestMethodResult result )
    {
        try
        {
            if( mProcessorCallback != null )
                mProcessorCallback.onComplete( this, result );

            if( releaseCompressorRequest )
                GetRequestCompressor.getCompressor().completeNetworkRequest(request);
        }
        catch (Exception ex)
        {
            if (Logger.isLoggable(2))
                Logger.error(TAG,"Exception invoking processorCallback!", ex);
        }
    }

    /**
     * Turns a Response into a RestMethodResult. A missing response gives code -1, and a transport
     * exception is wrapped. For a success status, DELETE reads the saved file while other methods
     * parse the body through the handler. A GET returning 304 yields a null resource, and any
     * other failure status tries to parse the error body, falling back to the raw response text.
     */
    private RestMethodResult buildResult( Response response ) throws UnsupportedEncodingException
    {
        RestMethodResult result = null;

        if( response == null )
        {
            if (Logger.isLoggable(2))
                Logger.error(TAG,"Got no response for " + RestMethodType.getVerbFromType(mMethodType) +
                            " on uri " + mUri.toString() );

            result = new RestMethodResult( -1, "Cloud call failed unexpectedly!");
        }
        else if( response.getException() != null )
        {
            if (Logger.isLoggable(2))
                Logger.error(TAG,"Got exception for " + RestMethodType.getVerbFromType(mMethodType) +
                            " on uri " + mUri.toString() + " exception: " + response.getException() );
            result = new RestMethodResult(response.getException());
        }
        else
        {
            int statusCode = response.getStatus();

            // Success is judged per method type, so the same status code may count differently for
            // different verbs.
            if( RestClient.isResponseCodeSuccess(mMethodType, statusCode) )
            {
                if (Logger.isLoggable(0))
                    Logger.debug(TAG,"Got status code " + statusCode + " for " + RestMethodType.getVerbFromType(mMethodType) +
                            " on uri " + mUri.toString() );

                // method type 4 is DELETE
                if( mMethodType != 4 )
                {
                    if (Logger.isLoggable(0))
                        Logger.debug(TAG,"Begin to process non-delete type response");

                    try {
                        String responseBody = response.getResponseString();

                        String savedFilePath = response.getSavedFilePath();

                        InputStream bodyStream = response.getBodyStream();

                        if (Logger.isLoggable(0))
                            Logger.debug(TAG,"Completed get responseBody/savedFilePath/bodyStream");

                        // A success with no body string, no saved file and no body stream, such as
                        // a 200 with nothing attached, is reported as code -1.
                        if( responseBody.length() == 0 && savedFilePath.length() == 0 && bodyStream == null )
                        {
                            if (Logger.isLoggable(2))
                                Logger.error(TAG,"Got no response body, unexpected! status code: " + statusCode + " for " +
                                    RestMethodType.getVerbFromType(mMethodType) + " on uri " + mUri.toString() );

                            result = new RestMethodResult( -1, "Missing response body from cloud!" );
                        }

                        if( result == null ) {
                            if (Logger.isLoggable(0))
                                Logger.debug(TAG,"Begin to parse regular response");

                            SyncResource resource = parseResponse(response);

                            result = new RestMethodResult(statusCode, resource);
                        }
                    }
                    catch (Exception ex)
                    {
                        if (Logger.isLoggable(2))
                            Logger.error(TAG,"Got exception deserializing response for " + RestMethodType.getVerbFromType(mMethodType) +
                            " on uri " + mUri.toString() + " exception: " + ex );

                        result = new RestMethodResult(ex);
                        // Keeps the HTTP status on the exception result, so callers can see the
                        // call reached the server but could not be parsed.
                        result.setStatusCode(statusCode);
                    }
                }
                else
                {
                    // For DELETE, the result text is only the first line of the saved response
                    // file, or null when there is none.
                    String responseBody = contentOfResponse(response);

                    result = new RestMethodResult(responseBody, statusCode);
                }
            }
            else
            {
                // method type 1 is GET
                if( mMethodType == 1 && statusCode == HttpURLConnection.HTTP_NOT_MODIFIED )
                {
                    // not modified, nothing to do
                    result = new RestMethodResult( statusCode, (SyncResource)null);
                }
                else
                {
                    try
                    {
                        // try to deserialize the error response; fall back to the raw response string
                        SyncResource resource = parseResponse(response);

                        result = new RestMethodResult(statusCode, resource);
                    }
                    catch (Exception e)
                    {
                        if (Logger.isLoggable(1))
                            Logger.info(TAG,"Got error or unexpected status code " + statusCode + " for " + RestMethodType.getVerbFromType(mMethodType) +
                                        " on uri " + mUri.toString() );

                        // The raw response text becomes the error message, with a fixed default
                        // when that text is null or empty.
                        result = new RestMethodResult( statusCode, response.getResponseString() );

                        if (null == result.getErrorMessage() || result.getErrorMessage().length() == 0)
                            result.setErrorMessage("Cloud call failed!");
                    }


                    if (Logger.isLoggable(1))
                        Logger.info(TAG,"Got error or unexpected status code " + statusCode + " for " + RestMethodType.getVerbFromType(mMethodType) +
                                    " on uri " + mUri.toString() );

                    if( result == null )
                    {
                        result = new RestMethodResult( statusCode, response.getResponseString() );

                        if (null == result.getErrorMessage() || result.getErrorMessage().length() == 0)
                            result.setErrorMessage("Cloud call failed!");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first line of the file the response was saved to, or null when the file does not
     * exist or reading it fails. The file is read with the platform default charset, and an IO
     * error is only printed.
     */
    private String contentOfResponse(final Response response){
        String fPath = response.getSavedFilePath();
        String firstLine = null;
        File file = new File(fPath);
        if(file.exists()){
            try {
                BufferedReader input =  new BufferedReader(new FileReader(fPath));
                try {
                    firstLine = input.readLine();

                } finally {
                    input.close();
                }
            } catch(IOException ex){
                ex.printStackTrace();
            }
        }
        return firstLine;
    }

    /**
     * Does nothing once a request exists. For an unknown kind, it looks up the kind cached for
     * mPath in the sync store and switches the object class to JsonResourceObject. If the kind is
     * still unknown on an absolute non-service URL outside MCS mode, the path is treated as a
     * file. Otherwise no handler is made yet, and onHeadersAvailable chooses it later.
     */
    private void buildHandler() throws Exception
    {
        if( request != null )
            return;

        buildURI();

        if (resourceKind == ResourceKind.ResourceKindUnknown) {
            resourceKind = SyncStoreManager.getManager().getSyncStore().getCachedResourceKind(mPath);

            objectClass = JsonResourceObject.class;

            if ((resourceKind == ResourceKind.ResourceKindUnknown) && !isSyncServiceUri(mPath) &&
                    !SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode())
                resourceKind = ResourceKind.ResourceKindFile;
        }

        createHandler();

    }

    /**
     * Built at most once until continueRequest clears it. The headers, body stream, no-cache flag
     * and maximum cached file size are fixed at this point.
     */
    private void buildRequest() throws Exception
    {
        if( request != null )
            return;


        request = new Request(mMethodType, mUri, buildHeaders(), mDataStream, mBodyLength, getRestClientCallback(), mPolicy.getNoCache(),
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getMaxCachedFileSize());

        if (savePath != null)
            request.setSavePath(savePath);
    }

    /**
     * A relative or service path is joined to the identity base URL with exactly one slash between
     * them. For example, base "b/" with path "/items", or base "b" with path "items", both give
     * "b/items". An absolute path already under the settings base URL, or any other absolute URL,
     * is used unchanged.
     */
    private void buildURI()
    {
        String uri;

        if( isSyncServiceUri(rawPath) && !rawPath.toUpperCase(Locale.getDefault()).startsWith(SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getBaseURL().toUpperCase(Locale.getDefault())) )
        {
            uri = mIdentity.getBaseURL();

            if( uri.endsWith("/") )
            {
                if( rawPath.startsWith("/"))
                    uri = uri + rawPath.substring(1);
                else
                    uri = uri + rawPath;
            }
            else
            {
                if( rawPath.startsWith("/"))
                    uri = uri + rawPath;
                else
                    uri = uri + "/" + rawPath;
            }
        }
        else
            uri = rawPath;


        // rebuild the query string with its parameters sorted by name
        try
        {

            URI u = new URI(uri);

            // The query is rebuilt only when the string contains a question mark.
            int qIndex = uri.indexOf("?");

            if (qIndex != -1)
            {
                // TreeMap orders names naturally, so "?b=2&a=1" becomes "?a=1&b=2"; a repeated
                // name keeps only its last value.
                TreeMap queryParams = getQueryParams(u);

                boolean firstParam = true;
                String query = "";

                Iterator iter = queryParams.keySet().iterator();

                while (iter.hasNext())
                {
                    String param = (String) iter.next();

                    String value = (String) queryParams.get(param);

                    if (!firstParam)
                        query = query + "&";
                    else
                        firstParam = false;

                    // A parameter with an empty value is written as "name=" with nothing after it.
                    query = query + param + "=";

                    if ((null != value) && (value.length() != 0))
                        query = query + value;
                }

                // Keeps everything up to and including the question mark, then appends the sorted
                // query.
                uri = uri.substring(0, qIndex + 1);

                if (query.length() != 0)
                    uri = uri + query;
                else if (uri.endsWith("?")) // if no query parameters
                    uri = uri.substring(0, uri.length() - 1);   // then remove the question mark
                // Only the last character of the whole URI is checked, so "?x=1&y" becomes
                // "x=1&y=" and then "x=1&y", while an empty value earlier in the query keeps its
                // "=".
                if (uri.endsWith("=")) // if query param has no value
                    uri = uri.substring(0, uri.length() - 1);   // then remove the equals

                u = new URI(uri);
            }

            mUri = u;

            // For service URIs mPath is the part after the identity base URL, with its leading
            // slash removed. It names the resource in the store and the handlers. Other URIs use
            // the full URI as their path.
            if( isSyncServiceUri(rawPath) )
            {
                mPath = uri.substring(mIdentity.getBaseURL().length());

                if (mPath.startsWith("/"))
                    mPath = mPath.substring(1);
            }
            else
                mPath = uri;
        }
        catch (URISyntaxException e)
        {

            if (Logger.isLoggable(2))
                Logger.error(TAG,"Bad URI: " + uri, e );

            // A path that cannot be parsed leaves mUri null and mPath unchanged, and the error is
            // only logged.
            mUri = null;
        }
    }

    /**
     * Splits the raw query, so percent-encoding is kept as it arrived. A null URI or a URI with no
     * query gives an empty map. Each piece is cut at its first "=", so "a=b=c" gives name "a" with
     * value "b=c", and "flag" with no "=" gives an empty value.
     */
    protected TreeMap getQueryParams(URI uri)
    {
        TreeMap queryParams = new TreeMap();

        if (null == uri)
            return queryParams;

        String query = uri.getRawQuery();

        if (null == query)
            return queryParams;

        String params[] = splitString(query, "&");

        for (int i = 0; i < params.length; i++)
        {
            String param = params[i];

            param = param.trim();

            int ix = param.indexOf("=");

            if (-1 == ix) // if no value specified
                ix = param.length();

            String name = param.substring(0, ix).trim();

            String value;

            if (ix >= param.length())
                value = "";
            else
                value = param.substring(ix + 1).trim();

            queryParams.put(name, value);
        }

        return queryParams;
    }

    /**
     * Empty pieces are dropped, so "a&&b&" gives ["a", "b"]. The separator must be one character
     * long, because the scan resumes one character past each match.
     */
    protected String[] splitString(String str, String sep)
    {
        List strings = new ArrayList();
        int ix;
        int ix0 = 0;

        while (ix0 < str.length() && (ix = str.indexOf(sep, ix0)) != -1)
        {
            String s = str.substring(ix0, ix);

            if (s.length() != 0)
                strings.add(s);

            ix0 = ix + 1;
        }
        if (ix0 < str.length())
        {
            String s = str.substring(ix0);

            if (s.length() != 0)
                strings.add(s);
        }

        String ss[] = new String[strings.size()];

        for (int i = 0; i < strings.size(); i++)
            ss[i] = (String) strings.get(i);

        return ss;
    }

    /**
     * Service URIs, and outside MCS mode any URL the worker reports a redirect for, get JSON
     * accept and content-type headers, the app id, the tenant name and the auth header. The
     * subclass hook runs next, and custom headers are applied last, so they override both.
     */
    private Map buildHeaders() throws Exception
    {
        HashMap headers = new HashMap<String,String>();

        if (isSyncServiceUri(mUri.toString()) || (
                !SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode() &&
                        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getRedirectedUrl(new URL(mUri.toString())) != null))
        {
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
            headers.put("X-Sync-AppId", mIdentity.getAppId());

            headers.put("X-ID-TENANT-NAME", mIdentity.getTenantName());
            Request.setAuthHeader(headers, mIdentity.getUserName(), mIdentity.getPassword());
        }
        setHeaders(headers);

        if (customHeaders != null)
        {
            Iterator iter = customHeaders.keySet().iterator();

            while (iter.hasNext())
            {
                String name = (String) iter.next();
                String value = (String) customHeaders.get(name);

                headers.put(name, value);

                // Names are compared case-sensitively. Authorization, Accept and Content-Type are
                // kept under their own names and also copied under X-Sync- prefixed names.
                if( name.compareTo("Authorization") == 0 )
                    headers.put("X-Sync-Authorization", value);
                else if( name.compareTo("Accept") == 0  )
                    headers.put("X-Sync-Accept", value);
                else if( name.compareTo("Content-Type") == 0  )
                    headers.put("X-Sync-Content-Type", value);
                else
                  headers.put( name, value); //Add all custom headers.
            }
        }

        return headers;
    }

    /**
     * Hook for subclasses. It runs after the default headers and before the custom headers, so
     * custom headers win on a name clash.
     */
    protected void setHeaders( Map headers ) throws Exception
    {
		//no-op
	}

    /**
     * A null expiry date never expires. A date equal to or before the current time counts as
     * expired.
     */
    protected boolean hasExpired(final Date nextExpiryAt )
    {
        if( nextExpiryAt == null )
            return false;

        Date currentDate = new Date();

        if( currentDate.compareTo( nextExpiryAt ) < 0 )
            return false;

        return true;
    }

    /**
     * The resource is unlocked, stamped with the sync time and the policy, then locked again.
     * Policy code 202 sets the next expiry to date plus expireAfter seconds; for example, 3600
     * gives one hour later. Codes 200 and 201 push it 100 years ahead, and any other code leaves
     * the next expiry untouched.
     */
    protected void applyPolicyToResource(final SyncResource resource, final Date date ) throws Exception
    {
        SyncPolicy policy = getPolicy();

        StorageResourceHelper.setReadonly(resource, false);

        resource.setLastSyncTime(date);

        resource.setEvictionPolicy(policy.getEvictionPolicy());
        resource.setExpirationPolicy(policy.getExpirationPolicy());

        Calendar cal = Calendar.getInstance();
        cal.setTime( date );

        if( policy.getExpirationPolicy() == 202 )
        {
            cal.add( Calendar.SECOND, policy.getExpireAfter() );

            resource.setNextExpiryAt(cal.getTime());
            resource.setExpireAfter(policy.getExpireAfter());
        }
        else if( policy.getExpirationPolicy() == 200 )
        {
            cal.add( Calendar.YEAR, 100 );
            resource.setNextExpiryAt( cal.getTime() );
        }
        else if( policy.getExpirationPolicy() == 201 )
        {
            cal.add( Calendar.YEAR, 100 );
            resource.setNextExpiryAt(cal.getTime());
        }

        StorageResourceHelper.setReadonly( resource, true );
    }

    /**
     * Requires a handler; one is created in buildHandler or in onHeadersAvailable before a body
     * can arrive.
     */
    private SyncResource parseResponse( Response response ) throws Exception
    {
        return handler.parseResponse(response);
    }

    /**
     * Called when headers arrive, before the body. Any of the three no-cache headers marks both
     * the request and the SyncPolicy given to the constructor as no-cache. On success, the type
     * headers choose the resource format and, if no handler exists yet, the handler kind. Finally
     * the handler sets where the request stores the body file, based on Content-Type.
     */
    private void onHeadersAvailable(int statusCode, Map headers) throws Exception
    {
        if (headers.containsKey("X-Sync-No-Cache") ||
                headers.containsKey("Oracle-Mobile-Sync-No-Store") ||
                headers.containsKey("Oracle-Mobile-SYNC-NO-STORE")) {
            request.setNoCacheToTrue();
            mPolicy.setNoCache(true);
        }

        if (RestClient.isResponseCodeSuccess(mMethodType, statusCode))
        {
            int format = AbstractHandler.ResourceFormat_Unknown;
            Object type = "";
            String typeString = "";
            if (headers.containsKey("X-OPCSS-ResourceType"))
            {
                type = headers.get("X-OPCSS-ResourceType");
                // Header values may be a single String or a List, in which case the first element
                // is used.
                if (type.getClass().equals(String.class)) typeString = (String)type;
                else typeString = ((List<String>)headers.get("X-OPCSS-ResourceType")).get(0);

                format = AbstractHandler.ResourceFormat_SyncService;

                // A type of "other" that carries a secondary type header switches to the ADFbc
                // format and reads the type from that header.
                if ((typeString != null) && (typeString.compareTo("other") == 0) && headers.containsKey("X-Resource-Type"))
                {
                    type = headers.get("X-Resource-Type");

                    if (type.getClass().equals(String.class)) typeString = (String)type;
                    else typeString = ((List<String>)headers.get("X-Resource-Type")).get(0);

                    format = AbstractHandler.ResourceFormat_ADFbc;
                }
            }
            else if (headers.containsKey("Oracle-Mobile-Sync-Resource-Type"))
            {
                type = headers.get("Oracle-Mobile-Sync-Resource-Type");

                if (type.getClass().equals(String.class)) typeString = (String)type;
                else typeString = ((List<String>)headers.get("Oracle-Mobile-Sync-Resource-Type")).get(0);

                format = AbstractHandler.ResourceFormat_MCS;
            }

            if (null == handler)
            {
                // "collection" and "item" are matched ignoring case. Any other type, including the
                // empty string when no type header was sent, gives a file handler.
                if (0 == typeString.compareToIgnoreCase("collection"))
                {
                    objectClass = JsonResourceObject.class;

                    resourceKind = ResourceKind.ResourceKindCollection;

                    createHandler();
                }
                else if (0 == typeString.compareToIgnoreCase("item"))
                {
                    objectClass = JsonResourceObject.class;

                    resourceKind = ResourceKind.ResourceKindObject;

                    createHandler();
                }
                else
                {
                    resourceKind = ResourceKind.ResourceKindFile;

                    createHandler();
                }
            }

            handler.setResourceFormat(format);
        }

        if (null != handler)
        {
            Object contentType = "";
            String ct = "";

            contentType = headers.get("Content-Type");

            if( contentType != null )
                if (contentType.getClass().equals(String.class)) ct = (String)contentType;
                else ct = ((List<String>)headers.get("Content-Type")).get(0);

            getRequest().setFileStoragePath(getHandler().getFileStoragePath(ct));
        }
    }

    /**
     * An existing handler only gets the current generation. Object, collection and file kinds each
     * get their own handler, and an unknown kind leaves handler null. Each handler takes the
     * lazy-persistence flag from worker settings, not from the lazyLoad field.
     */
    private void createHandler() throws IOException
    {
        if( handler != null ) {
            handler.setDbGeneration(dbGeneration);
            return;
        }

        if (resourceKind == ResourceKind.ResourceKindObject)
            handler = new ObjectHandler(mIdentity, objectClass, mPath, mPolicy, mMethodType, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());
        else if (resourceKind == ResourceKind.ResourceKindCollection)
            handler = new CollectionHandler(mIdentity, objectClass, mPath, mPolicy, mMethodType, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());
        else if (resourceKind == ResourceKind.ResourceKindFile)
            handler = new FileHandler(mIdentity, mPath, mPolicy, mMethodType, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());

        if( handler != null )
            handler.setDbGeneration(dbGeneration);
    }

    protected AbstractHandler getHandler()
    {
        return handler;
    }

    /**
     * Builds the handler first if needed, because buildHandler also resolves mUri, which
     * buildRequest and buildHeaders need.
     */
    public Request getRequest() throws Exception
    {
        if( handler == null )
            buildHandler();

        buildRequest();

        return request;
    }

    /**
     * Sets the same field as setCallback.
     */
    public void setRestProcessorCallback(RestProcessorCallback callback)
    {
        mProcessorCallback = callback;
    }

    /**
     * Each call returns a new adapter. It sends completion to handleResponse and headers to
     * onHeadersAvailable, and passes progress and body writing on to the processor callback.
     */
    public RestClientCallback getRestClientCallback()
    {
        return new RestClientCallback()
        {
            @Override
            public void onComplete(Response response)
            {
                handleResponse(response);
            }

            @Override
            public void onHeadersDownloaded( int code, Map headers) throws Exception
            {
                onHeadersAvailable( code, headers );
            }

            @Override
            public void onFileDownloadProgressUpdate(long current, long total) throws Exception
            {
                if( mProcessorCallback != null )
                    mProcessorCallback.onFileDownloadProgressUpdate( current, total);
            }

            // Without a processor callback the output stream is closed without writing, so no body
            // is sent from here.
            @Override
            public void onPopulateBodyStream(OutputStream toWriteTo) throws Exception
            {
                // read from our app if available
                if( mProcessorCallback != null )
                    mProcessorCallback.onPopulateBodyStream(toWriteTo);
                else
                    toWriteTo.close();
            }
        };
    }
}
