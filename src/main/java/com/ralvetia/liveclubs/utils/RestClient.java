/*
 * Sends HTTP requests through one Apache HttpClient and keeps the last status code, reason phrase
 * and body in fields that the getters read. A caller sets inputs with addHeader or setJSON, calls
 * execute, then reads the results before the next request. GET turns the stored pairs into URL
 * parameters, POST sends the stored JSON object as the body, and the overload taking a Handler
 * also posts the body as a message. A static helper runs a one-off request through
 * HttpURLConnection instead. The FTP methods share one FTPClient field that ftpConnect creates and
 * the others use, and a nested factory hands out one shared instance.
 */
package com.ralvetia.liveclubs.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
* Establishes a connection with an Internet host through a GET or POST
* request.
*
*/

public class RestClient { 

	/**
	 * Both timeouts are in milliseconds and apply to the HttpClient and to the HttpURLConnection
	 * helper alike: 5 s to connect, 15 s waiting for data.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 15000;
	/**
	 * Stays null until ftpConnect runs; each call to it replaces the client, and the other FTP
	 * methods act on whatever session it holds.
	 */
	private FTPClient ftpClient = null;

	/**
	 * Insertion order is kept, so URL parameters come out in the order they were added; only the
	 * GET branch of execute reads this map, and POST doesn't send it.
	 */
	private Map<String, String> headers;
	private HttpClient client;
	/**
	 * These three are overwritten by each request, and response keeps the previous body when a
	 * request fails before the body is read.
	 */
	private String response;
	private String message;
	private int responseCode;
	private Context context;

	/**
	 * Used only as the POST body; clearClient resets it to null.
	 */
	private JSONObject jsonObj; 

	public enum RequestMethod {
		GET, POST;
	}

	/**
	 * Constructs a new RestClient.
	 */
	public RestClient(Context context) {
		this.headers = new LinkedHashMap<String, String>();

		HttpParams httpParameters = new BasicHttpParams();

		// Set the charset and the timeouts in milliseconds.
		HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		// One client serves every request of this instance, so the UTF-8 charset and timeouts set
		// above apply to all of them.
		this.client = new DefaultHttpClient(httpParameters);

		this.context = context;
	}

	public String getResponse() {
		return this.response;
	}

	public String getErrorMessage() {
		return this.message;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * Adds a new field and its value to the header of the request.
	 * 
	 * @param name
	 *            name of the header element
	 * @param value
	 *            value of the header element
	 */
	public void addHeader(String name, String value) {
		// A repeated name replaces the earlier value but keeps its original position in the URL.
		this.headers.put(name, value);
	}
	
	public void setJSON(JSONObject json) {
		this.jsonObj = json;
	}

	/**
	 * Executes the request and handles the response.
	 * 
	 * @param method
	 *            request method (GET/POST) 
	 * @param url
	 * 				Link of the request
	 * @param handler
	 * 				Message handler
	 * @param what
	 * 				Message id
	 * @exception Exception 
	 * 				Timeout, Unsupported Encoding, null entity.
	 */
	public void execute(RequestMethod method, String url, Handler handler, int what) throws Exception {
		// An empty URL makes the call do nothing: no request, no exception and no handler message.
		if (!url.equals("")) {
			switch (method) {
			case GET:
				int i = 0;
				for (Map.Entry<String, String> header : headers.entrySet()) {
					// The first pair is joined with ? when the URL ends in php and with /
					// otherwise, and later pairs with &; for example a.php with id=5 and name "a
					// b" gives a.php?id=5&name=a%20b, while api gives api/id=5&name=a%20b.
					if (i == 0 && !url.endsWith("php")) 	url += "/";
					else if (i == 0 && url.endsWith("php"))	url += "?";
					else 									url += "&";

					try {
						// URLEncoder writes spaces as +, so they are turned into %20; a literal +
						// in a value was already encoded as %2B and is left alone.
						url += header.getKey() + "="
								+ URLEncoder.encode(header.getValue(), "UTF-8").replaceAll("\\+", "%20");
					} catch (UnsupportedEncodingException e) {
						Log.e("REST", "Error encoding URL header", e);
					}
					i++;
				}
		        Log.d("REST PRUEBAS", url);
				HttpGet request = new HttpGet(url);
				executeRequest(request, handler, what);
				break;
			case POST:
				HttpPost postRequest = new HttpPost(url);
				// Without a JSON object the POST goes out with no body and no JSON content
				// headers.
				if (this.jsonObj != null) {
					postRequest.setEntity(new StringEntity(this.jsonObj.toString(), "UTF-8"));
					postRequest.setHeader("Accept", "application/json");
					postRequest.setHeader("Content-type", "application/json");
				}
				executeRequest(postRequest, handler, what);
				break;
			}
		}
	}

	/**
	 * Builds the URL and POST the same way as the overload above, but the result is only stored in
	 * the fields, with no handler message.
	 */
	public void execute(RequestMethod method, String url) throws Exception {
		if (!url.equals("")) {
			switch (method) {
			case GET:
				int i = 0;
				for (Map.Entry<String, String> header : headers.entrySet()) {
					if (i == 0 && !url.endsWith("php")) 	url += "/";
					else if (i == 0 && url.endsWith("php"))	url += "?";
					else 									url += "&";

					try {
						url += header.getKey() + "="
								+ URLEncoder.encode(header.getValue(), "UTF-8").replaceAll("\\+", "%20");
					} catch (UnsupportedEncodingException e) {
						Log.e("REST", "Error encoding URL header", e);
					}
					i++;
				}
		        Log.d("REST PRUEBAS", url);
				HttpGet request = new HttpGet(url);
				executeRequest(request);
				break;
			case POST:
				HttpPost postRequest = new HttpPost(url);
				if (this.jsonObj != null) {
					postRequest.setEntity(new StringEntity(this.jsonObj.toString(), "UTF-8"));
					postRequest.setHeader("Accept", "application/json");
					postRequest.setHeader("Content-type", "application/json");
				}
				executeRequest(postRequest);
				break;
			}
		}
	}

	/**
	 * The results overwrite this object's fields. Instances from RestClientFactory are shared, so
	 * read the getters before the next request. The message is sent only after the body was read,
	 * and it carries the body as obj.
	 */
	private void executeRequest(HttpUriRequest request, Handler handler, int what) throws Exception {
		HttpResponse httpResponse = client.execute(request);
		    
		this.responseCode = httpResponse.getStatusLine().getStatusCode();
		this.message = httpResponse.getStatusLine().getReasonPhrase();

		HttpEntity entity = httpResponse.getEntity();
	
		if (entity != null) {
			this.response = EntityUtils.toString(entity, "UTF-8");		
		} 
		else {
			// Status code and reason phrase are already updated at this point, but the body is
			// not, and no handler message is sent.
			throw new Exception("Entity null");
		}
		// The message is obtained from the handler so it is delivered to that handler with the
		// given what code.
		Message msg = handler.obtainMessage();				
		msg.what = what;
		msg.obj = this.response;
		msg.sendToTarget();
	}

	private void executeRequest(HttpUriRequest request) throws Exception {
		HttpResponse httpResponse = client.execute(request);

		this.responseCode = httpResponse.getStatusLine().getStatusCode();
		this.message = httpResponse.getStatusLine().getReasonPhrase();

		HttpEntity entity = httpResponse.getEntity();
	
		if (entity != null) {
			this.response = EntityUtils.toString(entity, "UTF-8");	
		} 
		else {
			throw new Exception("Entity null");
		}
	}

	/**
	 * Resets only the request inputs; the last status, reason and body stay readable, and the
	 * shared factory instance is kept.
	 */
	public void clearClient() {
		this.headers.clear();
		this.jsonObj = null;
	}
	
	/**
	 * Uses its own connection and none of the instance fields; it returns the body only for status
	 * 200 and null for any other status.
	 */
	public static String getHttpConnection(String urlString, RequestMethod method, JSONObject json) throws IOException {
	    String response = null;
	    OutputStream os = null; 
	    URL url = new URL(urlString);
	 
	    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
	    httpConnection.setConnectTimeout(CONNECTION_TIMEOUT);
	    httpConnection.setReadTimeout(SOCKET_TIMEOUT);
	 
	    try {
	        if (method.equals(RequestMethod.GET)) {
	        	httpConnection.setRequestMethod("GET");
	        	httpConnection.connect();
	        }
	        else {
		        // The JSON is encoded once so Content-Length counts UTF-8 bytes, not characters;
		        // for example "é" is one character but two bytes.
		        byte[] message = json.toString().getBytes("UTF-8");
	
		        httpConnection.setRequestMethod("POST");
		        httpConnection.setRequestProperty("Accept", "application/json");
		        httpConnection.setRequestProperty("Content-Type", "application/json");
		        httpConnection.setRequestProperty("Content-Length", Integer.toString(message.length));
		        httpConnection.setDoInput(true);
		        httpConnection.setDoOutput(true);
		        httpConnection.connect();
	
		        os = httpConnection.getOutputStream();	    
		        os.write(message);
	        }
	        if (httpConnection.getResponseCode() == 200) {
		        response = getOutputFromUrl(httpConnection.getInputStream());
	        }
	    } 
	    finally {
	        // Cleanup runs even when the request throws, and a GET has no output stream to close.
	        if(os != null) {
	            os.flush();
	            os.close();
	        }
	        httpConnection.disconnect();
	    }
	
	    return response;
	}

	private static String getOutputFromUrl(InputStream stream) {
	    StringBuffer output = new StringBuffer("");
	    
	    try {
	        BufferedReader buffer = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
	        String s = "";
	        
	        // readLine drops line terminators, so a body of "a\nb" comes back as "ab"; on a read
	        // error the text read so far is returned.
	        while ((s = buffer.readLine()) != null) {
	        	output.append(s);
	        }
	    }
	    catch (IOException e1) {
	        e1.printStackTrace();
	    }
	    
	    return output.toString();
	}
	
    /**
     * Returns true only when the server greets with a 2xx reply and accepts the login; binary and
     * passive mode are set after the login attempt whatever its result, and any exception is
     * logged and yields false.
     */
    public boolean ftpConnect(String host, String username, String password, int port){
        try {
            ftpClient = new FTPClient();
            ftpClient.connect(host, port);      
            if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                boolean status = ftpClient.login(username, password);
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                return status;
            }
            // A refused greeting closes the connection it opened.
            ftpClient.disconnect();
        } 
        catch (Exception e) {
            Log.d("REST", "Error: could not connect to host " + host);
        }
 
            return false;
        }
     
    /**
     * Logs out then closes; if anything throws, including when no connection was ever made, it
     * still tries to close and returns false.
     */
    public boolean ftpDisconnect(){
        try {
                ftpClient.logout();
                ftpClient.disconnect();
                return true;
        } 
        catch (Exception e) {
            Log.d("REST", "Error occurred while disconnecting from ftp server.");
            // A failed logout still closes the socket.
            try {
                ftpClient.disconnect();
            } catch (Exception e2) {
            }
        }
         
        return false;
    }
         
    /**
     * Returns the server's answer to the directory change, or false if the call throws.
     */
    public boolean ftpChangeDirectory(String directory_path){
        try {
              return ftpClient.changeWorkingDirectory(directory_path);
        } 
        catch (Exception e) {
            Log.d("REST", "Error: could not change directory to " + directory_path);   
        } 
         
        return false;
    }
         
    public File ftpDownload(String srcFilePath, String desFilePath){
    	// The local file goes under the app's external pictures directory and is returned even
    	// when the transfer fails, so the returned File alone doesn't tell a failed or partial
    	// download from a complete one.
    	File f = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), desFilePath);
        // The stream is closed also when the transfer fails.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f.toString()))) {
            ftpClient.retrieveFile(srcFilePath, bos);
        } 
        catch (Exception e) {
            Log.d("REST", "Download failed");            
        }
         
        return f;
    }
    
    /**
     * Calculates a hash md5 for a specific String
     * @param in String to apply the hash
     * @return Hashed string
     */
    public String getMD5(String in) {
        MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(in.getBytes("UTF-8"));
	        
	        // Each of the 16 digest bytes becomes two lowercase hex digits, high nibble first,
	        // giving 32 characters; for example 0xAB gives "ab", and masking keeps a negative byte
	        // such as -1 from sign-extending, so it gives "ff".
	        byte[] hash = digest.digest();
	        int len = hash.length;
	        StringBuilder sb = new StringBuilder(len << 1);
	        
	        for (int i = 0; i < len; i++) {
	            sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(hash[i] & 0x0f, 16));
	        }
			return sb.toString();
		} 
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
        // Reached only when MD5 or UTF-8 is unavailable.
        return null;
    }
    
	/**
	 * Holds one lazily created RestClient for the whole process, so callers share its headers,
	 * JSON body and last results.
	 */
	public static class RestClientFactory {
		private static RestClient client;

		public synchronized static RestClient getClient(Context con) {
			// The Context of the first call is kept; later calls return the same instance and
			// ignore their argument.
			return client != null? client : (client = new RestClient(con));
		}

		/**
		 * Drops the shared instance so the next getClient builds a new one; unlike the instance
		 * method clearClient, it doesn't touch the old client's headers or JSON.
		 */
		public static void clearClient() {
			client = null;
		}
	}
}
