package ru.jallarel.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {
	/**
	 * Creates a query string from passed parameters
	 * @param params names and values of the parameters (must not be null)
	 * @return constructed query string;
	 * returns empty string if no parameters were passed
	 */
	public static String constructHttpGetParams(String... params) {
		// Parameters come in name and value pairs, so an odd count is rejected.
		if (params.length%2!=0) {
			throw new IllegalArgumentException(
					"Argument 'params' must be provided in the following form: pName, pVal, pName, pVal, ...");
		}
		List<NameValuePair> paramList=new ArrayList<NameValuePair>();
		for (int i=0;i<params.length;i+=2) {
			if (params[i]==null || params[i].equals("")) {
				throw new IllegalArgumentException("ParamName must not be empty");
			}
			// Pairs with a null value are dropped silently, while an empty value is still sent as
			// "name=".
			if (params[i+1]!=null) {
				paramList.add(new BasicNameValuePair(params[i], params[i+1]));
			}
		}
		// URLEncodedUtils percent-encodes both names and values as UTF-8 and joins the pairs with
		// '&'.
		return URLEncodedUtils.format(paramList, "utf-8");
	}
	
	/**
	 * Constructs an URL with query string from passed arguments
	 * @param args baseUrl and param name-value pairs
	 * @return constructed url
	 */
	public static String constructHttpGetUrl(String... args) {
		// args[0] is the base URL; the remaining arguments are the name and value pairs passed on
		// to constructHttpGetParams.
		if (args.length==0) {
			throw new IllegalArgumentException("Argument 'args' must contain at least one string");
		}
		String[] paramsArgs=new String[args.length-1];
		for (int i=1;i<args.length;++i) {
			paramsArgs[i-1]=args[i];
		}
		String params=constructHttpGetParams(paramsArgs);
		String url=args[0];
		if (params.length()!=0) {
			// Appends with '&' when the base URL already has a query part, so existing parameters
			// are kept.
			if (url.indexOf('?')==-1) {
				url += "?"+params;
			} else {
				url += "&"+params;
			}
		}
		return url;
	}
	/**
	 * Creates a url path from passed parameters
	 * @param baseUrl base url
	 * @param params names and values of the parameters (must not be null)
	 * @return constructed url
	 */
	public static String constructHttpUrlPath(String baseUrl, String... params) {
		if (params.length%2!=0) {
			throw new IllegalArgumentException(
					"Argument 'params' must be provided in the following form: pName, pVal, pName, pVal, ...");
		}
		if (baseUrl==null || baseUrl.equals("")) {
			throw new IllegalArgumentException("Argument 'baseUrl' must not be empty");
		}
		// Drops a single trailing slash so the "/key/value" segments below never produce a double
		// slash.
		String res = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
		for (int i=0;i<params.length;i+=2) {
			if (params[i]==null || params[i].equals("")) {
				throw new IllegalArgumentException("ParamName must not be empty");
			}
			if (params[i+1]!=null) {
				// The one-argument URLEncoder.encode uses the platform default charset and form
				// encoding; its '+' for a space is turned into "%20", as a path reads '+' literally.
				String key = URLEncoder.encode(params[i]).replace("+", "%20");
				String value = URLEncoder.encode(params[i+1]).replace("+", "%20");
				res = res + "/"+key+"/"+value;
			}
		}
		return res;
	}

	/**
	 * Executes a request, checks the response and converts it to string
	 * @param req HTTP request to perform
	 * @return received response
	 * @throws IOException on a network or HTTP error
	 */
	public static String readHttpResponseAsString(HttpUriRequest req) throws IOException {
		HttpClient client=new DefaultHttpClient();
		HttpResponse res=client.execute(req);
		// Any status other than 200, redirects included, becomes an IOException. The entity is
		// consumed first so the connection is released.
		if (res.getStatusLine().getStatusCode()!=HttpStatus.SC_OK) {
			if (res.getEntity()!=null) {
				res.getEntity().consumeContent();
			}
			throw new IOException("Server returned error: "+
				"http status was "+res.getStatusLine().getStatusCode()+
				": "+res.getStatusLine().getReasonPhrase());
		}
		return StreamUtil.readStreamAsStringAndClose(
				res.getEntity().getContent());
	}
	
	/**
	 * Formats a date to be used as a value for HTTP date headers
	 * @param date date in millisecs UTC
	 * @return date formatted to string
	 */
	public static String formatHttpDate(long date) {
		/* Example of the produced format:
			Sun, 06 Nov 1994 08:49:37 GMT
		 */
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		
		// Locale.US keeps day and month names in English and GMT forces the zone, as HTTP date
		// headers require whatever the device settings are.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(cal.getTime());
	}
}
