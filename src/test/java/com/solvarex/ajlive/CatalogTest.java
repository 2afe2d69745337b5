/*
 * Robolectric tests for the catalog on MainActivity. They cover the first sync from a Stub server,
 * offline start from a saved listing, folder navigation, menus, refresh and stop, upgrade and
 * activation prompts, subtext modes, clicks and tablet layouts. Static helpers drive the one live
 * activity held in main, find the catalog by walking the window and read rows as
 * title|description|status index. Most tests start the server in try-with-resources, set
 * TestAppli.ini from it, call Host.start() and then launch(); close() ends the activity and clears
 * the ini. DownloadTest reuses these helpers.
 */
package com.solvarex.ajlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest
{
	/**
	 * Rows as rows() writes them for the server's starting listing; the last field is an index
	 * into statusIcons, not a count.
	 */
	static final List<String> ROOT = Arrays.asList("Nature|Waves, woods and birds|6", "City|Streets and lights|6", "News|What is new this week|0");
	static final List<String> NATURE = Arrays.asList("Waves|The sea rolling in|3", "Forest|A walk under the trees|3", "Birdsong|One clear note|2");

	/**
	 * Static so that the static helpers, which DownloadTest shares, reach the activity that is
	 * live now.
	 */
	static ActivityController<MainActivity> main;

	@After
	public void tearDown()
	{
		close();
	}

	static void close()
	{
		// Also called from DownloadTest, so it copes with a test that never launched.
		if (main != null)
			main.pause().stop().destroy();
		main = null;
		TestAppli.ini = null;
	}

	// ---- helpers, also used by DownloadTest

	/** The main screen as the launcher starts it, once its catalog is idle. */
	static CatalogViewBase launch()
	{
		// setup() runs create, start and resume, but the catalog's sync may still be running,
		// hence the wait.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		waitIdle();
		return catalog();
	}

	static CatalogViewBase catalog()
	{
		// The search starts at the decor view because the catalog can sit inside the ad frame or a
		// TabletView rather than at a fixed place.
		return find(main.get().getWindow().getDecorView(), CatalogViewBase.class);
	}

	static <T> T find(View view, Class<T> type)
	{
		// Depth-first in child order, returning the first match; for a view that is not a
		// ViewGroup the loop does not run and null comes back.
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Each row as title|subtext|icon status. */
	static List<String> rows()
	{
		CatalogViewBase catalog = catalog();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < catalog.getItemCount(); ++i)
		{
			CatalogViewBase.Item item = catalog.getItem(i);
			// indexOf gives -1 for a status that is not one of statusIcons.
			rows.add(item.title + "|" + item.description + "|" + Arrays.asList(catalog.statusIcons).indexOf(item.status));
		}
		return rows;
	}

	static String statusLine()
	{
		return ((TextView) main.get().findViewById(R.id.status_view_status)).getText().toString();
	}

	/** The options menu as the activity fills it. */
	static RoboMenu options()
	{
		RoboMenu menu = new RoboMenu(main.get());
		// A fresh RoboMenu filled by onPrepareOptionsMenu, so each call shows the menu as it is at
		// that moment.
		main.get().onPrepareOptionsMenu(menu);
		return menu;
	}

	static List<String> titles(RoboMenu menu)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); ++i)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/** Waits until the catalog's work is done and shown. */
	static void waitIdle()
	{
		// status is private, so it is read by reflection, and a reflection failure becomes an
		// AssertionError so that the test fails instead of waiting.
		Host.waitFor(() -> {
			try
			{
				Field status = CatalogViewBase.class.getDeclaredField("status");
				status.setAccessible(true);
				return status.get(catalog()) == CatalogViewBase.Status.STATUS_IDLE;
			}
			catch (ReflectiveOperationException e)
			{
				throw new AssertionError(e);
			}
		});
	}

	static ListView list()
	{
		return find(catalog(), ListView.class);
	}

	static void click(int row)
	{
		// The row number serves as child index, position and id, so the row must be among the
		// visible children.
		list().performItemClick(list().getChildAt(row), row, row);
	}

	/** Long-presses a row and returns its context menu's entries, clicking the one named. */
	static List<String> contextMenu(int row, String choice)
	{
		// setSelection scrolls the row into view and idling lays it out; subtracting
		// getFirstVisiblePosition turns the position into a child index, e.g. position 5 with 3
		// first visible is child 2.
		list().setSelection(row);
		shadowOf(main.get().getMainLooper()).idle();
		return contextMenu(list().getChildAt(row - list().getFirstVisiblePosition()), choice);
	}

	static List<String> contextMenu(View row, String choice)
	{
		// The long press shows the context menu as an AlertDialog whose adapter items are
		// MenuItems.
		row.performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); ++i)
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		// A null choice only reads the titles and then dismisses the dialog.
		if (choice != null)
			shadowOf(dialog).clickOnItem(titles.indexOf(choice));
		else
			dialog.dismiss();
		return titles;
	}

	static void key(int code)
	{
		// Both the down and the up events go through the activity, as a real key press would send
		// them.
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	static void answer(boolean yes)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Presses the positive or the negative button of the newest dialog, then idles so that its
		// handler has run.
		dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(main.get().getMainLooper()).idle();
	}

	static Appli appli()
	{
		return (Appli) RuntimeEnvironment.getApplication();
	}

	static String string(int id, Object... args)
	{
		return String.format(appli().getString(id), args);
	}

	/** Adds lines to the stand-in's listing. */
	static void addToListing(Stub stub, String lines) throws IOException
	{
		// The listing is read, appended to and written back whole, all as UTF-8; lines must end in
		// \n to stay one listing entry each.
		File listing = new File(stub.content, "catalog.txt");
		Files.write(listing.toPath(), (new String(Files.readAllBytes(listing.toPath()), "UTF-8") + lines).getBytes("UTF-8"));
	}

	/** A server that answers every request with 100 bytes of 1000 and then stalls until closed. */
	static ServerSocket stallingServer() throws IOException
	{
		// Port 0 lets the system pick a free port, which tests read back with getLocalPort().
		ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			List<Socket> open = new ArrayList<>();
			try
			{
				try
				{
					while (true)
					{
						Socket socket = server.accept();
						open.add(socket);
						OutputStream out = socket.getOutputStream();
						// The header promises 1000 bytes but only 100 zero bytes follow, so a
						// client reading the body blocks.
						out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes("UTF-8"));
						out.write(new byte[100]);
						out.flush();
					}
				}
				finally
				{
					// closed by the test: the stalled requests fail
					for (Socket socket : open)
						socket.close();
				}
			}
			catch (IOException e)
			{
			}
		});
		// As a daemon the thread cannot keep the JVM alive; closing the server makes accept()
		// throw, which ends the loop and closes the open sockets.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	// ---- start

	@Test
	public void startingWithNothingSavedSyncsAndShowsTheRoot() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			assertEquals(ROOT, rows());
			// An empty status line means no folder is open and no sync is running.
			assertEquals("", statusLine());
		}
	}

	@Test
	public void startingOfflineWithNothingSavedIsFatal()
	{
		// The storage is mounted but there is no network and no saved listing, so the fatal dialog
		// names the app and the catalog has no rows.
		Host.mountStorage();
		Host.disconnect();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(string(R.string.FATAL_ERROR_NO_NETWORK, appli().getName()), Host.dialogMessage());
		assertEquals(Arrays.asList(), rows());
	}

	@Test
	public void startingWithASavedListingShowsItWithoutTheNetwork() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			main.pause().stop().destroy();
		}
		// The first launch saved the listing; by now the server is closed and the host is offline,
		// so ROOT can only come from that save.
		Host.disconnect();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(ROOT, rows());
		assertNull(Host.dialogMessage());
		// the saved thumbnails too
		assertTrue(catalog().getItem(0).icon != null);
	}

	// ---- folders

	@Test
	public void foldersOpenByClickOrMenuAndCloseByBackKeyOrMenu() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			click(0);
			assertEquals(NATURE, rows());
			// The status line is set by a posted task, so the looper is idled before it is read.
			shadowOf(main.get().getMainLooper()).idle();
			assertEquals("Nature", statusLine());
			key(KeyEvent.KEYCODE_BACK);
			assertEquals(ROOT, rows());

			// Open is a folder's only context entry; choosing it on row 1 opens City.
			assertEquals(Arrays.asList("Open"), contextMenu(1, "Open"));
			assertEquals(Arrays.asList("Traffic|Rush hour, for subscribers|5", "Skyline|The towers at dusk, to download|3", "Night|The city after dark|6"), rows());
			click(2);
			shadowOf(main.get().getMainLooper()).idle();
			assertEquals("Night", statusLine());
			// Two Backs: from Night to City, then from City to the root.
			options().findMenuItem("Back").click();
			options().findMenuItem("Back").click();
			assertEquals(ROOT, rows());
			assertFalse(titles(options()).contains("Back"));

			// Back at the root leaves the app
			assertFalse(main.get().isFinishing());
			key(KeyEvent.KEYCODE_BACK);
			assertTrue(main.get().isFinishing());
		}
	}

	// ---- sync

	@Test
	public void syncFromTheMenuShowsWhatIsNew() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			// Tab-separated fields; the fourth and fifth become the new row's title and
			// description.
			addToListing(stub, "clip\tsea\t\tSea\tCalm water\t92321\t2\tclips/waves.y4m\t\tS\n");
			options().findMenuItem("Refresh").click();
			// While a sync runs the menu offers Stop refresh.
			assertTrue(titles(options()).contains("Stop refresh"));
			waitIdle();
			List<String> expected = new ArrayList<>(ROOT);
			// A row that is new this sync gets "New: " before its description.
			expected.add("Sea|New: Calm water|2");
			assertEquals(expected, rows());

			// an entry gone from the listing leaves its row
			File listing = new File(stub.content, "catalog.txt");
			// The News link line is removed; on this second sync Sea is no longer new and loses
			// its prefix.
			Files.write(listing.toPath(), new String(Files.readAllBytes(listing.toPath())).replaceAll("(?m)^link\tnews.*\n", "").getBytes());
			options().findMenuItem("Refresh").click();
			waitIdle();
			// remove(2) drops News, after which index 2 is Sea, e.g. the list runs Nature, City,
			// Sea.
			expected.remove(2);
			expected.set(2, "Sea|Calm water|2");
			assertEquals(expected, rows());
		}
	}

	@Test
	public void syncStopsFromTheMenuWhileItRuns() throws Exception
	{
		try (ServerSocket stalling = stallingServer())
		{
			// The ini holds only Server, pointing at the stalling server, so the first sync never
			// finishes by itself.
			TestAppli.ini = "Server=http://localhost:" + stalling.getLocalPort() + "/\n";
			Host.start();
			main = Robolectric.buildActivity(MainActivity.class).setup();
			shadowOf(main.get().getMainLooper()).idle();
			assertEquals("Updating the catalog...", statusLine());
			assertEquals("Stop refresh", titles(options()).get(0));
			// Stopping ends the sync without an error dialog and clears the status line.
			options().findMenuItem("Stop refresh").click();
			waitIdle();
			assertEquals("", statusLine());
			assertNull(Host.dialogMessage());
		}
	}

	@Test
	public void syncFailuresAndNoNetworkShowTheirDialogs() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			// With the listing gone the next refresh fails, yet the rows stay as they were.
			new File(stub.content, "catalog.txt").delete();
			options().findMenuItem("Refresh").click();
			Host.waitFor(() -> Host.dialogMessage() != null);
			assertEquals(appli().getString(R.string.CATALOG_ERROR_SYNC_FAILURE), Host.dialogMessage());
			assertEquals(ROOT, rows());
			answer(true);

			// Offline, Refresh shows ERROR_NO_NETWORK at once, checked with no wait.
			Host.disconnect();
			options().findMenuItem("Refresh").click();
			assertEquals(appli().getString(R.string.ERROR_NO_NETWORK), Host.dialogMessage());
		}
	}

	@Test
	public void menusShowTheBitsOfTheSelection() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			assertEquals(Arrays.asList("Refresh", "Settings", "About"), titles(options()));
			// The News row offers only Open.
			assertEquals(Arrays.asList("Open"), contextMenu(2, null));
			click(0);
			assertEquals(Arrays.asList("Back", "Refresh", "Settings", "About"), titles(options()));
			// In Nature, Waves offers Play and Download and Birdsong only Play; in City, Traffic
			// offers only Play and Skyline only Download.
			assertEquals(Arrays.asList("Play", "Download"), contextMenu(0, null));
			assertEquals(Arrays.asList("Play"), contextMenu(2, null));
			key(KeyEvent.KEYCODE_BACK);
			click(1);
			assertEquals(Arrays.asList("Play"), contextMenu(0, null));
			assertEquals(Arrays.asList("Download"), contextMenu(1, null));
		}
	}

	// ---- upgrade and activation

	@Test
	public void aListingAnnouncingANewerVersionAsksToUpgrade() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			// A version line announcing 205, shown as 2.05 in the prompt next to the app's 1.00.
			addToListing(stub, "version\t205\thttp://localhost/ajlive.apk\t0\n");
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			Host.waitFor(() -> Host.dialogMessage() != null);
			assertEquals(string(R.string.UPGRADE_PROMPT_OPTIONAL, appli().getName(), "1.00", "2.05"), Host.dialogMessage());
		}
	}

	@Test
	public void activationSendsTheCodeAndShowsTheRefusalOrGoesOnUnregistered() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			// An activate line makes the sync ask for a code with the given text as its prompt.
			addToListing(stub, "activate\tYour subscriber code:\n");
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			Dialog code = ShadowDialog.getLatestDialog();
			assertEquals("Your subscriber code:", ((TextView) code.findViewById(R.id.registration_dialog_prompt)).getText().toString());
			((EditText) code.findViewById(R.id.registration_dialog_pin)).setText("1234");
			code.findViewById(R.id.registration_dialog_button_ok).performClick();
			Host.waitFor(() -> Host.dialogMessage() != null);
			assertEquals(appli().getString(R.string.ERROR_UNLOCK_WRONG_KEY), Host.dialogMessage());
			answer(true);

			// cancelled: the default notice, then the catalog goes on
			options().findMenuItem("Refresh").click();
			// Waits for a new dialog that is showing, since the first code dialog could still be
			// the latest.
			Host.waitFor(() -> ShadowDialog.getLatestDialog() != code && ShadowDialog.getLatestDialog().isShowing());
			ShadowDialog.getLatestDialog().findViewById(R.id.registration_dialog_button_cancel).performClick();
			shadowOf(main.get().getMainLooper()).idle();
			assertEquals(appli().getString(R.string.REGISTRATION_DEFAULT_PROMPT), Host.dialogMessage());
			answer(true);
			waitIdle();
			assertEquals(ROOT, rows());
		}
	}

	// ---- rows

	@Test
	public void subtextFollowsTheSettingsMode() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			// The settings are read into the object, changed and stored back; the 10 is passed to
			// the constructor as given.
			Appli.Settings settings = new Appli.Settings(10);
			appli().getSettings(settings);
			settings.subtextMode = CatalogViewBase.SUBTEXT_MODE_SIZE;
			appli().setSettings(settings);
			click(0);
			// Size mode shows the size in KB followed by "online"; time mode shows
			// minutes:seconds.
			assertEquals(Arrays.asList("Waves|90 KB, online|3", "Forest|45 KB, online|3", "Birdsong|16 KB, online|2"), rows());
			settings.subtextMode = CatalogViewBase.SUBTEXT_MODE_TIME;
			appli().setSettings(settings);
			// Back and reopen so that the rows are rebuilt with the new mode.
			key(KeyEvent.KEYCODE_BACK);
			click(0);
			assertEquals(Arrays.asList("Waves|0:02|3", "Forest|0:01|3", "Birdsong|0:01|2"), rows());
		}
	}

	@Test
	public void clicksPlayClipsOpenWebLinksAndAskKeysForLockedClips() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			launch();
			click(2);
			Intent web = shadowOf(main.get()).getNextStartedActivity();
			assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
			assertTrue(web.getExtras().toString().contains(stub.url() + "web/news.html"));

			// The first click opens Nature and the second plays its first clip, Waves, in
			// PlayerActivity.
			click(0);
			click(0);
			Intent player = shadowOf(main.get()).getNextStartedActivity();
			assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());

			key(KeyEvent.KEYCODE_BACK);
			// City, then Traffic, which is for subscribers: without a key the missing-key dialog
			// shows and no player starts.
			click(1);
			click(0);
			Host.waitFor(() -> Host.dialogMessage() != null);
			assertEquals(appli().getString(R.string.ERROR_MISSING_KEY), Host.dialogMessage());
			assertNull(shadowOf(main.get()).getNextStartedActivity());
		}
	}

	// ---- tablets

	@Test
	public void tabletsShowTheListOrTheGallery() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			// "+large" gives tablet screen qualifiers; TabletSupport=1 keeps the list but wraps it
			// in a TabletView.
			RuntimeEnvironment.setQualifiers("+large");
			TestAppli.ini = stub.ini("TabletSupport=1\n");
			Host.start();
			launch();
			assertTrue(catalog() instanceof CatalogListView && catalog().getParent() instanceof TabletView);
			assertEquals(ROOT, rows());
		}
	}

	@Test
	public void theTabletGalleryHasPagesArrowKeysTapAndLongPress() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			// Ten extra links make 13 root items, enough for the gallery pages to span at least
			// two screen widths.
			for (int i = 0; i < 10; ++i)
				addToListing(stub, "link\tl" + i + "\t\tLink " + i + "\t\t\t\tweb/news.html\t\t\n");
			RuntimeEnvironment.setQualifiers("+large");
			TestAppli.ini = stub.ini("TabletSupport=2\n");
			Host.start();
			launch();
			assertTrue(catalog() instanceof CatalogGalleryView);
			HorizontalScrollView scroll = find(catalog(), HorizontalScrollView.class);
			ViewGroup pages = (ViewGroup) scroll.getChildAt(0);
			Host.waitFor(() -> pages.getChildCount() == 13 && pages.getWidth() >= 2 * scroll.getWidth());

			pages.requestFocus();
			// Two right presses leave child 1, City, selected.
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			assertTrue(pages.getChildAt(1).isSelected());
			assertEquals(Arrays.asList("Open"), contextMenu(pages.getChildAt(1), null));
			// Center opens the selected City folder, whose first row is Traffic.
			key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals("Traffic", rows().get(0).split("\\|")[0]);

			// back at the root, a tap on the folder left, which the page shows
			key(KeyEvent.KEYCODE_BACK);
			View city = pages.getChildAt(1);
			// The tap needs City laid out, so the test waits for its width.
			Host.waitFor(() -> city.getWidth() > 0);
			// A down and an up at (1,1) inside the City child make a tap.
			city.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			city.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			assertEquals("Traffic", rows().get(0).split("\\|")[0]);

			// a sync that drops the selected Skyline and Night, the last rows, leaves the keys working
			pages.requestFocus();
			// Inside City the pages hold Traffic, Skyline and Night; two right presses select
			// Skyline.
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			assertTrue(pages.getChildAt(1).isSelected());
			File listing = new File(stub.content, "catalog.txt");
			String text = new String(Files.readAllBytes(listing.toPath()), "UTF-8");
			Files.write(listing.toPath(), text.replaceAll("(?m)^(clip\tskyline|folder\tnight)\t.*\n", "").getBytes("UTF-8"));
			options().findMenuItem("Refresh").click();
			waitIdle();
			assertEquals(1, pages.getChildCount());
			// With one page left, a right press selects child 0 rather than an index that no
			// longer exists.
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			assertTrue(pages.getChildAt(0).isSelected());
		}
	}
}
