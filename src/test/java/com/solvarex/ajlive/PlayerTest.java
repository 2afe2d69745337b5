/*
 * Robolectric tests of the player. Frames are drawn onto a Screen that records each bitmap's
 * rectangle and centre colour, and sound goes to the Speaker shadow, which records the samples
 * written to AudioTrack. Clips are either catalog rows served by a Stub and reached from
 * MainActivity through click and playRow, or files built by clip(), whose frame i is grey level
 * 4·i so the drawn colour tells which frame is showing. Decoding runs off the test thread, so
 * tests turn the main looper in real time through Host.waitFor and idle, and judge playback by
 * whether frames keep arriving. Screen.show is called once an activity is set up, before any frame
 * is expected.
 */
package com.solvarex.ajlive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solvarex.ajlive.CatalogTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.Speaker.class)
public class PlayerTest
{
	/**
	 * Holds the clip files that clip() builds; JUnit deletes them after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown()
	{
		// Clears the catalog settings, so a later test that plays a file directly does not start
		// with another test's ini.
		TestAppli.ini = null;
	}

	/** The host's sound device: keeps the samples written to it, and the track written last. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack
	{
		/**
		 * Shared by all tests through static state, so each test that measures it calls reset()
		 * first. ByteArrayOutputStream's own methods lock on the stream, so the block below keeps
		 * one buffer whole against a concurrent size() or toByteArray().
		 */
		static final ByteArrayOutputStream written = new ByteArrayOutputStream();
		/**
		 * Written on the playing thread and read by the test thread, hence volatile.
		 */
		static volatile AudioTrack last;
		@RealObject
		AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
		{
			// Kept so a test can check the track's state after the clip ends.
			last = track;
			synchronized (written)
			{
				for (int i = offset; i < offset + size; ++i)
				{
					// Each 16-bit sample goes in low byte first, since write(int) keeps only the
					// low 8 bits. That is the byte order of WAV data, so the result can be
					// compared directly with the tone file's samples.
					written.write(data[i]);
					written.write(data[i] >> 8);
				}
			}
			// Reports every sample as written, so the caller never waits or retries.
			return size;
		}
	}

	/** The host's part for the player's SurfaceView: a surface, and the frames drawn on it. */
	static class Screen extends ShadowSurfaceView.FakeSurfaceHolder
	{
		/**
		 * One entry per drawBitmap: the centre pixel's RGB with alpha masked off. The list is
		 * synchronized because drawing happens off the test thread.
		 */
		final List<Integer> colours = Collections.synchronizedList(new ArrayList<>());
		volatile Rect drawn;
		final Canvas canvas = new Canvas()
		{
			@Override
			public void drawBitmap(int[] argb, int offset, int stride, int x, int y, int width, int height, boolean alpha, Paint paint)
			{
				// Keeps the last drawn rectangle, which the first test checks for centring.
				drawn = new Rect(x, y, x + width, y + height);
				// Index of the centre pixel. For a 64x48 bitmap with stride 64, it is offset +
				// 24*64 + 32 = offset + 1568.
				colours.add(argb[offset + height / 2 * stride + width / 2] & 0xffffff);
			}
		};
		final Surface surface = new Surface()
		{
			@Override
			public Canvas lockCanvas(Rect dirty)
			{
				// Ignores the dirty rectangle and always hands out the same recording canvas;
				// unlocking does nothing.
				return canvas;
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas)
			{
			}
		};

		@Override
		public Surface getSurface()
		{
			return surface;
		}

		/** Puts a screen under the player and tells it the surface's size. */
		static Screen show(PlayerView player)
		{
			// Expects the SurfaceView to be the player's first child.
			SurfaceView view = (SurfaceView) player.getChildAt(0);
			ShadowSurfaceView shadow = Shadow.extract(view);
			Screen screen = new Screen();
			// Moves the callbacks the player registered onto the Screen, then swaps it into the
			// shadow's private field, so the player's holder becomes this Screen.
			shadow.getFakeSurfaceHolder().getCallbacks().forEach(screen::addCallback);
			ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", screen);
			// Iterates over a copy, so a callback that adds or removes callbacks does not disturb
			// the loop.
			for (SurfaceHolder.Callback callback : new ArrayList<>(screen.getCallbacks()))
				callback.surfaceChanged(screen, PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
			return screen;
		}

		/** The number of the frame drawn last, by its grey level, or -1. */
		int frame()
		{
			// Undoes the 4·i grey level: a blue byte of 28 gives frame 7. Levels are bytes, so
			// frames from 64 on read as i - 64.
			return colours.isEmpty() ? -1 : (colours.get(colours.size() - 1) & 0xff) / 4;
		}
	}

	static PlayerView player(Activity activity)
	{
		return find(activity.getWindow().getDecorView(), PlayerView.class);
	}

	static Appli appli()
	{
		return (Appli) RuntimeEnvironment.getApplication();
	}

	static ActivityController<PlayerActivity> play(String path)
	{
		// The player takes the clip location from this extra.
		Intent intent = new Intent(appli(), PlayerActivity.class).putExtra("PlayerActivity.path", path);
		// setup() runs the activity through create, start and resume, so it is ready to receive a
		// surface.
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
	}

	/** Clicks the catalog row of that title, once it is there. */
	static void click(Activity main, String title)
	{
		CatalogViewBase catalog = find(main.getWindow().getDecorView(), CatalogViewBase.class);
		// A one-element array, so the lambda can leave the found index behind.
		int[] row = { -1 };
		Host.waitFor(() ->
		{
			// Searches from the last item down and stops at the first title that matches, or at
			// -1. waitFor keeps asking until the row is listed.
			for (row[0] = catalog.getItemCount() - 1; row[0] >= 0 && !catalog.getItem(row[0]).title.equals(title); --row[0]);
			return row[0] >= 0;
		});
		ListView list = find(catalog, ListView.class);
		// getChildAt counts visible children only. Row 7 with first visible position 5 is child 2.
		list.performItemClick(list.getChildAt(row[0] - list.getFirstVisiblePosition()), row[0], row[0]);
	}

	/** Plays the clip of a catalog row in the player activity that the click starts. */
	static ActivityController<PlayerActivity> playRow(ActivityController<MainActivity> main, String title)
	{
		click(main.get(), title);
		// The click only asks for an activity; Robolectric records the intent, and the test builds
		// the player from it.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Pauses the catalog, as happens when another activity comes to the front.
		main.pause();
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
	}

	/** Waits for the player to close, then the catalog comes back. */
	static void back(ActivityController<PlayerActivity> player, ActivityController<MainActivity> main)
	{
		// Waits for the player to finish itself, at clip end or after a key, then runs the rest of
		// its lifecycle and resumes the catalog.
		Host.waitFor(() -> player.get().isFinishing());
		player.pause().stop().destroy();
		main.resume();
	}

	static void press(Activity activity, int key)
	{
		// Sends both down and up, so handlers on either action see the key.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	static void idle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		// Turns the main looper in real time for ms milliseconds. It must stay under waitFor's
		// ten-second limit.
		Host.waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** Whether frames still come, once the one on its way is drawn. */
	static boolean playing(Screen screen)
	{
		// The first 300 ms let a frame already on its way land. After that, any new frame within
		// 600 ms means playback goes on; at 4 frames a second, about two frames would be expected.
		idle(300);
		int shown = screen.colours.size();
		idle(600);
		return screen.colours.size() > shown;
	}

	/** Each channel of a drawn colour taken to none or full. */
	static List<Integer> pure(List<Integer> colours)
	{
		List<Integer> pure = new ArrayList<>();
		for (int c : colours)
			pure.add((c & 0x808080) / 0x80 * 0xff);
		return pure;
	}

	/** A 64x48 clip at 4 frames a second whose frame i is grey level 4 i, less its last cut bytes. */
	String clip(int frames, int cut) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A YUV4MPEG2 header: 64x48, frame rate 4:1, progressive.
		out.write("YUV4MPEG2 W64 H48 F4:1 Ip A1:1 C420jpeg\n".getBytes());
		// 4:2:0 layout: 3072 luma bytes, then two 768-byte chroma planes.
		byte[] frame = new byte[64 * 48 * 3 / 2];
		for (int i = 0; i < frames; ++i)
		{
			// Chroma at 128 carries no colour, so the frame is the grey of its luma.
			Arrays.fill(frame, (byte) 128);
			Arrays.fill(frame, 0, 64 * 48, (byte) (4 * i));
			out.write("FRAME\n".getBytes());
			out.write(frame);
		}
		File file = folder.newFile();
		// Drops cut bytes from the end; clip(3, 100) loses the last 100 bytes of its final frame.
		Files.write(file.toPath(), Arrays.copyOf(out.toByteArray(), out.size() - cut));
		return file.getPath();
	}

	@Test
	public void catalogClipsPlayStreamedOrLocalThenTheCatalogIsBack() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.connect(ConnectivityManager.TYPE_WIFI);
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			// Opens the Nature row first, so its clips are listed.
			click(main.get(), "Nature");

			// the stream of Waves: black, blue, white, green and red frames at their size, centred
			ActivityController<PlayerActivity> player = playRow(main, "Waves");
			PlayerView view = player(player.get());
			Screen screen = Screen.show(view);
			// Returns only when the player finishes on its own at the end of the clip.
			back(player, main);
			List<Integer> waves = new ArrayList<>();
			for (int i = 0; i < 20; ++i)
				waves.add(new int[] { 0, 0x0000ff, 0xffffff, 0x00ff00, 0xff0000 }[i % 5]);
			assertEquals(waves, pure(screen.colours));
			// Expects the 64x48 frame centred; a 320x240 view would give x = 128 and y = 96.
			int x = (view.getWidth() - 64) / 2, y = (view.getHeight() - 48) / 2;
			assertEquals(new Rect(x, y, x + 64, y + 48), screen.drawn);

			// the tone's samples go to the sound output
			Speaker.written.reset();
			player = playRow(main, "Birdsong");
			Screen.show(player(player.get()));
			back(player, main);
			byte[] tone = Files.readAllBytes(new File(stub.content, "clips/tone.wav").toPath());
			// Skips the tone's first 44 bytes, its WAV header, and expects every sample after it.
			assertArrayEquals(Arrays.copyOfRange(tone, 44, tone.length), Speaker.written.toByteArray());
			// and the output is released with the end of the clip
			assertEquals(AudioTrack.STATE_UNINITIALIZED, Speaker.last.getState());

			// downloaded, Waves plays without the network, again and again with PlayLoop set
			Files.copy(new File(stub.content, "clips/waves.y4m").toPath(), new File(appli().getFilesDir(), "waves.y4m").toPath());
			// Reads the current settings into a fresh object, changes only the loop flag and
			// stores the object back.
			Appli.Settings settings = new Appli.Settings(15);
			appli().getSettings(settings);
			settings.playbackLoop = true;
			appli().setSettings(settings);
			// Without a network, only the copy in the app's files folder can play.
			Host.disconnect();
			player = playRow(main, "Waves");
			Screen again = Screen.show(player(player.get()));
			// More than 21 frames means the loop has passed into its second run.
			Host.waitFor(() -> again.colours.size() > 21);
			assertEquals(waves, pure(again.colours.subList(0, 20)));
			// Frame 20 is the first frame of the second run, black again.
			assertEquals(0, (int) pure(again.colours).get(20));
			// The back key ends the looping, which would otherwise never finish.
			press(player.get(), KeyEvent.KEYCODE_BACK);
			back(player, main);
			main.pause().stop().destroy();
		}
	}

	@Test
	public void keysTapsAndRollsDriveThePlayer() throws Exception
	{
		// 120 frames at 4 frames a second run for 30 seconds.
		ActivityController<PlayerActivity> player = play(clip(120, 0));
		PlayerView view = player(player.get());
		Screen screen = Screen.show(view);
		// Waits until playback is past frame 0 before pausing.
		Host.waitFor(() -> screen.frame() >= 1);
		press(player.get(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(playing(screen));
		press(player.get(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(playing(screen));

		// ten seconds are 40 frames
		int from = screen.frame();
		// Right seeks ten seconds forward, which is 40 frames.
		press(player.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		Host.waitFor(() -> screen.frame() >= from + 40);
		press(player.get(), KeyEvent.KEYCODE_DPAD_LEFT);
		// Left goes back ten seconds. Any frame under from + 10 passes, which leaves room for
		// frames drawn between the presses.
		Host.waitFor(() -> screen.frame() < from + 10);

		// The player is playing going in, so the first tap pauses it and the second resumes it.
		for (boolean on : new boolean[] { false, true })
		{
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			assertEquals(on, playing(screen));
		}

		// two rolls to the right 0.1 s apart seek some seven seconds on
		int at = screen.frame();
		// Two rolls 100 ms apart. Twenty frames, which is 5 s, is the threshold for "some seven
		// seconds".
		view.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0, 0));
		Thread.sleep(100);
		view.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0, 0));
		Host.waitFor(() -> screen.frame() >= at + 20);

		press(player.get(), KeyEvent.KEYCODE_BACK);
		Host.waitFor(() -> player.get().isFinishing());
		player.pause().stop().destroy();

		// the volume keys step the setting and the stream up to its maximum, and down
		Speaker.written.reset();
		// A path relative to the working directory, to the stub's tone.
		ActivityController<PlayerActivity> sound = play(new File("stubs/content/clips/tone.wav").getAbsolutePath());
		Screen.show(player(sound.get()));
		Host.waitFor(() -> Speaker.written.size() > 0);
		press(sound.get(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		AudioManager audio = (AudioManager) appli().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// max + 1 presses raise the volume to its maximum from any start, since no start needs
		// more than max steps. The one press down then leaves max - 1.
		for (int i = 0; i <= max; ++i)
			press(sound.get(), KeyEvent.KEYCODE_VOLUME_UP);
		press(sound.get(), KeyEvent.KEYCODE_VOLUME_DOWN);
		// Lets key handling finish on the looper before the setting is read.
		idle(100);
		Appli.Settings settings = new Appli.Settings(max);
		appli().getSettings(settings);
		assertEquals(max - 1, settings.audioVolume);
		// Both the stored setting and the music stream move.
		assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		sound.pause().stop().destroy();
	}

	@Test
	public void leavingScreenOffAndCallsPauseUnlessTheSettingsSayOtherwise() throws Exception
	{
		// Granted before the player starts, for the call-state checks below.
		Host.grantPhoneState();
		ActivityController<PlayerActivity> player = play(clip(120, 0));
		Screen screen = Screen.show(player(player.get()));
		// Leaving the activity pauses playback by default.
		player.pause();
		assertFalse(playing(screen));
		player.resume();
		assertTrue(playing(screen));
		appli().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(playing(screen));
		appli().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(playing(screen));
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) appli().getSystemService(Context.TELEPHONY_SERVICE));
		// A ringing call pauses; going back to idle resumes.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(playing(screen));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(playing(screen));

		// settings changed while playing are taken up
		Appli.Settings settings = new Appli.Settings(15);
		appli().getSettings(settings);
		// With both settings on, pausing the activity and turning the screen off no longer stop
		// playback.
		settings.playInBgd = settings.playWhenScreenOff = true;
		appli().setSettings(settings);
		player.pause();
		appli().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(playing(screen));
		player.stop().destroy();
	}

	@Test
	public void playingAgainAsksToResumeAndStartsWhereItStopped() throws Exception
	{
		// 40 frames run for ten seconds, long enough to stop part way.
		String clip = clip(40, 0);
		ActivityController<PlayerActivity> player = play(clip);
		Screen first = Screen.show(player(player.get()));
		Host.waitFor(() -> first.frame() >= 6);
		press(player.get(), KeyEvent.KEYCODE_BACK);
		Host.waitFor(() -> player.get().isFinishing());
		player.pause().stop().destroy();

		ActivityController<PlayerActivity> again = play(clip);
		Screen second = Screen.show(player(again.get()));
		Host.waitFor(() -> second.frame() >= 0);
		// The second run's first frame is within one frame of where the first run stopped.
		assertEquals(first.frame(), (second.colours.get(0) & 0xff) / 4, 1);
		again.pause().stop().destroy();
	}

	/** A server on this machine that answers every request with a clip's header alone, then stalls. */
	static class Stall extends ServerSocket
	{
		/**
		 * The first line of each request, for checking the quality asked for.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Sockets stay open, so the client waits for more bytes instead of seeing the connection
		 * end.
		 */
		final List<Socket> held = Collections.synchronizedList(new ArrayList<>());

		Stall() throws IOException
		{
			// Port 0 takes any free port; tests read it back with getLocalPort().
			super(0);
			// The accept loop ends with an IOException once the socket is closed.
			new Thread(() ->
			{
				try
				{
					for (;;)
					{
						Socket socket = accept();
						held.add(socket);
						requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
						// Promises 99999 bytes but sends only a clip header line, then nothing
						// more.
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 99999\r\n\r\nYUV4MPEG2 W64 H48 F4:1\n".getBytes());
					}
				}
				catch (IOException e)
				{
				}
			}).start();
		}

		@Override
		public void close() throws IOException
		{
			// Closing the server first ends the accept loop; the held sockets are closed after it.
			super.close();
			for (Socket socket : held)
				socket.close();
		}
	}

	/**
	 * Plays the path, waits for the expected error dialog, and dismisses it. The player is then
	 * expected to finish by itself.
	 */
	static void fails(String path, int message)
	{
		ActivityController<PlayerActivity> player = play(path);
		Screen.show(player(player.get()));
		Host.waitFor(() -> appli().getString(message).equals(Host.dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Host.waitFor(() -> player.get().isFinishing());
		player.pause().stop().destroy();
	}

	@Test
	public void eachFailureHasItsMessageAndAStalledStreamAsksForALowerQuality() throws Exception
	{
		// A readable file that is not a clip.
		File text = folder.newFile();
		Files.write(text.toPath(), "no clip\n".getBytes());
		// a server that never answers, and one that stalls, from which the sample's Waves streams
		try (Stub stub = Stub.start(); ServerSocket silent = new ServerSocket(0); Stall slow = new Stall())
		{
			String stalling = "http://localhost:" + slow.getLocalPort() + "/waves.y4m";
			File listing = new File(stub.content, "catalog.txt");
			// Rewrites the stub's catalog.txt so Waves streams from the stalling server.
			Files.write(listing.toPath(), new String(Files.readAllBytes(listing.toPath())).replace("clips/waves.y4m", stalling).getBytes());
			TestAppli.ini = stub.ini("");
			Host.connect(ConnectivityManager.TYPE_WIFI);
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			// The catalog stays paused while fails() plays paths directly.
			main.pause();

			fails(folder.getRoot() + "/missing.y4m", R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_CONTENT_NOT_FOUND);
			fails(stub.url() + "missing.y4m", R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_CONTENT_NOT_FOUND);
			fails(text.getPath(), R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_UNSUPPORTED_FORMAT);
			// Three frames with the last 100 bytes cut off: the source ends inside a frame.
			fails(clip(3, 100), R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_UNEXPECTED_END_OF_SOURCE);
			// The server never accepts and never answers, so only a timeout can end the attempt.
			fails("http://localhost:" + silent.getLocalPort() + "/waves.y4m", R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_TIMEOUT);

			// auto, high, standard: the last one stalling times out
			main.resume();
			click(main.get(), "Nature");
			ActivityController<PlayerActivity> player = playRow(main, "Waves");
			Screen.show(player(player.get()));
			// Each of the first two stalls offers a lower quality, and the test accepts. The third
			// request stalls and times out without an offer.
			for (int i = 1; i <= 2; ++i)
			{
				int asked = i;
				// Matching the request count ties each dialog to the i-th request, not to one
				// still showing.
				Host.waitFor(() -> slow.requests.size() == asked && appli().getString(R.string.PLAYER_QUERY_DOWNGRADE_QUALITY).equals(Host.dialogMessage()));
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			Host.waitFor(() -> appli().getString(R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_TIMEOUT).equals(Host.dialogMessage()));
			// Drops everything up to the last '=' and from the first space after it: "GET
			// /x?q=high HTTP/1.1" becomes "high".
			assertEquals(Arrays.asList("auto", "high", "standard"), slow.requests.stream().map(r -> r.replaceAll(".*=| .*", "")).collect(Collectors.toList()));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			back(player, main);

			Host.disconnect();
			// The same stalling URL, with no network, reports no network instead of a timeout.
			fails(stalling, R.string.PLAYER_NOTIFY_PLAYBACK_ERROR_NO_NETWORK);
			main.pause().stop().destroy();
		}
	}

	@Test
	public void aLockedClipIsRefusedItsKeysAndDoesNotPlay() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.connect(ConnectivityManager.TYPE_WIFI);
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			click(main.get(), "City");
			click(main.get(), "Traffic");
			// The dialog shows the app's missing-key error.
			Host.waitFor(() -> appli().getErrorString(Appli.ERROR_MISSING_KEY).equals(Host.dialogMessage()));
			// No player activity was started for the locked clip.
			assertNull(shadowOf(main.get()).getNextStartedActivity());
			main.pause().stop().destroy();
		}
	}

	@Test
	public void onATabletThePlayerSitsAboveTheCatalogOrFillsTheLandscapeScreen() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			// TabletSupport=1 gives a layout where player and catalog share one TabletView.
			TestAppli.ini = stub.ini("TabletSupport=1\n");
			Host.connect(ConnectivityManager.TYPE_WIFI);
			for (boolean portrait : new boolean[] { true, false })
			{
				// Runs once with large portrait qualifiers and once with large landscape.
				RuntimeEnvironment.setQualifiers(portrait ? "+large-port" : "+large-land");
				ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
				TabletView tablet = find(main.get().getWindow().getDecorView(), TabletView.class);
				CatalogViewBase catalog = find(tablet, CatalogViewBase.class);
				click(main.get(), "Nature");
				click(main.get(), "Waves");
				PlayerView player = find(tablet, PlayerView.class);
				// Waits for layout to give the player its size.
				Host.waitFor(() -> player.getHeight() > 0);
				int w = tablet.getWidth(), h = tablet.getHeight();
				assertEquals(portrait, w < h);
				// In portrait the player takes the full width and a height of min(w*w/h, h/2) in
				// integer arithmetic. For w = 800 and h = 1280: 800*800/1280 = 500, below 640, so
				// 500. In landscape it fills the height.
				assertEquals(new Rect(0, 0, w, portrait ? Math.min(w * w / h, h / 2) : h), new Rect(player.getLeft(), player.getTop(), player.getRight(), player.getBottom()));
				assertEquals(portrait ? View.VISIBLE : View.GONE, catalog.getVisibility());
				Screen screen = Screen.show(player);
				// At the end of the clip the player view is removed from the tablet layout.
				Host.waitFor(() -> find(tablet, PlayerView.class) == null);
				// All 20 frames of Waves were drawn.
				assertEquals(20, screen.colours.size());
				assertEquals(View.VISIBLE, catalog.getVisibility());
				main.pause().stop().destroy();
			}
		}
	}
}
