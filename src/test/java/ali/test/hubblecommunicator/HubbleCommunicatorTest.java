/*
 * Tests HubbleCommunicator against a local HubbleServer that starts once for the class on a free
 * port and stops after all tests. Each test builds its own communicator from the shared base URL.
 * The server answers a POST to /hubble with the URL-decoded form as one line, so a good send puts
 * name=ali&city=hz into the one-slot response array.
 */
package ali.test.hubblecommunicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import hubble.HubbleServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubbleCommunicatorTest {

	private static HttpServer mServer;
	private static String mServerUrl;
	private final List<NameValuePair> mForm = Arrays.<NameValuePair>asList(
			new BasicNameValuePair("name", "ali"), new BasicNameValuePair("city", "hz"));
	/**
	 * One-slot array that the communicator writes its answer line into; JUnit makes a new test
	 * instance, and so a new array, for each test.
	 */
	private final String[] mHubbleResponse = new String[1];

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back to build the URL.
		mServer = HubbleServer.start(0);
		mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		mServer.stop(0);
	}

	private HubbleCommunicator communicator(String url) {
		return new HubbleCommunicator(url, "HubbleCommunicatorTest");
	}

	@Test
	public void refusesNullOrEmptyValues() {
		// The constructor rejects a null URL or an empty second argument by throwing
		// ExceptionInInitializerError.
		assertThrows(ExceptionInInitializerError.class, () -> communicator(null));
		assertThrows(ExceptionInInitializerError.class, () -> new HubbleCommunicator(mServerUrl, ""));
	}

	@Test
	public void sendMessageSyncAnswersFirstLine() {
		assertTrue(communicator(mServerUrl + "/hubble").sendMessageSync(mForm, mHubbleResponse));
		assertEquals("name=ali&city=hz", mHubbleResponse[0]);
	}

	@Test
	public void sendMessageAsyncThenWait() {
		HubbleCommunicator communicator = communicator(mServerUrl + "/hubble");
		// Seeding a stale value shows that waiting with no async send pending answers false and
		// clears the slot to null.
		mHubbleResponse[0] = "stale";
		assertFalse(communicator.waitForHubbleResponse(mHubbleResponse));
		assertNull(mHubbleResponse[0]);
		communicator.sendMessageAsync(mForm);
		assertTrue(communicator.waitForHubbleResponse(mHubbleResponse));
		assertEquals("name=ali&city=hz", mHubbleResponse[0]);
	}

	@Test
	public void checkHubbleConnection() throws Exception {
		assertTrue(communicator(mServerUrl + "/hubble").checkHubbleConnection());
		int closedPort;
		// The socket closes when the block ends, so connecting to its port is expected to be
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertFalse(communicator("http://127.0.0.1:" + closedPort + "/hubble").checkHubbleConnection());
	}

	@Test
	public void failedSendsAnswerFalse() throws Exception {
		// A 404 is no success, yet its body's first line is read.
		assertFalse(communicator(mServerUrl + "/other").sendMessageSync(mForm, mHubbleResponse));
		assertTrue(mHubbleResponse[0].contains("404"));
		// A null form fails even against the working /hubble path.
		assertFalse(communicator(mServerUrl + "/hubble").sendMessageSync(null, mHubbleResponse));
		// A server that takes the connection but never answers times out on each try.
		try (ServerSocket silentServer = new ServerSocket(0)) {
			HubbleCommunicator communicator = communicator("http://127.0.0.1:" + silentServer.getLocalPort() + "/hubble");
			Future<Boolean> result = Executors.newSingleThreadExecutor()
					.submit(() -> communicator.sendMessageSync(mForm, mHubbleResponse));
			// The 60-second bound keeps a hang from stalling the suite; past it, get throws
			// TimeoutException.
			assertFalse(result.get(60, TimeUnit.SECONDS));
		}
	}
}
