/*
 * Builds one pooled HttpClient lazily, on the first request. The synchronized getter makes
 * concurrent first calls share one instance rather than build two.
 */
package ssyx.MiShang.net;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HttpClient the app shares across its threads. It follows the JVM's proxy settings.
 */
public final class NetClient {
	private static HttpClient client;
	
	private NetClient() {}
	
	/**
	 * Later calls return the cached client, so the pool settings fixed here last for the whole
	 * process.
	 */
	public static synchronized HttpClient getClient() {
		if (client == null) {
			// The server is plain http; the platform's own older org.apache.http.conn.ssl
			// classes don't fit httpclient's TLS factory, so none is registered.
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
			            RegistryBuilder.<ConnectionSocketFactory> create()
			                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
			                        .build());
			// At most 20 connections in all, and 10 to any one host and port; a request past these
			// waits for a free connection.
			manager.setMaxTotal(20);
			manager.setDefaultMaxPerRoute(10);
			client = HttpClientBuilder.create().useSystemProperties()
			            .setConnectionManager(manager).build();
		}
		return client;
	}
}
