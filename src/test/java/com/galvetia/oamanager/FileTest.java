/*
 * Robolectric tests of the file list screen. setUp logs in as user 3, opens FileActivity and waits
 * for one row per entry in the server's files table. Each test taps a row, checks that the
 * download matches the server's bytes under galvetia.oamanager on external storage, and checks the
 * view intent the app then starts. openFile takes that intent whether it is started at once or
 * only once the download has finished.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

	@Rule
	public final TestRule fresh = TestServer.fresh();

	private FileActivity files;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		loginAs("3");
		files = open(FileActivity.class);
		list = (ListView) files.findViewById(R.id.xlist_file);
		rows(list, server.db.table("files").size());
	}

	/** Taps the row of file i and returns what the app starts: at once, or once the file is downloaded. */
	private Intent openFile(int i) throws Exception {
		// tap gives the intent started right away, or null when the app starts nothing on the tap
		// itself.
		Intent next = tap(list, i);
		if (next == null) {
			waitFor(() -> shadowOf(files).peekNextStartedActivity() != null);
			next = shadowOf(files).getNextStartedActivity();
		}
		return next;
	}

	private byte[] served(String name) {
		return server.db.blobs.get("/files/" + name).data;
	}

	private File saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), "galvetia.oamanager/" + name);
	}

	@Test
	public void listShowsEachFileWithNameSizeDateAndPerson() throws Exception {
		// Each row joins name, size in bytes, uploader and date; the sizes come from the served
		// blobs, so they follow the fixture data.
		assertEquals(Arrays.asList("常用表格 " + served("forms.zip").length + "B 上传人：管理员 2024-09-02",
				"2024年销售报表 " + served("report.pdf").length + "B 上传人：管理员 2024-06-18",
				"员工手册 " + served("handbook.txt").length + "B 上传人：管理员 2024-03-01"), rows(list));
		// Row 1 is the PDF and must show the pdf icon.
		ImageView icon = (ImageView) row(list, 1).findViewById(R.id.image_file_icon);
		assertEquals(R.drawable.pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappedFileIsDownloadedWholeAndViewedThenOpensWithoutDownloadingAgain() throws Exception {
		Intent view = openFile(2);
		assertEquals("下载完成！", waitToast());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(saved("handbook.txt").getPath(), view.getData().getPath());
		assertArrayEquals(served("handbook.txt"), Files.readAllBytes(saved("handbook.txt").toPath()));
		// 服务器上已没有这个文件: 第二次点击只能打开已下载的
		server.db.blobs.remove("/files/handbook.txt");
		// The second tap finds the file already saved and opens it without asking the server.
		view = openFile(2);
		assertEquals("text/plain", view.getType());
		assertEquals(saved("handbook.txt").getPath(), view.getData().getPath());
	}

	@Test
	public void tappedFileThatNoAppHereOpensIsStillDownloaded() throws Exception {
		// With checkActivities on, an intent no installed activity handles is not started, so tap
		// returns null.
		shadowOf((Application) app()).checkActivities(true);
		assertNull(tap(list, 1));
		assertEquals("下载完成！", waitToast());
		assertArrayEquals(served("report.pdf"), Files.readAllBytes(saved("report.pdf").toPath()));
		assertNull(tap(list, 1));
		// The failed start leaves the screen open rather than finishing it.
		assertFalse(files.isFinishing());
	}

	@Test
	public void tappedZipIsDownloadedAndUnpackedThenAFileManagerOpensItsFolder() throws Exception {
		// 这里没有能打开目录的应用: 只下载并解压
		shadowOf((Application) app()).checkActivities(true);
		assertNull(tap(list, 0));
		assertEquals("下载完成！", waitToast());
		assertNull(shadowOf(files).getNextStartedActivity());
		assertArrayEquals(served("forms.zip"), Files.readAllBytes(saved("forms.zip").toPath()));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(served("forms.zip")));
		int count = 0;
		// Every non-directory entry of the archive must match its unpacked copy under the forms
		// folder, and there must be three.
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			if (!e.isDirectory()) {
				assertArrayEquals(e.getName(), zip.readAllBytes(), Files.readAllBytes(saved("forms/" + e.getName()).toPath()));
				count++;
			}
		}
		assertEquals(3, count);
		// 装了文件管理器: 再点打开解压目录
		ComponentName manager = new ComponentName("com.example.files", "com.example.files.Browse");
		IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
		folders.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering a handler for the resource/folder type gives the second tap an app that can
		// open the unpacked folder.
		folders.addDataType("resource/folder");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(manager);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(manager, folders);
		Intent open = tap(list, 0);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(saved("forms").getPath(), new File(open.getData().getPath()).getPath());
	}
}
