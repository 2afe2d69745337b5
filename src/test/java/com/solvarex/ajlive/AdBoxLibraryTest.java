/*
 * Robolectric tests for the ad library's entry points: small, extended and retractable banners,
 * the interstitial, the large banner and the cached intro banner. Each test starts a Stub server
 * and writes its address into the library's shared preferences. It then calls Host.start() and
 * builds a plain Activity, so every ad request goes to that server, and tearDown closes the
 * server. Tests tell which zone's image arrived by its intrinsic size through size() and wait for
 * asynchronous loads with Host.waitFor. Clicks are checked through the next ACTION_VIEW intent the
 * application started. AdTest calls useAdStub, size and clickedAddress too.
 */
package com.solvarex.ajlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.adboxlibrary.AdBoxLibrary;
import android.adboxlibrary.AdInter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies views, SharedPreferences, SQLite and the main looper on the JVM, all of
 * which these tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBoxLibraryTest
{
	/**
	 * Made anew in setUp and closed in tearDown, so no server outlives its test.
	 */
	private Stub stub;
	/**
	 * Built through create, start and resume; it is the Context for every view the tests make.
	 */
	private Activity activity;

	@Before
	public void setUp() throws IOException
	{
		// The server must be up before useAdStub reads its url(), and the address is stored before
		// any ad call in a test runs.
		stub = Stub.start();
		useAdStub(stub);
		Host.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		// Runs even when a test fails partway, so the next test can start its own server.
		stub.close();
	}

	/** Points the ad library's server setting at the stand-in; and, as the host's part, makes
	 * URL.getContent() give an image's stream as Android does, and refuse the main thread as it
	 * does (once per JVM). */
	static void useAdStub(Stub stub)
	{
		// The key "server" in the "adboxlibrary" preferences gets stub.url() + "ads/", which is
		// why a click is expected to open stub.url() + "ads/offer.html". commit() writes
		// synchronously, so the value is in place when this returns.
		RuntimeEnvironment.getApplication().getSharedPreferences("adboxlibrary", Context.MODE_PRIVATE).edit().putString("server", stub.url() + "ads/").commit();
		// setContentHandlerFactory throws an Error when a factory is already set, and both test
		// classes call this before every test; the empty catch turns each call after the first in
		// the JVM into a no-op that keeps the first handler.
		try
		{
			// Only image/ types get this handler; returning null for any other type leaves
			// URLConnection to its default handlers.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler()
			{
				@Override
				public Object getContent(URLConnection connection) throws IOException
				{
					// Without this check a load made on the main looper would pass on the JVM but
					// fail on a device.
					if (Looper.getMainLooper().isCurrentThread())
						throw new NetworkOnMainThreadException();
					return connection.getInputStream();
				}
			});
		}
		catch (Error alreadySet)
		{
		}
	}

	/** The size of the image a view shows (the stand-in's images differ in size), or null. */
	static String size(ImageView view)
	{
		// A view with no drawable gives null, which the tests read as "nothing loaded".
		Drawable image = view.getDrawable();
		// A 320 by 50 pixel image gives "320x50".
		return image == null ? null : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight();
	}

	static String clickedAddress()
	{
		// getNextStartedActivity takes the oldest recorded start off the queue, so each click is
		// matched by one call; when nothing was started the result is null and getAction() below
		// throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private AdBoxLibrary library(int zone)
	{
		// The instance gets the publisher id and zone that the static calls take as arguments; the
		// zone decides which image the server returns, e.g. 1 gives 320x460 and 6 gives 320x470.
		AdBoxLibrary library = new AdBoxLibrary(activity);
		library.setPid("ajlive");
		library.setAlid(zone);
		return library;
	}

	/** A drawer with the image as its handle and the text as its content, as a layout gives it. */
	private SlidingDrawer drawer(ImageView image, TextView text)
	{
		// The ids must match the @android:id/icon and @android:id/text1 references below, because
		// SlidingDrawer finds its handle and content by id.
		image.setId(android.R.id.icon);
		text.setId(android.R.id.text1);
		return new SlidingDrawer(activity, Robolectric.buildAttributeSet()
			.addAttribute(android.R.attr.handle, "@android:id/icon").addAttribute(android.R.attr.content, "@android:id/text1").build())
		{
			{
				addView(image);
				addView(text);
				// Called by hand because the drawer is built in code; it does what inflating from
				// XML would, binding the handle and content.
				onFinishInflate();
			}
		};
	}

	@Test
	public void smallBannerShowsTheZoneImageAndItsClickOpensTheAd()
	{
		ImageView banner = new ImageView(activity);
		AdBoxLibrary.AdSmallBanner(activity, "ajlive", 2, null, banner);
		// Waiting on the exact size, not only on visibility, makes sure it is zone 2's image that
		// was loaded.
		Host.waitFor(() -> "320x50".equals(size(banner)));
		assertEquals(View.VISIBLE, banner.getVisibility());
		// performClick runs the listener the library set on the banner.
		banner.performClick();
		assertEquals(stub.url() + "ads/offer.html", clickedAddress());
	}

	@Test
	public void extBannerSlidesUpItsLargeImageAndCloses()
	{
		ImageView small = new ImageView(activity), large = new ImageView(activity);
		ImageButton close = new ImageButton(activity), up = new ImageButton(activity), down = new ImageButton(activity);
		// Zone 4 serves a 320x50 small image and a 320x400 large one; the large one is the last to
		// be checked, so the wait on it covers both.
		AdBoxLibrary.AdExtBanner(activity, "ajlive", 4, false, null, small, large, close, up, down);
		Host.waitFor(() -> "320x400".equals(size(large)));
		assertEquals("320x50", size(small));
		// The collapsed state shows only the small image and the up button.
		assertEquals(View.GONE, large.getVisibility());
		assertEquals(View.GONE, down.getVisibility());

		// Opening swaps the small image for the large one and hides up.
		up.performClick();
		assertEquals(View.VISIBLE, large.getVisibility());
		assertEquals(View.GONE, small.getVisibility());
		assertEquals(View.GONE, up.getVisibility());
		// The close button appears later than the swap, so the test waits for it rather than
		// asserting at once.
		Host.waitFor(() -> close.getVisibility() == View.VISIBLE);

		// Closing brings back the collapsed state.
		close.performClick();
		assertEquals(View.GONE, large.getVisibility());
		assertEquals(View.VISIBLE, small.getVisibility());
		assertEquals(View.VISIBLE, up.getVisibility());
	}

	@Test
	public void retBannerOpensItsTextDrawerThatClosesByItself()
	{
		ImageView image = new ImageView(activity);
		TextView text = new TextView(activity);
		SlidingDrawer drawer = drawer(image, text);
		// The drawer is put in the window, and the main looper is idled, before the ad call, so it
		// is attached and laid out when the library opens it.
		activity.setContentView(drawer);
		shadowOf(Looper.getMainLooper()).idle();

		AdBoxLibrary.AdRetBanner(activity, "ajlive", 5, null, image, text, drawer);
		// Both conditions must hold together: the drawer is open and zone 5's image is in its
		// handle.
		Host.waitFor(() -> drawer.isOpened() && "320x50".equals(size(image)));
		assertEquals("Live tonight: the final, tap to watch", text.getText().toString());
		// No test action comes between the two waits, so the drawer closes on its own.
		Host.waitFor(() -> !drawer.isOpened());
	}

	@Test
	public void interstitialShowsItsImageUntilItsCloseButton()
	{
		// showInter only records a start of AdInter; the close drawable is looked up by name in
		// the app's resources and passed as a resource id.
		AdInter.showInter(activity, "ajlive", 6, null, 5000, activity.getResources().getIdentifier("close", "drawable", activity.getPackageName()));
		// The interstitial is built from the recorded intent, so it receives whatever extras
		// showInter put in it.
		AdInter inter = Robolectric.buildActivity(AdInter.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The first child of android.R.id.content is AdInter's layout, whose child 0 is the ad
		// image and child 1 the close control, as the clicks below show.
		ViewGroup layout = (ViewGroup) ((ViewGroup) inter.findViewById(android.R.id.content)).getChildAt(0);
		Host.waitFor(() -> "320x470".equals(size((ImageView) layout.getChildAt(0))));
		assertFalse(inter.isFinishing());
		layout.getChildAt(1).performClick();
		assertTrue(inter.isFinishing());
	}

	@Test
	public void largeBannerShowsThenFadesOutAfterItsTime()
	{
		ImageView image = new ImageView(activity);
		// The wait needs the zone 6 image loaded and the view hidden again, so it ends only after
		// the 1000 given as the display time has run out.
		library(6).showLargeBanner(image, 1000);
		Host.waitFor(() -> "320x470".equals(size(image)) && image.getVisibility() == View.GONE);
	}

	@Test
	public void introBannerIsCachedForTheNextStart()
	{
		ImageView first = new ImageView(activity), next = new ImageView(activity);
		// Nothing is cached on the first start, so the call returns false and shows nothing.
		assertFalse(library(1).showIntroBanner(first, 1000));
		assertEquals(null, size(first));
		// a worker thread caches the zone's image; the next start shows it, offline too, until its time
		SQLiteDatabase cache = activity.openOrCreateDatabase("TestData01", Context.MODE_PRIVATE, null);
		Host.waitFor(() -> DatabaseUtils.queryNumEntries(cache, "img2") > 0);
		cache.close();
		// Offline, the second start can show the image only from the cache.
		Host.disconnect();
		// The view is placed in the window before showIntroBanner is called.
		activity.setContentView(next);
		assertTrue(library(1).showIntroBanner(next, 1000));
		assertEquals("320x460", size(next));
		// Advancing the main looper by the display time runs the tasks the library posted for it
		// before the test ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void noAdMissingParametersOrNoNetworkLeaveTheViewsHidden()
	{
		ImageView noAd = new ImageView(activity), noPid = new ImageView(activity), offline = new ImageView(activity);
		// Zone 99 has no ad, so that view is hidden only after the server answers; an empty
		// publisher id hides its view at once, with no wait.
		AdBoxLibrary.AdSmallBanner(activity, "ajlive", 99, null, noAd);
		AdBoxLibrary.AdSmallBanner(activity, "", 2, null, noPid);
		assertEquals(View.GONE, noPid.getVisibility());
		Host.waitFor(() -> noAd.getVisibility() == View.GONE);

		// The rest of the calls run offline and are checked right away without waiting: each
		// banner type hides every view it was given.
		Host.disconnect();
		AdBoxLibrary.AdSmallBanner(activity, "ajlive", 2, null, offline);
		ImageView small = new ImageView(activity), large = new ImageView(activity);
		ImageButton close = new ImageButton(activity), up = new ImageButton(activity), down = new ImageButton(activity);
		AdBoxLibrary.AdExtBanner(activity, "ajlive", 4, false, null, small, large, close, up, down);
		TextView text = new TextView(activity);
		SlidingDrawer drawer = drawer(new ImageView(activity), text);
		// getHandle() returns the image view that drawer() set as the handle.
		AdBoxLibrary.AdRetBanner(activity, "ajlive", 5, null, (ImageView) drawer.getHandle(), text, drawer);
		for (View view : new View[] { offline, small, large, close, up, down, text, drawer })
			assertEquals(View.GONE, view.getVisibility());
	}
}
