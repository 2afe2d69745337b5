/*
 * Robolectric tests that drive catalog downloads through the UI helpers imported from CatalogTest
 * and check the result on the rows and on the files under the external storage's ajlive folder.
 * Each test starts a Stub server, sets TestAppli.ini from it and calls Host.start before launch().
 * Rows read back through rows() as "title|subtext|number". Downloaded files are compared byte for
 * byte with the files the stub serves. A stalling server from CatalogTest keeps a download running
 * part way, for the stop, resume, failure and volume-removal cases.
 */
package com.solvarex.ajlive;

import static com.solvarex.ajlive.CatalogTest.addToListing;
import static com.solvarex.ajlive.CatalogTest.answer;
import static com.solvarex.ajlive.CatalogTest.appli;
import static com.solvarex.ajlive.CatalogTest.click;
import static com.solvarex.ajlive.CatalogTest.contextMenu;
import static com.solvarex.ajlive.CatalogTest.launch;
import static com.solvarex.ajlive.CatalogTest.list;
import static com.solvarex.ajlive.CatalogTest.options;
import static com.solvarex.ajlive.CatalogTest.rows;
import static com.solvarex.ajlive.CatalogTest.string;
import static com.solvarex.ajlive.CatalogTest.titles;
import static com.solvarex.ajlive.CatalogTest.waitIdle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * Runs after every test, including one that fails; the cellular test also calls
	 * CatalogTest.close() between its launches.
	 */
	@After
	public void tearDown()
	{
		CatalogTest.close();
	}

	/**
	 * Where a clip is expected to land: ajlive/name under external storage. An empty name gives
	 * the folder itself, which the delete test creates, and a ".part" suffix names the file of an
	 * unfinished download.
	 */
	static File downloaded(String name)
	{
		return new File(Environment.getExternalStorageDirectory(), "ajlive/" + name);
	}

	/**
	 * Reads the clip straight from the stub's content folder, so a download can be checked byte
	 * for byte against its source.
	 */
	static byte[] served(Stub stub, String name) throws Exception
	{
		return Files.readAllBytes(new File(stub.content, "clips/" + name).toPath());
	}

	/** Records the subtexts that a row shows, as "title: subtext". */
	static void record(int row, String title, List<String> texts)
	{
		// Runs pending main-looper work first, so the list has laid out its rows before a child is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// row is an index among the list's child views, which matches the catalog row only while
		// the list is scrolled to the top.
		TextView subtitle = (TextView) list().getChildAt(row).findViewWithTag("catalog_view_item_subtitle");
		// The listener fires on every change, so texts keeps the order of progress messages across
		// all watched rows; the first test relies on that order.
		subtitle.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Entries look like "Waves: Downloading: 10%".
				texts.add(title + ": " + s);
			}

			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	/** A download from a server that stops after the first tenth, running. */
	private static void startSlowDownload(Stub stub, ServerSocket stalling) throws Exception
	{
		// Appends a "Slow" clip whose source is the stalling server's port; it becomes row 3,
		// after the three sample rows. The asserts later show its first tenth as 100 bytes and
		// 10%.
		addToListing(stub, "clip\tslow\t\tSlow\t\t1000\t1\thttp://localhost:" + stalling.getLocalPort() + "/slow.y4m\t\tD\n");
		TestAppli.ini = stub.ini("");
		Host.start();
		launch();
		contextMenu(3, "Download");
		// Polled in real time, because the transfer runs on another thread and the main looper
		// must keep turning for the row to update.
		Host.waitFor(() -> rows().get(3).equals("Slow|Downloading: 10%|4"));
	}

	@Test
	public void clipsDownloadFromTheContextMenuOneAfterTheOther() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			click(0);
			List<String> texts = new ArrayList<>();
			// The watchers are attached before either download starts, so the first "Downloading:
			// 0%" of each row is caught.
			record(0, "Waves", texts);
			record(1, "Forest", texts);
			// contextMenu returns the titles of the menu it opens, then picks "Download".
			assertEquals(Arrays.asList("Play", "Download"), contextMenu(0, "Download"));
			// A download asked for while another runs waits its turn rather than starting at once.
			assertEquals("Waves|Waiting for download|4", rows().get(0));
			contextMenu(1, "Download");
			assertEquals("Forest|Waiting for download|4", rows().get(1));
			waitIdle();

			// Once both finish, the subtitles go back to the descriptions and the last field of
			// both rows changes from 4 to 1; Birdsong, never downloaded, keeps 2.
			assertEquals(Arrays.asList("Waves|The sea rolling in|1", "Forest|A walk under the trees|1", "Birdsong|One clear note|2"), rows());
			assertArrayEquals(served(stub, "waves.y4m"), Files.readAllBytes(downloaded("waves.y4m").toPath()));
			assertArrayEquals(served(stub, "forest.y4m"), Files.readAllBytes(downloaded("forest.y4m").toPath()));
			// progress on the rows, the second download after the first
			int lastWaves = texts.lastIndexOf("Waves: Downloading: 100%");
			assertTrue(texts.contains("Waves: Downloading: 0%") && lastWaves > 0);
			// Forest's first progress comes after Waves reached 100%, which shows the two ran one
			// after the other.
			assertTrue(texts.indexOf("Forest: Downloading: 0%") > lastWaves);
		}
	}

	@Test
	public void clickingADownloadOnlyClipAsksToDownloadIt() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			// The two clicks on index 1 hit different rows, because the list changes after the
			// first; the second lands on Skyline.
			click(1);
			click(1);
			assertEquals(appli().getString(R.string.CATALOG_DOWNLOAD_CONFIRMATION), Host.dialogMessage());
			// Confirms the dialog; the download then runs, and waitIdle waits for it.
			answer(true);
			waitIdle();
			assertEquals("Skyline|The towers at dusk, to download|1", rows().get(1));
			assertArrayEquals(served(stub, "skyline.y4m"), Files.readAllBytes(downloaded("skyline.y4m").toPath()));
		}
	}

	@Test
	public void stoppedDownloadsKeepTheirPartialFileAndResumeFromIt() throws Exception
	{
		try (Stub stub = Stub.start(); ServerSocket stalling = CatalogTest.stallingServer())
		{
			startSlowDownload(stub, stalling);
			// Stops through the options menu while the transfer is stalled at 10%.
			options().findMenuItem("Stop download").click();
			waitIdle();
			assertEquals("Slow|Partially downloaded: 10%|3", rows().get(3));
			// The partial file stays, holding exactly the 100 bytes received.
			assertEquals(100, downloaded("slow.y4m.part").length());
			// the stalled session ends with the stop
			Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("HttpFile")));

			// a start resumes after the bytes already there
			byte[] waves = served(stub, "waves.y4m");
			// Plants 1000 zero bytes as a partial Waves file. If the app downloaded the clip again
			// from the start, these zeros would be replaced by the server's own first 1000 bytes.
			Files.write(downloaded("waves.y4m.part").toPath(), new byte[1000]);
			click(0);
			// The row already reads the planted part file before any download starts.
			assertEquals("Waves|Partially downloaded: 1%|3", rows().get(0));
			contextMenu(0, "Download");
			waitIdle();
			// Expected result: 1000 zeros followed by the server's bytes from offset 1000 to the
			// end. A clip of N bytes gives zeros at [0,1000) and waves[1000..N).
			byte[] resumed = Arrays.copyOf(new byte[1000], waves.length);
			System.arraycopy(waves, 1000, resumed, 1000, waves.length - 1000);
			assertArrayEquals(resumed, Files.readAllBytes(downloaded("waves.y4m").toPath()));
		}
	}

	@Test
	public void downloadsNeedRoomNetworkAndAServerThatHasTheClip() throws Exception
	{
		try (Stub stub = Stub.start(); ServerSocket stalling = CatalogTest.stallingServer())
		{
			// Three rows appended in order as 3, 4 and 5: Huge, Gone and Slow.
			addToListing(stub, "clip\thuge\t\tHuge\t\t1000000000000000\t1\tclips/huge.y4m\t\tD\n"
				+ "clip\tgone\t\tGone\t\t10\t1\tclips/gone.y4m\t\tD\n"
				+ "clip\tslow\t\tSlow\t\t1000\t1\thttp://localhost:" + stalling.getLocalPort() + "/slow.y4m\t\tD\n");
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			contextMenu(3, "Download");
			// Checked without waiting, so the out-of-storage refusal is shown as soon as the menu
			// item is picked.
			assertEquals(string(R.string.CATALOG_ERROR_OUT_OF_STORAGE, "Huge"), Host.dialogMessage());
			answer(true);

			contextMenu(4, "Download");
			// This failure arrives from the download thread, so the test waits for the dialog.
			Host.waitFor(() -> Host.dialogMessage() != null);
			assertEquals(string(R.string.CATALOG_ERROR_DOWNLOAD, 1), Host.dialogMessage());
			answer(true);

			// the failures of one run are reported once
			contextMenu(5, "Download");
			// Gone is queued behind the stalled Slow. Closing the stalling server next makes Slow
			// fail as well, so both failures fall in one run and are shown as a single count of 2.
			contextMenu(4, "Download");
			stalling.close();
			Host.waitFor(() -> Host.dialogMessage() != null);
			assertEquals(string(R.string.CATALOG_ERROR_DOWNLOAD_MULTIPLE, 2), Host.dialogMessage());
			answer(true);

			// With no active network, the refusal is immediate.
			Host.disconnect();
			contextMenu(4, "Download");
			assertEquals(appli().getString(R.string.ERROR_NO_NETWORK), Host.dialogMessage());
		}
	}

	@Test
	public void onACellularNetworkThePolicyAsksRefusesOrDownloads() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			Host.start();
			// Replaces the Wi-Fi network that Host.start set with a mobile one.
			Host.connect(ConnectivityManager.TYPE_MOBILE);
			TelephonyManager telephony = (TelephonyManager) appli().getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);

			// Policy 1: asks first, then downloads once the answer is yes.
			TestAppli.ini = stub.ini("CellularDownloadPolicy=1\n");
			launch();
			click(0);
			contextMenu(0, "Download");
			assertEquals(appli().getString(R.string.CATALOG_WARNING_DOWNLOAD_NON_WIFI), Host.dialogMessage());
			answer(true);
			waitIdle();
			assertTrue(downloaded("waves.y4m").exists());
			// Closes the catalog so the next launch() starts again with the new ini.
			CatalogTest.close();

			// Policy 2: refuses on cellular, and nothing is queued, so the options menu has no
			// "Stop download".
			TestAppli.ini = stub.ini("CellularDownloadPolicy=2\n");
			launch();
			click(0);
			contextMenu(1, "Download");
			assertEquals(appli().getString(R.string.CATALOG_ERROR_DOWNLOAD_WIFI_ONLY), Host.dialogMessage());
			answer(true);
			assertFalse(titles(options()).contains("Stop download"));
			CatalogTest.close();

			// With no policy line, the cellular download goes ahead without a question.
			TestAppli.ini = stub.ini("");
			launch();
			click(0);
			contextMenu(1, "Download");
			waitIdle();
			assertTrue(downloaded("forest.y4m").exists());
		}
	}

	@Test
	public void deletingALocalClipAsksFirstAndMakesItRemote() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			downloaded("").mkdirs();
			// Puts an exact copy of the served clip where a finished download would be, before
			// launch.
			Files.write(downloaded("waves.y4m").toPath(), served(stub, "waves.y4m"));
			launch();
			click(0);
			assertEquals("Waves|The sea rolling in|1", rows().get(0));
			// For a local clip the menu offers Delete in place of Download.
			assertEquals(Arrays.asList("Play", "Delete"), contextMenu(0, "Delete"));
			assertEquals(appli().getString(R.string.CATALOG_DELETE_CONFIRMATION), Host.dialogMessage());
			answer(true);
			assertFalse(downloaded("waves.y4m").exists());
			// After the file is removed, the row's last field changes from 1 to 3.
			assertEquals("Waves|The sea rolling in|3", rows().get(0));
		}
	}

	@Test
	public void removingTheVolumeStopsItsDownloads() throws Exception
	{
		try (Stub stub = Stub.start(); ServerSocket stalling = CatalogTest.stallingServer())
		{
			startSlowDownload(stub, stalling);

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			// The storage state is changed before the broadcast is sent, so anything the app
			// checks while handling it already reads MEDIA_REMOVED.
			appli().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
			waitIdle();
			// the partial file is on the volume gone
			assertEquals("Slow||3", rows().get(3));
		}
	}
}
