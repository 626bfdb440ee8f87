/*
 * Holds one REST call's method, target URI, headers, body stream and length, completion callback
 * and caching options, plus optional file storage and save paths set after construction. The
 * header map is kept by reference, so addHeader, setAuthHeader and any caller changing the map
 * from getHeaders all modify the same map.
 */
package oracle.mobile.cloud.internal.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import oracle.mobile.cloud.internal.concrete.Platform;

import org.json.JSONException;

public class Request {
	public static int UnknownBodyLength = -1;
	
	private URI mRequestUri;
	private Map mHeaders;
	protected InputStream mBodyStream;
	protected int mBodyLength;
	private String mFileStoragePath;
	private int mMethod;
	private RestClientCallback mCallback;
	private boolean mNoCache;
	private long mMaxFileSizeToCache;
        private String mSavePath;
	
	public Request(int method, URI requestUri, Map headers, InputStream bodyStream, int bodyLength, RestClientCallback callback, boolean noCache, long maxFileSizeToCache) {
		mMethod = method;
		mRequestUri = requestUri;
		// A null header map is replaced with an empty one, so addHeader and setAuthHeader can
		// always put into it.
		mHeaders = headers == null ? new HashMap() : headers;
		mBodyLength = bodyLength;
		mBodyStream = bodyStream;
		mCallback = callback;
		mNoCache = noCache;
		mMaxFileSizeToCache = maxFileSizeToCache;
	}
	
	public void setFileStoragePath(String path) {
		mFileStoragePath = path;
	}
        
        public void setSavePath(String savePath){
            mSavePath = savePath;
        }
	
	public int getMethod() {
		return mMethod;
	}
	
	public java.net.URI getRequestUri() throws URISyntaxException {
		return mRequestUri;
	}
	
	public Map getHeaders() {
		return mHeaders;
	}
	
	public int getBodyLength() throws JSONException, IOException, URISyntaxException {
		return mBodyLength;
	}
	
	public InputStream getBody() throws JSONException, IOException, URISyntaxException {
		return mBodyStream;
	}
	
	/**
	 * True only for a non-null, non-empty storage path; an empty string counts as no file target.
	 */
	public boolean isFileTarget() {
		return (mFileStoragePath != null) && (mFileStoragePath.length() > 0);
	}
	
	public boolean getNoCache() {
		return mNoCache;
	}
	
	/**
	 * One-way: nothing in this class sets the flag back to false.
	 */
	public void setNoCacheToTrue() {
		if(mNoCache){
			return;
		}
		mNoCache = true;
	}
	
	public long getMaxFileSizeToCache() {
		return mMaxFileSizeToCache;
	}
	
	public String getFileStoragePath() {
		return mFileStoragePath;
	}
	
	public RestClientCallback getCallback() {
		return mCallback;
	}
	
	public void addHeader(String key, Object value) {
		mHeaders.put(key, value);
	}
	
	public void setAuthHeader(String username, String password){
		setAuthHeader(mHeaders, username, password);
	}
	
	/**
	 * Works on any map, and the instance overload passes this request's own headers. If either
	 * credential is null or empty, the map is left untouched; otherwise, for example, user "u" and
	 * password "p" become "Basic " followed by the base64 of "u:p", stored under
	 * X-Sync-Authorization.
	 */
	public static void setAuthHeader(Map headers, String username, String password){
		//credentials are sent base64-encoded as a Basic authorization value
		if(username == null || username.length() == 0 || password == null || password.length() == 0){
			return; 
		}
		String authString = username + ":" + password;
		String authStringBase64 = Platform.getInstance().base64EncodeToString(authString.getBytes());
		String authValue = "Basic " + authStringBase64;
		headers.put("X-Sync-Authorization", authValue);
	}
        
        public String getSavePath(){
            return mSavePath;
        }
}
