/*
 * Runs SDK request classes against a local HTTP server to check how responses reach a listener.
 * GetRequest builds on HttpBaseAsync: it is started with execute, waited on, and then the main
 * looper is idled. GetRunnable builds on HttpBaseClass and calls the listener on its own thread.
 * Recorder keeps what the listener received, and the tests assert on its two fields. A fresh
 * server is started before each test and stopped after it.
 */
package com.fennolor.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpBaseTest {
	private HttpServer server;
	private String base;

	/** Records what a request reports. */
	static class Recorder implements HttpResponseListener {
		String response;
		String error;

		@Override
		public void onResponse(String result) {
			response = result;
		}

		@Override
		public void onError(String errorCode) {
			error = errorCode;
		}
	}

	/** A request as the SDK's request classes build it on HttpBaseAsync. */
	static class GetRequest extends HttpBaseAsync {
		GetRequest(String url, HttpResponseListener callback) {
			super(url, null, callback);
		}

		@Override
		protected Object doInBackground(Object... args) {
			StringBuffer sb = new StringBuffer();
			try {
				// getResponse fills sb and returns true for a response it accepts. When it returns
				// false, eNetworkError is set, and the tests expect that to reach the listener as
				// info_msg_network_exception.
				if (getResponse(getHttpClient().execute(new HttpGet(url)), sb)) {
					resultStr = sb.toString();
				} else {
					stateCode = eNetworkError;
				}
			} catch (IOException e) {
				// An IOException from execute, such as a refused connection or a timeout, is
				// reported as eNetworkTimeout instead.
				stateCode = eNetworkTimeout;
			}
			return null;
		}
	}

	/** The same request on HttpBaseClass, run on a thread of its own. */
	static class GetRunnable extends HttpBaseClass {
		GetRunnable(String url, HttpResponseListener callback) {
			super(url, null, callback);
		}

		@Override
		public void run() {
			StringBuffer sb = new StringBuffer();
			try {
				if (getResponse(getHttpClient().execute(new HttpGet(url)), sb)) {
					// The listener is called here on the worker thread, so this path needs no
					// looper idle.
					onResponse.onResponse(sb.toString());
				} else {
					onResponse.onError(eNetworkError);
				}
			} catch (IOException e) {
				onResponse.onError(eNetworkTimeout);
			}
		}
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lines", exchange -> {
			// The body mixes \n and \r\n endings; the tests expect both to be dropped and the
			// lines joined with nothing between them.
			byte[] body = "first line\nsecond line\r\nthird line\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.createContext("/missing", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void finish(GetRequest request) throws Exception {
		request.execute();
		// Blocks until the background step ends, or fails the test with a timeout after 20
		// seconds. The idle then runs what the request queued on the main looper, before the
		// asserts read the recorder.
		request.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okBodyReachesOnResponseJoined() throws Exception {
		Recorder recorder = new Recorder();
		GetRequest request = new GetRequest(base + "/lines", recorder);
		finish(request);
		assertEquals("first linesecond linethird line", recorder.response);
		assertNull(recorder.error);
		// A finished request is expected to report itself as cancelled.
		assertTrue(request.isCancelled());
	}

	@Test
	public void otherStatusEndsInOnErrorAndIsLogged() throws Exception {
		Recorder recorder = new Recorder();
		finish(new GetRequest(base + "/missing", recorder));
		assertEquals("info_msg_network_exception", recorder.error);
		assertNull(recorder.response);
		assertTrue(ShadowLog.getLogsForTag("FennoLorSDK").get(0).msg.contains("404"));
	}

	@Test
	public void throwingListenerDoesNotEscape() throws Exception {
		GetRequest request = new GetRequest(base + "/lines", new Recorder() {
			@Override
			public void onResponse(String result) {
				throw new IllegalStateException("listener failed");
			}
		});
		finish(request);
		// An exception thrown by the listener is expected to be logged with its message, not
		// thrown out of finish.
		assertTrue(ShadowLog.getLogsForTag("FennoLorSDK").get(0).msg.contains("listener failed"));
		assertTrue(request.isCancelled());
	}

	@Test
	public void runnableReadsBodyOnItsOwnThread() throws Exception {
		Recorder recorder = new Recorder();
		Thread thread = new Thread(new GetRunnable(base + "/lines", recorder));
		thread.start();
		thread.join(20000);
		assertEquals("first linesecond linethird line", recorder.response);

		Recorder missing = new Recorder();
		thread = new Thread(new GetRunnable(base + "/missing", missing));
		thread.start();
		thread.join(20000);
		assertEquals("info_msg_network_exception", missing.error);
		assertFalse(ShadowLog.getLogsForTag("FennoLorSDK").isEmpty());
	}
}
