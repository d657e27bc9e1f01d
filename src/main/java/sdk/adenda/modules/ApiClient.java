/*
 * Performs HTTP GET requests and returns the body text with its status code. get joins the base
 * URL and path and copies the query map into a Bundle; fetch appends the URL-encoded query from
 * encodeQuery, reads the whole response, and follows a 302 by calling itself on the Location
 * header. ApiResponse carries the result, and the base URL is the only instance state.
 */
package sdk.adenda.modules;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ApiClient {

	private String baseUrl;

	public ApiClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public ApiResponse get(String path, Map<String, String> query) throws MalformedURLException, IOException {
		String fullUrl = baseUrl + path;

		// A null query still yields an empty Bundle, so fetch appends a bare "?" to the URL.
		Bundle queryBundle = new Bundle();
		if (query != null) {
			for (Map.Entry<String, String> entry : query.entrySet()) {
				queryBundle.putString(entry.getKey(), entry.getValue());
			}
		}
		return fetch(fullUrl, queryBundle);
	}

	public static ApiResponse fetch(String urlString, Bundle extras) throws IOException {
		ApiResponse response = null;
		String url = urlString;
		if (extras != null) {
			// For example, extras {q: "a b"} turn urlString into urlString + "?q=a+b".
			url += "?" + encodeQuery(extras);
		}

		URL urlObject = new URL(url);
		HttpURLConnection connection;

		connection = (HttpURLConnection) urlObject.openConnection();
		connection.setInstanceFollowRedirects(true);
		// Connecting times out after 7 s and reading after 12 s, and both surface as IOException
		// to the caller.
		connection.setConnectTimeout(7000);
		connection.setReadTimeout(12000);
		connection.setRequestProperty("Accept", "application/json");

		// For error statuses getInputStream throws IOException, so those responses never become an
		// ApiResponse.
		InputStream inputStream = new BufferedInputStream(connection.getInputStream());
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder sb = new StringBuilder();

		String line;
		try {
			// readLine drops line breaks, so the body is the lines joined with nothing between
			// them.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			try {
				inputStream.close();
				reader.close();
			} catch (IOException e) {
				Log.wtf(ApiClient.class.getSimpleName(), "Could not close Input Stream!");
				e.printStackTrace();
			}
		}
		if (sb != null) {
			// Check for location header in case of a 302 redirect
			String location = connection.getHeaderField("Location");

			int statusCode = connection.getResponseCode();
			connection.disconnect();

			// A 302 with a non-empty Location is fetched again with no query, and that call's
			// response replaces this one's body.
			if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP && location != null && !location.isEmpty()) {
				// While there is a location header, continue to request data from new location
				// recursively
				response = fetch(location, null);
			} else {
				response = new ApiResponse(sb.toString(), statusCode);
			}
		}
		return response;
	}
	
	public static String encodeQuery(Bundle params) throws UnsupportedEncodingException {
		String query = "";
		if (params != null) {
			StringBuilder builder = new StringBuilder();
			boolean first = true;
			for (String key : params.keySet()) {

				if (first == true) {
					first = false;
				} else {
					builder.append("&");
				}
				builder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8"));
			}
			query = builder.toString();
		}
		return query;
	}
	
	public static class ApiResponse {

		String body;
		int statusCode;

		public ApiResponse(String body, int statusCode) {
			this.body = body;
			this.statusCode = statusCode;
		}

		public String getBody() {
			return body;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}
}
