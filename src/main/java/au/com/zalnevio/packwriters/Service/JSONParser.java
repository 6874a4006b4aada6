package au.com.zalnevio.packwriters.Service;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a URL and parses its reply as a JSON object. Runs on the caller's thread, so it must not
 * be called on the main thread. Connection and read timeouts surface as ConnectTimeoutException and
 * SocketTimeoutException, an unreachable server as HttpHostConnectException.
 */
public class JSONParser {

	private static final int TIMEOUT_MILLIS = 15000;

	public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(get);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return new JSONObject(body);
		} catch (ConnectException e) {
			// the server refused the connection: it is not reachable
			throw new HttpHostConnectException(e, URIUtils.extractHost(get.getURI()));
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
