/*
 * Each test gets a StampServer started in process on a port the system picks, with
 * StampKit.SERVER_HOST pointed at it, and the StampKit singleton. groups, histories and flush
 * start a kit call and block in Done.await until its listener fires. After each test the queue is
 * flushed before the server stops.
 */
package co.zenletor.stamp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StampServer;

/**
 * Runs StampKit as the host creates it from the manifest, against the stub server started in
 * process on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StampTestCase {
	protected StampServer server;
	protected StampKit kit;
	protected String manifestHost;
	private NetworkInfo network;

	@Before
	public void startServer() throws Exception {
		// Keeps the SERVER_HOST value found before startServer(File) overwrites it, unless a
		// subclass has already set manifestHost.
		if (manifestHost == null) {
			manifestHost = StampKit.SERVER_HOST;
		}
		startServer(new File("stubs/server"));
		// Taken only after SERVER_HOST names this test's server, so the kit's calls reach it.
		kit = StampKit.getInstance();
	}

	/** Serves the stamps.json and images in dir. */
	protected void startServer(File dir) throws Exception {
		// Port 0 lets the system choose a free port, and getPort then reports the port that was
		// bound.
		server = new StampServer(0, dir);
		server.start();
		StampKit.SERVER_HOST = "localhost:" + server.getPort();
	}

	@After
	public void resetStatics() throws InterruptedException {
		// No answer of this test's may arrive in the next one.
		flush();
		server.stop();
		// These statics outlive one test's application.
		StampKit.dbHelper = null;
		StampKit.serverDate = 0;
	}

	protected void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager)kit.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real NetworkInfo is kept on the first call, because once null has been set the
		// manager can no longer hand it back for going online again.
		if (network == null) {
			network = manager.getActiveNetworkInfo();
		}
		shadowOf(manager).setActiveNetworkInfo(online ? network : null);
	}

	protected Done groups(int contentId) throws InterruptedException {
		Done done = new Done();
		kit.groups(contentId, done);
		return done.await();
	}

	protected Done histories(int contentId) throws InterruptedException {
		Done done = new Done();
		kit.histories(contentId, done);
		return done.await();
	}

	protected Done flush() throws InterruptedException {
		Done done = new Done();
		kit.queue(done);
		return done.await();
	}

	protected static int code(Done done) {
		return ((StampStatus)done.result.get("status")).getCode();
	}

	/** Idles the main looper until the listener is called. */
	protected static class Done implements StampKit.StampListener {
		Map<String, Object> result;
		Error error;
		boolean done;

		public void onDone(Map<String, Object> result, Error error) {
			this.result = result;
			this.error = error;
			this.done = true;
		}

		/**
		 * Polls for up to 10 s, running whatever waits on Robolectric's main looper and then
		 * sleeping 10 ms; the assertion fails the test if onDone never came.
		 */
		Done await() throws InterruptedException {
			long deadline = System.currentTimeMillis() + 10000;
			while (!done && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("listener called", done);
			return this;
		}
	}
}
