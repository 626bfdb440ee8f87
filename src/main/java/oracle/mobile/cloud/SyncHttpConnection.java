/*
 * Carries out an HTTP request through the shared Synchronizer worker, not a direct socket, while
 * presenting the HttpConnection interface. Callers set the method and headers while the connection
 * is in SETUP. The first response accessor, or close, runs prepareResponse: it builds a SyncPolicy
 * from the X-Sync-* request headers, moves the state to CONNECTED and sends the request through
 * the inner SyncClientCall. SyncClientCall hands the work to the Synchronizer and blocks the
 * calling thread on a lock until a callback stores the response code, message, headers and input
 * stream on the connection. For POST, PUT and PATCH the body stream comes from openOutputStream,
 * and it is flushed and closed before the response is awaited. For fetch policies 105 and 106 a
 * second, non-blocking call may fetch the resource from the service and report the result to the
 * lifecycle listener.
 */
package oracle.mobile.cloud;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.microedition.io.HttpConnection;

import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.SynchronizerRequestCallback;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.utils.Logger;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

/**
 * Class <code>SyncHttpConnection</code> is a javax.microedition type of HttpConnection implementation that can communicate with all 
 * the remote resources through the HTTP protocol.
 *
 */
public class SyncHttpConnection implements HttpConnection {

	public static final String PATCH = "PATCH";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";

	/**
	 * Lifecycle states. A connection is in SETUP until prepareResponse first runs, CONNECTED after
	 * that, and CLOSED once close() runs. Setters only accept changes in SETUP, and every accessor
	 * that prepares the response throws in CLOSED.
	 */
	private static final int CONNECTED = 1;
	private static final int CLOSED = 2;
	private static final int SETUP = 0;

	/**
	 * Created lazily by prepareOutputStream or prepareResponse, whichever runs first, and shared
	 * by both. This lets getResponse see that a body stream already exists, so it does not submit
	 * the write a second time.
	 */
	private SyncClientCall call = null;
  private String url;
  private URL urlObject;
  private InputStream inputStream;
  private OutputStream outputStream;
  private String requestMethod = "GET";
  /**
   * Keys are stored exactly as passed to setRequestProperty. The map itself goes to the
   * Synchronizer on each call, and a background refresh connection shares it by reference.
   */
  private Map requestHeaders = new HashMap();
  /**
   * Replaced as a whole by a callback through setResponseHeaders. Lookups by name in
   * getHeaderField ignore case, but the keys keep their original case.
   */
  private Map responseHeaders = new HashMap();
  private String responseMessage;

  /**
   * -1 means the header has not been read yet. These fields are filled lazily from the response
   * headers and then cached.
   */
  private long lastModified = -1;
  private long date = -1;
  private String contentType;
  private String encoding;
  private long contentLength = -1;
  private int responseCode = -1;
  private int status = SETUP;
  private boolean outputStreamOpened = false;

  /**
   * The class name without its package prefix, for example "SyncHttpConnection" here. It is used
   * as the debug log tag.
   */
  private static String TAG = SyncHttpConnection.class.getName().substring(SyncHttpConnection.class.getPackage().getName().length() + 1);
  
	public SyncHttpConnection(String url) throws MalformedURLException {

      if (url==null)
        throw new IllegalArgumentException("url must not be null");
      
      this.url = url;
      
      // The URL is parsed once here, and the getters and the policy lookup reuse it. A malformed
      // string fails at construction with MalformedURLException.
      urlObject = new URL(url);
	}
  
  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getURL()
   */
  public String getURL() {
	  return url;
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getProtocol()
   */
  public String getProtocol() {
    return urlObject.getProtocol();
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getHost()
   */
  public String getHost() {
    return urlObject.getHost();
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getFile()
   */
  public String getFile() {
    return urlObject.getFile();
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getRef()
   */
  public String getRef() {
    return urlObject.getRef();
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getQuery()
   */
  public String getQuery() {
    return urlObject.getQuery();
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getPort()
   */
  public int getPort() {
    return urlObject.getPort();
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getRequestMethod()
   */
  public String getRequestMethod() {
    return requestMethod;
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#setRequestMethod(java.lang.String)
   */
  public void setRequestMethod(String method) throws IOException {
    if (status == CLOSED)
      throw new IOException("IO operations can not be invoked if the connection is closed");
    if (status == CONNECTED)
      throw new IOException("Can not set request method once connected");
    if (!method.equalsIgnoreCase(HttpConnection.GET) &&
        !method.equalsIgnoreCase(DELETE) &&
        !method.equalsIgnoreCase(HttpConnection.POST) &&
        !method.equalsIgnoreCase(PUT) &&
        !method.equalsIgnoreCase(PATCH))
      throw new IllegalArgumentException("Request method unknown");

    // Once the output stream is open, a new method is accepted without error but not stored. The
    // body stream was already obtained for the earlier method.
    if (!outputStreamOpened) {
      requestMethod = method;
    }
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getRequestProperty(java.lang.String)
   */
  public String getRequestProperty(String key) {
    return (String) requestHeaders.get(key);
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#setRequestProperty(java.lang.String, java.lang.String)
   */
  public void setRequestProperty(String key, String value) throws IOException {
    if (status == CLOSED)
      throw new IOException("IO operations can not be invoked if the connection is closed");
    if (status == CONNECTED)
      throw new IOException("Can not set request parameters once connected");
    if (key == null || key.equalsIgnoreCase(""))
      throw new IllegalArgumentException("Request property key can not be null/blank");

    // As with the method, headers set after openOutputStream are dropped without error. The policy
    // for the write was already built from the earlier headers.
    if(!outputStreamOpened)
      requestHeaders.put(key, value);
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getResponseCode()
   */
  public int getResponseCode() throws IOException 
  {  
    // Any response getter sends the request on first use. Later calls only return the values the
    // callback stored.
    prepareResponse();
    
    return responseCode;
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getResponseMessage()
   */
  public String getResponseMessage() throws IOException {
    prepareResponse();
    
    return responseMessage;
  }

  /**
   * Expiration is not supported; always returns 0.
   */
  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getExpiration()
   */
  public long getExpiration() {
    return 0;
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getDate()
   */
  public long getDate() throws IOException {
    prepareResponse();
    
    // The Date header is parsed once and cached. If it is absent or does not parse, the field
    // stays -1 and the caller gets 0.
    if (date == -1)
       date = getHeaderFieldDate("date", -1);
      
    return (date == -1) ? 0 : date;
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getLastModified()
   */
  public long getLastModified() throws IOException {
    prepareResponse();
    
    // Same caching as getDate. A missing or unparseable Last-Modified header is reported as 0.
    if (lastModified == -1)
      lastModified = getHeaderFieldDate("last-modified", -1);
      return (lastModified == -1) ? 0 : lastModified;
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getType()
   */
  public String getType() {
    try
    {
      // An IOException here, including the one thrown for a closed connection, is turned into a
      // null return, because getType declares no checked exception.
      prepareResponse();
      
      if (contentType == null)
         contentType = getHeaderField("Content-Type");
      return contentType;
    }catch (IOException io) {
      return null;
    }
	}

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getEncoding()
   */
	public String getEncoding() {
    
      try
    {
      prepareResponse();
	    
      // The header is cached after the first lookup. A missing header stays null and is looked up
      // again on the next call.
      if (encoding == null)
         encoding = getHeaderField("Content-Encoding");
      return encoding;
    } catch (IOException io)
        {
            return null;
        }
	}

  /* (non-Javadoc)
   * @see javax.microedition.io.HttpConnection#getLength()
   */
	public long getLength() {

      try
    {
      prepareResponse();
	    
      // -1 serves both as the "not read" marker and as the result when the header is absent or the
      // response cannot be prepared.
      if (contentLength == -1)
        contentLength = getHeaderFieldInt("Content-Length", -1);
      return contentLength;
    }catch (IOException e) 
        {
            return -1;
        }
	}

  /* (non-Javadoc)
   * @see javax.microedition.io.InputConnection#openInputStream()
   */
	public InputStream openInputStream() throws IOException {
    // Returns the stream the callback stored. It is null when the response had no resource and no
    // message.
    prepareResponse();
    
    return inputStream;
  }
  
  /* (non-Javadoc)
   * @see javax.microedition.io.ContentConnection#openDataInputStream()
   */
	public DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(openInputStream());
	}

  /* (non-Javadoc)
   * @see javax.microedition.io.Connection#close()
   */
  public void close() {   
    try{
      // Closing a connection still in SETUP first sends its request. Any IOException from that or
      // from the closes is ignored, and the finally block marks the connection CLOSED in every
      // case.
      prepareResponse();
      
      if (inputStream!=null)
      {
        inputStream.close();
        inputStream=null;
      }
      if (outputStream!=null)
      {
        outputStream.close();
        outputStream=null;
      }
    }catch(IOException ex){}//since closing, should not throw an exception, or this conforms to the spec.
    finally
    {
      status = CLOSED;
    }
	}
  /* (non-Javadoc)
   * @see javax.microedition.io.OutputConnection#openOutputStream()
   */
	public OutputStream openOutputStream() {
    // Repeated calls return the same stream. For GET and DELETE the stream is null, yet
    // outputStreamOpened still becomes true, which locks the method and headers from then on.
    if(outputStreamOpened)
      return outputStream;
    
    outputStream = prepareOutputStream();
    outputStreamOpened = true;
    
    return outputStream;
  }
  
  /* (non-Javadoc)
   * @see javax.microedition.io.ContentConnection#openDataOutputStream()
   */
  public DataOutputStream openDataOutputStream() {
    OutputStream outputStream = openOutputStream();

    // Passes the null stream for GET and DELETE through, rather than wrapping it.
    if (outputStream == null)
    	return null;
    
    else
      return new DataOutputStream(outputStream);
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.ContentConnection#getHeaderField(java.lang.String)
   */
	public String getHeaderField(String name) throws IOException {
	  // Keys are compared ignoring case, so "content-type" matches "Content-Type". A List value
	  // yields its last element, so ["a","b"] gives "b"; an empty list or any other type gives
	  // null. If two keys differ only in case, the one met first in HashMap order wins.
	  Map headers = getResponseHeaders();
	  if (headers != null){
	      Iterator iter = headers.keySet().iterator();
	      while (iter.hasNext()){
	        String headerKey = (String)iter.next();
	        if (headerKey != null && headerKey.length()!=0){
	          if (headerKey.compareToIgnoreCase(name)==0){
	            Object value = headers.get(headerKey);
	            if (value instanceof String)
	              return (String)value;
                else if (value instanceof List) {
                    List list = ((List)value);
                    return (list.size() > 0) ? (String)list.get(list.size()-1) : null;
                } else
	                return null;
	          }
            
	        }
	      }
	    }
	    return null;
      }
  
  /* (non-Javadoc)
   * @see javax.microedition.io.ContentConnection#getHeaderField(int)
   */
	public String getHeaderField(int index) throws IOException {		
      // The index follows the HashMap iteration order of the values. That order lines up with
      // getHeaderFieldKey for the same index while the map is unchanged. Values are cast straight
      // to String here, unlike in the lookup by name.
      List values = new ArrayList(getResponseHeaders().values());
      if(values.size()<=index){
        return null;
      }
      return (String)values.get(index);
	}

  /* (non-Javadoc)
   * @see javax.microedition.io.ContentConnection#getHeaderFieldInt(java.lang.String, int)
   */
  public int getHeaderFieldInt(String name, int def)
      throws IOException {
	String value = getHeaderField(name);
    if(value == null){
      return def;
    }
    // Integer.valueOf throws NumberFormatException for non-numeric header text, and that exception
    // reaches the caller.
    return Integer.valueOf(value).intValue();
  }

  /* (non-Javadoc)
   * @see javax.microedition.io.ContentConnection#getHeaderFieldKey(int)
   */
  public String getHeaderFieldKey(int index) throws IOException  {
	    List keys = new ArrayList(getResponseHeaders().keySet());
        if(keys.size()<=index){
          return null;
        }
        return (String)keys.get(index);
  }
  
  /* (non-Javadoc)
   * @see javax.microedition.io.ContentConnection#getHeaderFieldDate(java.lang.String, long)
   */
  public long getHeaderFieldDate(String name, long def)
      throws IOException {
    // Returns def when the header is absent or its text does not match the date pattern in
    // parseHttpDate.
    String time = getHeaderField(name);
    if (time == null) {
      return def;
    } else {
      try {
        	  return parseHttpDate(time).getTime();
      } catch (ParseException e) {
        return def;
      }
    }
  }
  
  private Map getResponseHeaders() throws IOException {      
    // Every header accessor goes through here, so reading any header sends the request first.
    prepareResponse();
  
    return responseHeaders;
  }
  
  private void setResponseHeaders(Map headers) {
    // Copies the map, so later changes to the callback's map do not reach this connection.
    this.responseHeaders = new HashMap(headers);
  }
  
  private void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  private void setResponseMessage(String responseMessage) {
    this.responseMessage = responseMessage;
  }

    private Map getRequestHeaders() {
    
      return requestHeaders;
    }
    
    private void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  private SyncPolicy getPolicy(String method) {
      // Starts from the Synchronizer's policy for this URL, then overrides fields from the
      // X-Sync-* request headers. Values are matched case-sensitively, and an unrecognised value
      // leaves that field as the Synchronizer set it. The method argument is not used.
      SyncPolicy policy = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSyncPolicyForUrl(
                                                                                                                             urlObject);
    
      if (getRequestProperty("X-Sync-Fetch-Policy") != null)
        {
          String fetchPolicy = getRequestProperty("X-Sync-Fetch-Policy");

          // Each recognised string sets the number shown. For example, "fetch-with-refresh" gives
          // 106, which prepareResponse handles separately.
          if (fetchPolicy.equals("from-service")) {
            policy.setFetchPolicy(101);
          } else if (fetchPolicy.equals("from-service-if-online")) {
            policy.setFetchPolicy(102);
          } else if (fetchPolicy.equals("from-cache")) {
            policy.setFetchPolicy(100);
          } else if (fetchPolicy.equals("service-on-cache-miss")) {
            policy.setFetchPolicy(104);
          } else if (fetchPolicy.equals("service-on-cache-miss-or-expiry")) {
            policy.setFetchPolicy(103);
          } else if (fetchPolicy.equals("form-cache-schedule-refresh")) {
            policy.setFetchPolicy(105);
          } else if (fetchPolicy.equals("fetch-with-refresh")) {
            policy.setFetchPolicy(106);
          }
        }
      
      if (getRequestProperty("X-Sync-Eviction-Policy") != null) 
        {
          String evictionPolicy = getRequestProperty("X-Sync-Eviction-Policy");

          if (evictionPolicy.equals("evict-on-exipiry-at-startup")) {
            policy.setEvictionPolicy(300);
          } else if (evictionPolicy.equals("manual-eviction")) {
            policy.setEvictionPolicy(301);
          }
        }

      if (getRequestProperty("X-Sync-Expiration-Policy") != null) 
        {
          String expirationPolicy = getRequestProperty("X-Sync-Expiration-Policy");
          if (expirationPolicy.equals("expire-on-restart")) {
            policy.setExpirationPolicy(200);
          } else if (expirationPolicy.equals("never-expire")) {
            policy.setExpirationPolicy(201);
          } else if (expirationPolicy.equals("expire-after")) {
            // "expire-after" takes effect only if X-Sync-Expire-After-Duration is also set. For
            // example, "3600" sets policy 202 and expireAfter 3600. Without the duration header
            // the expiration policy is left unchanged, and a non-numeric duration throws
            // NumberFormatException.
            String expireAfterString = getRequestProperty("X-Sync-Expire-After-Duration");
            if(expireAfterString != null)
            {
              policy.setExpirationPolicy(202);
              policy.setExpireAfter(Integer.valueOf(expireAfterString).intValue());
            }
          }
        }

        if (getRequestProperty("X-Sync-Update-Policy") != null) 
        {
          String updatePolicy = getRequestProperty("X-Sync-Update-Policy");
          if (updatePolicy.equals("update-if-online")) {
            policy.setUpdatePolicy(400);
          } else if (updatePolicy.equals("queue-if-offline")) {
            policy.setUpdatePolicy(401);
          }
        }

        // Only the exact string "true" turns caching off; any other value, including "TRUE", is
        // ignored.
        if(getRequestProperty("X-Sync-Dont-Cache") != null && getRequestProperty("X-Sync-Dont-Cache").equals("true"))
        {
          policy.setNoCache(true);
        }
        

        return policy;
  }
  
  private OutputStream prepareOutputStream(){
    String method = getRequestMethod();
    // The policy reflects the headers present when the output stream is first opened, which is why
    // later setter calls are dropped.
    SyncPolicy policy = getPolicy(method);
    if(call == null)
    {
      call = new SyncClientCall();
    }

    return call.prepareOutputStream(url, this, policy, method);
    
  }
  
  private Date parseHttpDate(String dateStr) throws ParseException {
      // A new formatter is created on each call, so no SimpleDateFormat instance is shared between
      // threads. The US locale lets English day and month names parse whatever the device locale
      // is.
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      return dateFormat.parse(dateStr);
  }
  
  private void prepareResponse() throws IOException   
  {       
    // The body runs only once per connection. In CONNECTED nothing is repeated, and in CLOSED the
    // accessor fails.
    if (status == SETUP) {
      String method = getRequestMethod();
      SyncPolicy policy = null;
      
//Get the stats from the synchronizer before sending the request.
      int cacheHitCountBefore = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getCacheHitCount();

      /* Check if the user is trying to pass Refresh policy. If so we need to sync up the app level config with the headers passed by the user */
      
      if(this.requestHeaders.containsKey("X-Sync-Refresh-Policy"))
      {
        // The refresh settings go to the Synchronizer's configuration. Then both refresh headers
        // are removed, so they are absent from the policies built below and from the request
        // itself. Each one is removed even if only that one was set.
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().setUpRefreshConfig(this.requestHeaders);
      }
    
    /* Remove the refresh headers */
    if(this.requestHeaders.containsKey("X-Sync-Refresh-Policy"))
    {
      this.requestHeaders.remove("X-Sync-Refresh-Policy");
    }
    if(this.requestHeaders.containsKey("X-Sync-Refresh-Interval"))
    {
      this.requestHeaders.remove("X-Sync-Refresh-Interval");
    }
        
      // The state is set before sending. If the request throws, later accessors therefore do not
      // send it again.
      status = CONNECTED;
      if (outputStreamOpened && outputStream != null) {
        // The body written through openOutputStream is flushed and closed before the thread waits
        // for the response.
        outputStream.flush();
        outputStream.close();
      }

      if(call == null)
       {
         call = new SyncClientCall();
       }
      policy = getPolicy(method);
      // Read once from the header-based policy. The same value picks the first call's policy and
      // decides whether a background refresh follows.
      int fetchPolicy = policy.getFetchPolicy();
      if(!method.equals(HttpConnection.GET) && (method != null))
      {
        // Non-GET methods use the header-based policy unchanged. getResponse either reuses an
        // already opened body stream or submits the write itself.
        call.getResponse(url, this, getPolicy(method), method, true);
      }
      /* First call should be from the cache .. if the policy was refresh */
      else if(105 == fetchPolicy)
      {
        // With 105, the blocking first call uses 100, the code getPolicy gives "from-cache". The
        // change is made on a policy fetched again from getPolicy.
        SyncPolicy firstCallPolicy = getPolicy(method);
        firstCallPolicy.setFetchPolicy(100);
        call.getResponse(url, this, firstCallPolicy, method, true);
      }
      else if (106 == fetchPolicy)
      {
        SyncPolicy firstCallPolicy = getPolicy(method);
        // With 106, the first call uses 103, the code for "service-on-cache-miss-or-expiry".
        firstCallPolicy.setFetchPolicy(103);
        call.getResponse(url, this, firstCallPolicy, method, true);
      }
      else
      {
        call.getResponse(url, this, getPolicy(method), method, true);
      }

      //Check if the policy was a refresh or a from-cache; if so, refresh from the service in the background
      int cacheHitCountAfter = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getCacheHitCount();
      // Because && binds tighter than ||, the hit-count test applies only to 106. A GET with 105
      // always refreshes; with 106 it refreshes only if the count rose. For example, a count of 4
      // before and 5 after triggers a refresh, while 4 and 4 does not.
      if((method.equals(HttpConnection.GET) || (method == null)) && ((105 == fetchPolicy) || (106 == fetchPolicy) && (cacheHitCountAfter > cacheHitCountBefore)) )
    
        {
          policy = getPolicy(method);
          // 101 is the code getPolicy gives "from-service".
          policy.setFetchPolicy(101);
          // The refresh uses its own call object with isSynchronous false, so this thread does not
          // block, and a connection of its own with the same request headers, so its callbacks
          // leave this connection's response alone. Its result goes to the lifecycle listener.
          SyncClientCall refreshCall = new SyncClientCall();
          SyncHttpConnection refreshConnection = new SyncHttpConnection(url);
          refreshConnection.requestHeaders = requestHeaders;
          refreshCall.getResponse(url, refreshConnection, policy, method, false);
        }
    } else if (status == CLOSED) {
      throw new IOException(
          "IO operations can not be invoked if the connection is closed");
    }
  }


/**
 * Links the Synchronizer's callbacks to the blocking HttpConnection calls. Each request method
 * submits work and then waits in blockCurrentThread until a callback stores its result on
 * connection and calls wakeupThread. One object can go through a body-stream wait and then a
 * response wait, because each finished wait clears done.
 */
@SuppressWarnings("unchecked")
private class SyncClientCall extends
  SynchronizerRequestCallback
  {

    /**
     * The handoff flag, guarded by lock. Because it stays set until a wait consumes it, a callback
     * that finishes before the wait starts is not lost.
     */
    private boolean done = false;
    private Object lock = new Object();

    private SyncResource resource = null;
    private SyncError error = null;

    /**
     * The body stream delivered by onPopulateBodyStream. A non-null value also tells getResponse
     * that the write was already submitted.
     */
    private OutputStream outputStream;
    /**
     * false for a background refresh. Then getResponse returns without waiting, and onSuccess
     * hands the resource to the listener instead of exposing its stream.
     */
    private boolean isSynchronous = true;
    private SyncHttpConnection connection;

    private Synchronizer getSynchronizer() {
      
        return SynchronizerWorkerManager.getManager().getSynchronizerWorker();

    }

    /** Stops the thread currently being used and waits on lock to be woken up */
    private void blockCurrentThread() {
      // The loop ends only when done was set by wakeupThread. Spurious wakeups and interrupts just
      // wait again, and done is cleared so the next wait on this object blocks afresh.
      boolean woken = false;
      
      do {
        synchronized(lock) {
          if (done) {
            done = false;
            woken = true;
          } else {
            try {
              lock.wait();
            } catch (InterruptedException e) {
                // it is ok not to care about the InterruptedException
            }
          }
        }
      } while (!woken);
      // Only an error with code -1 becomes an unchecked SyncException. For any other code the call
      // returns normally, with that code already stored as the response code.
      if (error != null && error.getCode() == -1) {
        throw new SyncException(error.toString());
      }
    }

    public OutputStream prepareOutputStream(String objectPath, final SyncHttpConnection conn, SyncPolicy policy, String method) {

      // GET and DELETE carry no body. For the other methods, the write is submitted and the thread
      // waits until a callback wakes it, normally onPopulateBodyStream.
      if(method.equals(HttpConnection.GET) || method.equals(DELETE))
        return null;

      connection = conn;
      
      Synchronizer synchronizer = getSynchronizer();
      
      // Methods are matched case-sensitively here, so only the upper-case spellings reach the
      // Synchronizer; any other spelling throws IllegalArgumentException.
      if (method.equals("POST")) {
          synchronizer.postResource(objectPath, conn.getRequestHeaders(), policy, this);
      } else if (method.equals(PUT)) {
          synchronizer.putResource(objectPath, conn.getRequestHeaders(), policy, this);
      } else if (method.equals(PATCH)) {
          synchronizer.patchResource(objectPath, conn.getRequestHeaders(), policy, this);
      } else {
          throw new IllegalArgumentException("Request method unknown");
      }

      blockCurrentThread();
      
      return outputStream;
      
    }
    
    public void getResponse(String objectPath, final SyncHttpConnection conn, SyncPolicy policy, String
                            methodType, boolean isSynchronous) throws IOException
      {
        // Every callback for this request writes its results to this connection.
        connection = conn;

        Synchronizer synchronizer = getSynchronizer();

        this.isSynchronous = isSynchronous;
        


        if (methodType!= null && !(methodType.equalsIgnoreCase(HttpConnection.GET)))
        {
          if(methodType.equalsIgnoreCase(DELETE))
          {
            synchronizer.deleteResource(objectPath, conn.getRequestHeaders(), policy, this);
          }
          else
          {
            // Runs only if no body stream exists yet. The write is submitted here and its stream
            // closed at once, with nothing written to it.
            if(outputStream == null)
            {
              prepareOutputStream(objectPath, conn, policy, methodType);
              if(outputStream != null)
              {
                outputStream.close();
              }

            }
          }
          
        }
        else
        {
          /* Added to support cases where the method type was not explicitly set */
          if(methodType == null)
          {
            // A null method is treated as GET and recorded on the connection.
            conn.requestMethod = HttpConnection.GET;
          }
          // The lazy-persistence flag is read from the Synchronizer settings on every GET.
          synchronizer.getResource(objectPath, conn.getRequestHeaders(), policy, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence(), this);
        }
        
                
        // A synchronous call waits here for a response callback. When it returns, the connection
        // fields hold the result.
        if (this.isSynchronous) {
          blockCurrentThread();
        }

        
    }

    private void wakeupThread() {
        // done is set under the lock before notify, so a wakeup that comes before the wait starts
        // is still seen by blockCurrentThread.
        synchronized(lock) {
          done = true;
          lock.notify();
        }
      }

    /* (non-Javadoc)
     * @see oracle.mobile.cloud.internal.SynchronizerCallback#onPopulateBodyStream(java.io.OutputStream)
     */
    @Override
    public void onPopulateBodyStream(OutputStream outputStream) throws Exception {

      // Stores the body stream and releases the thread waiting in prepareOutputStream, which
      // returns the stream to openOutputStream.
      this.outputStream = outputStream;
      
      wakeupThread();
    }

    @Override
    public void onSuccess(SyncResource syncResource, int httpStatusCode) {

    this.resource = syncResource;
      
      // A status of 0 leaves the response code as it was (-1 on a new connection) and clears the
      // message.
      if(httpStatusCode != 0)
      {
        connection.setResponseCode(httpStatusCode);
      }
      else
      {
        connection.setResponseMessage(null);
      }

      // Copies the resource's headers and adds X-Sync-Last-Sync-Time in epoch milliseconds plus
      // the cache hit and miss counts at completion time. Callers can read them through
      // getHeaderField.
      if (resource != null) {
        Map headers =
          new HashMap(resource.getHeaders());

        if (resource.getLastSyncTime() != null) {
            headers.put("X-Sync-Last-Sync-Time",
                Long.toString(resource.getLastSyncTime()
                    .getTime()));
        }

        headers.put("X-Sync-Cache-Hit-Count", String.valueOf(getSynchronizer().getCacheHitCount()));
        headers.put("X-Sync-Cache-Miss-Count", String.valueOf(getSynchronizer().getCacheMissCount()));

        connection.setResponseHeaders(headers);

        if (!isSynchronous)
          {
            // For a background refresh, the data stream is closed rather than handed over, and the
            // listener receives the resource. Any failure is rethrown as a SyncException.
            try{
                resource.getDataStream().close();
                Synchronizer synchronizer = SynchronizerWorkerManager.getManager().getSynchronizerWorker();
                SyncCacheLifeCycleListener callback = synchronizer.getSettings().getSynchronizerCallback();
                //If the callback is available, invoke the method to update the on the client side after completion of the background request.
                if(callback != null)
          {
              callback.onResourceUpdatedInBackground(resource, null);
            }
            }catch (Exception e) {
              throw new SyncException(e);
            }
          }
        else
          {
            try
            {
        InputStream dataStream = resource.getDataStream();
        if (dataStream != null)
        {
                connection.setInputStream(dataStream);
        }
            
            // An exact class comparison, so a subclass of ResourceFile does not match.
            if(resource.getClass().equals(ResourceFile.class))
            {
              ResourceFile resourceFile = (ResourceFile)resource;
              String filePath = resourceFile.getFilePath();

              // This reads the outer connection's headers. If X-Sync-File-Path-In-Stream is set to
              // any value, the stream holds the file path's bytes in the platform default charset
              // instead of the content.
              if((SyncHttpConnection.this.getRequestProperty("X-Sync-File-Path-In-Stream") != null) && (resourceFile.getFilePath() != null))
              {
                 connection.setInputStream(new ByteArrayInputStream(filePath.getBytes()));
              }
            }
        }
      catch (Exception e)
        {
          throw new SyncException(e);
        }
    }
      }
      else
      {
        // With no resource, the stream is set to null and the response headers are left unchanged.
        connection.setInputStream(null);
      }
      wakeupThread();

    }

    public void onSuccess(String responseString, int httpStatusCode) {

      // A status of 0 defaults to HTTP_OK, which is 200. The string becomes both the response
      // message and the body, encoded in the platform default charset.
      if(httpStatusCode != 0)
      {
        connection.setResponseCode(httpStatusCode);
      }
      else
      {
        connection.setResponseCode(HTTP_OK);
      }

      connection.setResponseMessage(responseString);

      if (responseString != null) {
          connection.setInputStream(new ByteArrayInputStream(responseString.getBytes()));
      } 
      wakeupThread();
    }

    public void onError(SyncError syncError) {
      Logger.logWithStack("SyncError: " + syncError);

      // Stored so blockCurrentThread can turn code -1 into an exception. The error's message text
      // becomes the body.
      error = syncError;
      
      connection.setResponseCode(error.getCode());
      connection.setResponseMessage(null);
      
      if (syncError.getMessage() != null) {
        connection.setInputStream(new ByteArrayInputStream(syncError.getMessage().getBytes()));
      }
      
        // The listener receives every such error, whether the call was synchronous or a background
        // refresh.
        if(SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback() != null)
          {
            SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback().onResourceUpdatedInBackground(null, syncError);
          }
      wakeupThread();
    }

    public void onError(SyncResource syncResource, int httpStatusCode) {
      // Handled like the resource form of onSuccess, but the cache counts are not added and
      // Content-Length is set to "0".
      this.resource = syncResource;      
      
      if(httpStatusCode != 0)
      {
        connection.setResponseCode(httpStatusCode);
      }
      else
      {
        connection.setResponseMessage(null);
      }

      if (resource != null) {
        Map headers =
          new HashMap(resource.getHeaders());

        if (resource.getLastSyncTime() != null) {
            headers.put("X-Sync-Last-Sync-Time",
                Long.toString(resource.getLastSyncTime()
                    .getTime()));
        }

        if(headers.containsKey("Content-Length"))
        {
          headers.remove("Content-Length");
        }
        
        headers.put("Content-Length", "0");

        connection.setResponseHeaders(headers);

        // Failures here are logged at debug level and clear the stream, rather than being thrown
        // as in onSuccess.
        if (!isSynchronous)
          {
            try{
                resource.getDataStream().close();
                Synchronizer synchronizer = SynchronizerWorkerManager.getManager().getSynchronizerWorker();
                SyncCacheLifeCycleListener callback = synchronizer.getSettings().getSynchronizerCallback();
                //If the callback is available, invoke the method to update the on the client side after completion of the background request.
                if(callback != null)
                {
                  callback.onResourceUpdatedInBackground(resource, null);
                }
            }catch (Exception e) {
                connection.setInputStream(null);
                if(oracle.mobile.cloud.internal.concrete.Logger.isLoggable(0))
                    oracle.mobile.cloud.internal.concrete.Logger.debug(TAG, e.getLocalizedMessage());
                }
          }
        else
          {
            try
            {
              InputStream dataStream = resource.getDataStream();
              if(dataStream != null)
              {
                connection.setInputStream(dataStream);
                if(headers.containsKey("Content-Length"))
                {
                  // This only changes the local map, which setResponseHeaders has already copied.
                  // The connection therefore still reports Content-Length "0".
                  headers.remove("Content-Length");
                }
              }
            }
        catch (Exception e)
        {
                connection.setInputStream(null);
                if(oracle.mobile.cloud.internal.concrete.Logger.isLoggable(0))
                    oracle.mobile.cloud.internal.concrete.Logger.debug(TAG, e.getLocalizedMessage());
            }
          }
      }
      else
      {
        connection.setInputStream(null);
      }

      // Runs on every path, including failures, so the waiting thread is always released.
      wakeupThread();
    }
  }
}
