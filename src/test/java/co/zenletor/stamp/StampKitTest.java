/*
 * Runs StampKit against the stub server that StampTestCase starts, checking what each call answers
 * and what it leaves in the database. Each asynchronous call takes a Done, whose await blocks
 * until the listener has fired and then exposes result and error. code reads the answer's status
 * code. setOnline and stopping the server separate offline fallbacks from transport failures. The
 * tests cover setup, sign-in and token renewal, content lookup and its cache, groups with their
 * stamps and images, histories, the send queue's order and retry limit, and an answer that is not
 * JSON.
 */
package co.zenletor.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StampKitTest extends StampTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Done content(String shop) throws InterruptedException {
		Bundle external = new Bundle();
		external.putString("shop", shop);
		// Only harbor gets a card key; every other shop is looked up by shop alone.
		if (shop.equals("harbor")) {
			external.putString("card", "spring");
		}
		Done done = new Done();
		kit.content(external, done);
		return done.await();
	}

	private StampStamp stamp(int index) {
		// Reads stored groups only, so the test must already have fetched groups for content 1.
		return kit.localGroups(1).get(0).getStampsList().get(index);
	}

	private List<StampUid> uids() {
		return StampKit.dbHelper.select(StampUid.class, null, null);
	}

	@Test
	public void start() throws Exception {
		// Pins the configuration the other tests depend on: the host from the manifest, the API
		// path, the sample key and debug off.
		assertEquals("localhost:8650", manifestHost);
		assertEquals("http://" + StampKit.SERVER_HOST + "/api/1.0", StampKit.getServerURL());
		assertEquals("stampkit-sample-key", StampKit.APPLICATION_KEY);
		assertFalse(StampKit.DEBUG);
		assertEquals("1.0.0", kit.getVersion());

		List<String> tables = new ArrayList<String>();
		// sqlite_master lists the tables; the Stamp% filter leaves out SQLite's and Android's own,
		// and ORDER BY gives the alphabetical string asserted below.
		Cursor cursor = StampKit.dbHelper.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'Stamp%' ORDER BY name", null);
		while (cursor.moveToNext()) {
			tables.add(cursor.getString(0));
		}
		cursor.close();
		assertEquals("[StampGroup, StampImage, StampQueue, StampStamp, StampStamped, StampUid]", tables.toString());
		assertTrue(StampKit.dbHelper.getDatabaseName().endsWith("stamp.db"));

		// current_uid is private, so it is read by reflection; its 16 characters match the
		// StampUid ids checked in the sign-in test.
		Field uid = StampKit.class.getDeclaredField("current_uid");
		uid.setAccessible(true);
		assertEquals(16, ((String)uid.get(kit)).length());

		long clock = StampKit.serverDate;
		// serverDate must advance on its own: after 1100 ms asleep it is at least 1000 ms later,
		// leaving 100 ms of slack for timing.
		Thread.sleep(1100);
		assertTrue(StampKit.serverDate >= clock + 1000);
	}

	@Test
	public void signInStoresTokenAndSignsInAgainOn310() throws Exception {
		// The first call signs in, which stores exactly one uid row with a token.
		content("harbor");
		List<StampUid> uids = uids();
		assertEquals(1, uids.size());
		assertEquals(16, uids.get(0).getId().length());
		String token = uids.get(0).getToken();
		assertNotNull(token);

		// A second call reuses that token rather than signing in again.
		assertEquals(0, code(content("harbor")));
		assertEquals(token, uids().get(0).getToken());

		ContentValues stale = new ContentValues();
		stale.put("token", "stale");
		// A null where changes every uid row, so the only stored token is now one the server will
		// not know.
		StampKit.dbHelper.update(StampUid.class, stale, null, null);
		// The call still ends with code 0 and one uid row whose token is neither the stale one nor
		// the first one, so the kit signed in again and replaced the token on the same row.
		assertEquals(0, code(content("harbor")));
		assertEquals(1, uids().size());
		assertNotEquals("stale", uids().get(0).getToken());
		assertNotEquals(token, uids().get(0).getToken());
	}

	@Test
	public void wrongApplicationKeyStoresNoToken() throws Exception {
		// APPLICATION_KEY is a mutable static, restored in finally so later tests see the sample
		// key even when an assertion fails.
		StampKit.APPLICATION_KEY = "wrong";
		try {
			assertEquals(300, code(content("harbor")));
			assertTrue(uids().isEmpty());
		} finally {
			StampKit.APPLICATION_KEY = "stampkit-sample-key";
		}
	}

	@Test
	public void setAuthUidSignsInAsThatUid() throws Exception {
		groups(1);
		// stamped takes x, y and angle first, as the histories test shows by reading back 120 and
		// 30 through getY and getAngle; flush then sends the stamp, so the server holds a history
		// for the first uid.
		stamp(0).stamped(100, 120, 30f, 96, 84, StampKit.serverDate);
		flush();

		kit.setAuthUid("guest-0000000001");
		// The other uid has no histories: its code-100 answer empties the local list, and signing
		// in as it adds a second uid row.
		Done guest = histories(1);
		assertEquals(100, code(guest));
		assertTrue(kit.localHistories(1).isEmpty());
		assertEquals(2, uids().size());

		// Switching back to the first stored uid brings its one history back from the server.
		kit.setAuthUid(uids().get(0).getId());
		assertEquals(1, ((List<?>)histories(1).result.get("histories")).size());
	}

	@Test
	public void contentIsFoundAndCachedByQuery() throws Exception {
		Done online = content("harbor");
		assertEquals(0, code(online));
		assertEquals(1, ((StampContent)online.result.get("content")).getContent_id());

		Done unknown = content("nowhere");
		// An unknown shop answers 404 with no content key at all.
		assertEquals(404, code(unknown));
		assertFalse(unknown.result.containsKey("content"));

		// Offline, a content looked up before comes from the cache, while one never fetched gives
		// a content key that holds null.
		setOnline(false);
		assertEquals(1, ((StampContent)content("harbor").result.get("content")).getContent_id());
		Done never = content("station");
		assertTrue(never.result.containsKey("content"));
		assertNull(never.result.get("content"));
	}

	@Test
	public void groupsAreStoredWithStampsAndImages() throws Exception {
		Done done = groups(1);
		assertEquals(0, code(done));
		List<?> groups = (List<?>)done.result.get("groups");
		assertEquals(2, groups.size());
		StampGroup first = (StampGroup)groups.get(0);
		assertEquals(11, first.getGroup_id());
		assertEquals("First visit", first.getName());

		List<StampStamp> stamps = first.getStampsList();
		assertEquals(3, stamps.size());
		assertEquals("Triangle", stamps.get(0).getTitle());
		// Coordinate lists differ per stamp, three points for the first and four for the second; a
		// y of -40 shows that signed values survive storage.
		assertEquals(3, stamps.get(0).getCoordinatesList().size());
		assertEquals(-40f, stamps.get(0).getCoordinatesList().get(0).y, 0.001f);
		assertEquals(4, stamps.get(1).getCoordinatesList().size());
		assertEquals(8, stamps.get(1).getTolerance());
		Bitmap bitmap = stamps.get(0).getStampImage().getBitmap();
		assertEquals(96, bitmap.getWidth());
		assertEquals(84, bitmap.getHeight());
		assertEquals(5, StampKit.dbHelper.count(StampImage.class, null, null));
		assertTrue(kit.hasGroups(1) > 0);
		// Content 3 was never fetched, so hasGroups reports 0.
		assertEquals(0, kit.hasGroups(3));
	}

	@Test
	public void groupsWithNoneOfflineOrOnError() throws Exception {
		assertEquals(100, code(groups(2)));
		assertTrue(kit.localGroups(2).isEmpty());
		// After a code-100 answer hasGroups is positive although no groups are stored, so its
		// value is not the number of stored groups.
		assertTrue(kit.hasGroups(2) > 0);

		groups(1);
		setOnline(false);
		Done offline = groups(1);
		// Offline, groups come from storage with no error.
		assertNull(offline.error);
		assertEquals(2, ((List<?>)offline.result.get("groups")).size());

		setOnline(true);
		server.stop();
		Done failed = groups(1);
		// With the server down, the call reports an error but still returns the two stored groups.
		assertNotNull(failed.error);
		assertEquals(2, ((List<?>)failed.result.get("groups")).size());
	}

	@Test
	public void historiesComeBackInOrderWithImages() throws Exception {
		groups(1);
		long at = StampKit.serverDate;
		// Each stamp returns the content's local history so far: one row after the first and two
		// after the second, stamped 5000 ms later.
		assertEquals(1, stamp(0).stamped(100, 120, 30f, 96, 84, at).size());
		List<StampStamped> local = stamp(1).stamped(60, 200, 0f, 80, 80, at + 5000);
		assertEquals(2, local.size());
		flush();

		// Clearing stored histories and images makes histories rebuild both from what the server
		// received through flush.
		StampKit.dbHelper.delete(StampStamped.class, null, null);
		StampKit.dbHelper.delete(StampImage.class, null, null);
		Done done = histories(1);
		assertEquals(0, code(done));
		List<StampStamped> histories = kit.localHistories(1);
		assertEquals(histories.size(), ((List<?>)done.result.get("histories")).size());
		assertEquals(101, histories.get(0).getStamp_id());
		assertEquals(102, histories.get(1).getStamp_id());
		assertEquals(local.get(0).getStamped_at(), histories.get(0).getStamped_at());
		assertEquals(30f, histories.get(0).getAngle(), 0.001f);
		assertEquals(120f, histories.get(0).getY(), 0.001f);
		assertEquals(80, histories.get(1).getStampImage().getBitmap().getWidth());
		assertTrue(kit.hasHistories(1) > 0);
		// Histories stored for the current uid do not count for another uid.
		assertEquals(0, kit.hasHistories(1, "someone-else"));

		setOnline(false);
		assertEquals(2, ((List<?>)histories(1).result.get("histories")).size());
	}

	@Test
	public void historiesReportAnImageThatFailsToDownload() throws Exception {
		// A server whose stamp images are all missing.
		File dir = folder.newFolder();
		// Only stamps.json is copied, so every image request to this server fails.
		Files.copy(new File("stubs/server/stamps.json").toPath(), new File(dir, "stamps.json").toPath());
		server.stop();
		startServer(dir);
		// The groups call reports the failed images but still stores the stamps used next.
		assertNotNull(groups(1).error);
		stamp(0).stamped(100, 120, 30f, 96, 84, StampKit.serverDate);
		flush();
		StampKit.dbHelper.delete(StampStamped.class, null, null);

		Done done = histories(1);
		assertNotNull(done.error);
		// The image failure sets error, while the status stays 0 and the history is still stored.
		assertEquals(0, code(done));
		assertEquals(1, kit.localHistories(1).size());
	}

	@Test
	public void nullsFromTheServerKeepTheDefaults() throws Exception {
		// A JSON null leaves the field's default: tolerance 0, no offset point and group_id 0;
		// width 7 reads as 7f, and stamped_at keeps its string as given.
		StampStamp stamp = new StampStamp(new JSONObject("{id: 5, title: 'Dot', image_offset: null, tolerance: null}"), 1, 11);
		assertEquals(0, stamp.getTolerance());
		assertNull(stamp.getImage_offset_point());

		StampStamped stamped = new StampStamped(new JSONObject("{content_id: 1, group_id: null, x: null, width: 7, stamped_at: 'now'}"), "uid");
		assertEquals(0, stamped.getGroup_id());
		assertEquals(7f, stamped.getWidth(), 0f);
		assertEquals("now", stamped.getStamped_at());
	}

	@Test
	public void historiesCode100ClearsStoredOnes() throws Exception {
		// The image URL points at the stub server's own port, so the image download can succeed.
		JSONObject history = new JSONObject("{content_id: 2, group_id: 11, stamp_id: 101, x: 1, y: 2, width: 3, height: 4, angle: 5, image_id: 1001}")
				.put("image_url", "http://localhost:" + server.getPort() + "/images/red_triangle.png").put("stamped_at", StampKit.serverDate);
		Done set = new Done();
		kit.setLocalHistories(2, new JSONArray().put(history), set);
		set.await();
		assertEquals(1, kit.localHistories(2).size());

		Done done = histories(2);
		assertEquals(100, code(done));
		assertTrue(((List<?>)done.result.get("histories")).isEmpty());
		// A code-100 answer removes the histories stored for that content.
		assertTrue(kit.localHistories(2).isEmpty());
	}

	@Test
	public void groupsAndHistoriesTogether() throws Exception {
		Done done = new Done();
		kit.groupsAndHistories(1, done);
		Map<String, Object> result = done.await().result;
		assertNull(result.get("groups_error"));
		assertEquals(2, ((List<?>)((Map<?, ?>)result.get("groups_result")).get("groups")).size());
		// Nothing was stamped in this test, so the histories half answers 100 with no error.
		assertEquals(100, ((StampStatus)((Map<?, ?>)result.get("histories_result")).get("status")).getCode());
		assertNull(result.get("histories_error"));

		// Gives the same shape from storage, without a request.
		Map<String, Object> local = kit.localGroupsAndHistories(1);
		assertEquals(2, ((List<?>)local.get("groups")).size());
		assertTrue(((List<?>)local.get("histories")).isEmpty());
	}

	@Test
	public void queueSendsOldestFirstOnceOnline() throws Exception {
		groups(1);
		setOnline(false);
		StampStamp triangle = stamp(0);
		// Offline, the stamp and its removal each queue a row, and flush cannot send either.
		List<StampStamped> local = triangle.stamped(100, 120, 30f, 96, 84, StampKit.serverDate);
		kit.removeLocalHistory(1, 11, 101, local.get(0).getStamped_at());
		flush();
		assertEquals(2, StampKit.dbHelper.count(StampQueue.class, null, null));

		setOnline(true);
		Done done = flush();
		assertNull(done.error);
		assertEquals(0, StampKit.dbHelper.count(StampQueue.class, null, null));
		// Code 100 afterwards means the server ended with no history, which needs the add to
		// arrive before its removal.
		assertEquals(100, code(histories(1)));
	}

	@Test
	public void queueKeepsRowsOnTransportErrorAndDropsRefusedAtFifthSend() throws Exception {
		groups(1);
		server.stop();
		stamp(0).stamped(100, 120, 30f, 96, 84, StampKit.serverDate);
		// A transport error keeps the row and leaves send_count at 0.
		assertNotNull(flush().error);
		List<StampQueue> rows = StampKit.dbHelper.select(StampQueue.class, null, null);
		assertEquals(1, rows.size());
		assertEquals(0, rows.get(0).getSend_count());
		// Emptied so that the next part starts with a single queued row.
		StampKit.dbHelper.delete(StampQueue.class, null, null);

		startServer();
		// Content 99 is unknown to the server, so every send of this history is refused with 404.
		JSONObject unknown = new JSONObject("{content_id: 99, group_id: 1, stamp_id: 1, angle: 0, x: 0, y: 0, width: 1, height: 1, stamped_at: 'now', index: 1}");
		kit.addLocalHistory(unknown, "{id: 1001}");
		for (int send = 2; send <= 5; send++) {
			Done done = flush();
			assertNotNull(done.error);
			assertEquals(404, ((StampStatus)done.result.get("status")).getCode());
			rows = StampKit.dbHelper.select(StampQueue.class, null, null);
			// Each refused flush raises send_count by one, starting from 2 here, and the flush
			// that would reach 5 drops the row.
			assertEquals(send < 5 ? 1 : 0, rows.size());
			if (send < 5) {
				assertEquals(send, rows.get(0).getSend_count());
			}
		}
	}

	@Test
	public void anAnswerThatIsNotJsonEndsTheCallWithAnError() throws Exception {
		groups(1);
		// A Wi-Fi sign-in page answers every call with 200 and HTML.
		HttpServer portal = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		portal.createContext("/", exchange -> {
			byte[] page = "<html>Sign in to the Wi-Fi</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		// The portal listens on a system-chosen free port, and SERVER_HOST is pointed there so the
		// kit's calls reach it.
		StampKit.SERVER_HOST = "localhost:" + portal.getAddress().getPort();
		stamp(0).stamped(100, 120, 30f, 96, 84, StampKit.serverDate);
		// A 200 answer carrying HTML still ends flush with an error.
		assertNotNull(flush().error);
		portal.stop(0);

		StampKit.SERVER_HOST = "localhost:" + server.getPort();
		// Back on the stub server the same row is sent, so the HTML answer left it queued.
		assertNull(flush().error);
		assertEquals(0, StampKit.dbHelper.count(StampQueue.class, null, null));
	}
}
