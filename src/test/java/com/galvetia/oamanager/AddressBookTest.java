/*
 * Robolectric tests of the address book opened from Home against a fresh TestServer. They cover
 * the signed-in user's superior at the top, departments as groups with member counts, single-group
 * expansion, dial intents from phone icons, and head photos loaded from the local cache or
 * downloaded into it. Helpers read group and child rows straight from the adapter and tap groups
 * through their flat list position, as a user's tap would.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.galvetia.oamanager.util.LocalCacheUtils;
import com.galvetia.oamanager.util.MD5Encoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

	/**
	 * Gives every test a fresh server database and app state.
	 */
	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** Opens the address book as Home does and waits for the directory. */
	private AddressBookActivity openBook(String userId) throws Exception {
		AddressBookActivity book = fromHome(userId, R.id.ll_home_address, AddressBookActivity.class);
		// The directory arrives asynchronously, so the test waits until the activity has set its
		// adapter.
		waitFor(() -> list(book).getExpandableListAdapter() != null);
		return book;
	}

	private static ExpandableListView list(AddressBookActivity book) {
		return (ExpandableListView) book.findViewById(R.id.expandable_list_view_id);
	}

	private static View group(ExpandableListView list, int g) {
		// Builds the row with the group's current expanded state, so its text matches what the
		// list shows.
		return list.getExpandableListAdapter().getGroupView(g, list.isGroupExpanded(g), null, list);
	}

	private static View child(ExpandableListView list, int g, int c) {
		return list.getExpandableListAdapter().getChildView(g, c, false, null, list);
	}

	/** Taps a department's row as the user does. */
	private static void tapGroup(ExpandableListView list, int g) {
		// performItemClick takes a flat list position, not a group index, so the group's packed
		// position is converted first.
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
		list.performItemClick(group(list, g), pos, g);
	}

	@Test
	public void directoryListsDepartmentsAndOpensOneAtATime() throws Exception {
		// User 3's superior fills the header fields.
		AddressBookActivity book = openBook("3");
		assertEquals("李明", text(book, R.id.text_address_name));
		assertEquals("li@oa.example", text(book, R.id.text_address_email));
		ExpandableListView list = list(book);
		// 每个部门和它的人数, 冻结的账号不算
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		// texts joins each TextView's text with a trailing newline, so a department name and its
		// count read "name\n1\n".
		assertEquals("总经办\n1\n", texts(group(list, 0)));
		assertEquals("技术部\n3\n", texts(group(list, 1)));
		assertEquals("市场部\n2\n", texts(group(list, 2)));

		tapGroup(list, 1);
		assertTrue(list.isGroupExpanded(1));
		assertEquals("张伟\n工程师\n", texts(child(list, 1, 1)));
		ImageView head = (ImageView) child(list, 1, 1).findViewById(R.id.image_home_head);
		// People without a photo show the test drawable resource as their placeholder.
		assertEquals(R.drawable.test, shadowOf(head.getDrawable()).getCreatedFromResId());

		tapGroup(list, 2);
		assertTrue(list.isGroupExpanded(2));
		// Opening one department closes the one already open.
		assertFalse(list.isGroupExpanded(1));
		assertEquals("赵丽\n市场经理\n", texts(child(list, 2, 0)));
		// Confirms the directory came from the phone-list call on the server.
		assertTrue(server.calls.contains("tel_interface.php get_tel_list"));
	}

	@Test
	public void phoneIconsDialThatPersonsNumber() throws Exception {
		AddressBookActivity book = openBook("3");
		// The header icon dials the superior's number.
		click(book, R.id.image_address_bphone);
		Intent dial = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());

		// A member's row icon dials that member's own number.
		child(list(book), 2, 1).findViewById(R.id.image_item_phone).performClick();
		dial = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000005", dial.getDataString());
	}

	@Test
	public void chairmanHasNoSuperiorAndStillSeesTheDirectory() throws Exception {
		// User 1 has no superior, so the header name is empty, but the directory still loads all
		// three departments.
		AddressBookActivity book = openBook("1");
		assertEquals("", text(book, R.id.text_address_name));
		assertEquals(3, list(book).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void eighthDepartmentStillShows() throws Exception {
		// Adds ranks 4 to 8 to the three seeded ones, giving eight groups; the last has no
		// members, hence count 0.
		for (int r = 4; r <= 8; r++) {
			server.db.table("ranks").add(new JSONObject().put("rank_id", "" + r).put("rank_name", "部门" + r));
		}
		ExpandableListView list = list(openBook("3"));
		assertEquals(8, list.getExpandableListAdapter().getGroupCount());
		assertEquals("部门8\n0\n", texts(group(list, 7)));
	}

	/** Files of the local picture cache the app still holds open (/proc/self/fd). */
	private static int openCacheFiles() {
		int n = 0;
		// Each entry under /proc/self/fd is a symlink to whatever that descriptor has open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				n += Files.readSymbolicLink(fd.toPath()).toString().contains("oa_image") ? 1 : 0;
			} catch (IOException e) {
				// 列出后已关闭
			}
		}
		return n;
	}

	/** The head of a person's row shows the 1x1 picture (not the placeholder). */
	private static boolean showsPicture(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.image_home_head)).getDrawable();
		// The test PNG is one pixel wide, which tells a loaded photo apart from the placeholder
		// resource.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 1;
	}

	@Test
	public void headPhotosComeFromTheLocalCacheOrAreSavedThereWithoutFilesLeftOpen() throws Exception {
		// 钱芳的头像在上次运行时已存到本地, 赵丽的只在服务器上
		File dir = new File(LocalCacheUtils.DIR_PATH);
		dir.mkdirs();
		// The server port keeps the URL unique, so a bitmap left in the static in-memory cache by
		// an earlier test can't answer for it.
		String cached = "http://oa.example/uploads/cached-" + server.getPort() + ".png";
		// The cache file name is the MD5 hex of the URL, placed ahead of time as if an earlier run
		// had saved it.
		Files.write(new File(dir, MD5Encoder.encode(cached)).toPath(), PNG);
		server.db.user("5").put("headimgurl", cached);
		// This photo exists only on the server and must be downloaded.
		String url = server.db.addPic("head" + server.getPort(), ".png", PNG, "4").getString("url");
		server.db.user("4").put("headimgurl", url);
		ExpandableListView list = list(openBook("3"));
		// The cached photo is visible as soon as the row is built, with no waiting.
		assertTrue(showsPicture(child(list, 2, 1)));
		// Reading the cached file must leave no descriptor open.
		assertEquals(0, openCacheFiles());
		View row = child(list, 2, 0);
		// The download runs on a background thread and posts the bitmap, so this waits for it.
		waitFor(() -> showsPicture(row));
		// After download the bitmap is also written to the local cache under its URL's MD5.
		assertTrue(new File(dir, MD5Encoder.encode(url)).length() > 0);
		assertEquals(0, openCacheFiles());
	}
}
