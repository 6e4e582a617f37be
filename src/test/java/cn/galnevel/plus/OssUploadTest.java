/*
 * Checks how MainActivity.uploadIcon reports each outcome to Unity. setUp writes a 64x64 PNG into
 * the activity cache. Each test then points the JVM-wide proxy properties at a StandInServer, or
 * at a port with nothing listening, calls uploadIcon, and waits for the matching Unity message.
 * tearDown stops the server and clears the proxy properties so later tests connect directly.
 */
package cn.galnevel.plus;

import static cn.galnevel.plus.TestSupport.awaitUnity;
import static cn.galnevel.plus.TestSupport.png;
import static cn.galnevel.plus.TestSupport.sent;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import server.StandInServer;

/** The OSS endpoint is reached through the JVM's HTTP proxy, which points at the stand-in bucket. */
@RunWith(RobolectricTestRunner.class)
public class OssUploadTest {
	private MainActivity main;
	private File icon;
	private StandInServer bucket;

	@Before
	public void setUp() throws Exception {
		// Static, so it is set before the activity is built; Unity messages are logged as "Main
		// Camera|method|text".
		UnityConfig.GameObject = "Main Camera";
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		icon = png(new File(main.getCacheDir(), "icon.png"), 64, 64, 0xffcc3300);
	}

	@After
	public void tearDown() {
		if (bucket != null) {
			bucket.stop();
		}
		// The proxy settings are system properties shared by the whole JVM, so leaving them set
		// would route later tests to a stopped port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	@Test
	public void theIconIsStoredInTheBucket() throws Exception {
		bucket = new StandInServer("findchat");
		proxyTo(bucket.getPort());
		main.uploadIcon(icon.getPath());
		String name = awaitUnity("ossSuccess");
		// The name is thirteen digits, then one to four more, then ".png", for example
		// "1234567890123" + "7" + ".png".
		assertTrue(name, name.matches("\\d{13}\\d{1,4}\\.png"));
		assertArrayEquals(Files.readAllBytes(icon.toPath()), bucket.getObject("avatar/" + name));
	}

	@Test
	public void aBucketTheServiceDoesNotHoldIsAServiceError() throws Exception {
		bucket = new StandInServer("another-bucket");
		proxyTo(bucket.getPort());
		main.uploadIcon(icon.getPath());
		// The limit of 4 keeps any '&' inside the fourth field, the response body, from splitting
		// it further.
		String[] error = awaitUnity("ossException").split("&", 4);
		assertEquals("NoSuchBucket", error[0]);
		assertTrue(error[1].matches("[0-9A-F]{32}"));
		assertEquals("findchat.oss-cn-shanghai.aliyuncs.com", error[2]);
		assertTrue(error[3], error[3].contains("<Code>NoSuchBucket</Code>"));
		assertFalse(sent("ossFail"));
	}

	@Test
	public void noServerIsAClientError() throws Exception {
		// Binding port 0 takes a free port and closing it leaves nothing listening there, so the
		// upload fails to connect.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		proxyTo(closed.getLocalPort());
		main.uploadIcon(icon.getPath());
		assertTrue(awaitUnity("ossFail").contains("ClientException"));
		assertFalse(sent("ossSuccess"));
	}
}
