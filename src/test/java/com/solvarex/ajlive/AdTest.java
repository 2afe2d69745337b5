/*
 * Robolectric tests for how MainActivity places ads when the ini selects vendor 3, driven through
 * Ad.BannerHandler. Each test starts a Stub server, points the ad library at it with
 * AdBoxLibraryTest.useAdStub and calls Host.start(). It then launches MainActivity with ADS plus
 * extra keys set as TestAppli.ini. tearDown ends the activity and clears the ini before closing
 * the server. The two bottom banners are told apart by image size: zone 2 gives 320x50 in the
 * first bottom slot and zone 3 gives 320x40 in the second.
 */
package com.solvarex.ajlive;

import static com.solvarex.ajlive.AdBoxLibraryTest.size;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.adboxlibrary.AdIntro;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdTest
{
	// the SOFIALYS vendor with the stand-in's zones: splash intro 1, banners 2 and 3
	private static final String ADS = "AdVendor=3\nAdDomain=ajlive\nAdSplashZone=1\nAdBannerZone=2\nAdBanner2Zone=3\n";

	private Stub stub;
	/**
	 * Kept so tearDown can take the activity through pause, stop and destroy; it is null when a
	 * test has already done that.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws IOException
	{
		stub = Stub.start();
		AdBoxLibraryTest.useAdStub(stub);
		Host.start();
	}

	@After
	public void tearDown()
	{
		// A test that ends its own activities leaves main null, so it is not destroyed twice.
		if (main != null)
			main.pause().stop().destroy();
		// TestAppli.ini is static, so it is reset here or the next test's application would read
		// this test's settings.
		TestAppli.ini = null;
		stub.close();
	}

	private MainActivity launch(String ini)
	{
		// The ini is set before setup() runs the activity's creation, which is where the ad view
		// and the intro start are decided.
		TestAppli.ini = stub.ini(ini);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	private ImageView slot(int id)
	{
		return (ImageView) main.get().findViewById(id);
	}

	private void assertVisible(int visibility, int... slots)
	{
		for (int id : slots)
			assertEquals(visibility, slot(id).getVisibility());
	}

	/** Launches with the ads and waits for both banners' images. */
	private Ad.BannerHandler bannersLoaded(String ini)
	{
		launch(ADS + ini);
		// Both sizes must match at once, so the wait ends only when each zone's own image is in
		// its own slot.
		Host.waitFor(() -> "320x50".equals(size(slot(R.id.ad_view_ad_bottom1))) && "320x40".equals(size(slot(R.id.ad_view_ad_bottom2))));
		assertVisible(View.VISIBLE, R.id.ad_view_ad_bottom1, R.id.ad_view_ad_bottom2);
		// With this ini the top slot gets no ad and stays hidden.
		assertVisible(View.GONE, R.id.ad_view_ad_top);
		// The banner handler is read from the Appli application object, not from the activity.
		return ((Appli) RuntimeEnvironment.getApplication()).getBannerHandler();
	}

	@Test
	public void mainScreenIsWrappedInTheAdViewAndItsSplashIntroEndsByItself()
	{
		MainActivity activity = launch(ADS);
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.ad_view_content_frame);
		// The catalog list sits inside the ad view's content frame, not straight in the window.
		assertTrue(frame.getChildAt(0) instanceof CatalogListView);

		// With AdSplashZone set, launching records a start of AdIntro; the test builds that
		// activity from the intent and waits for zone 1's 320x460 image.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdIntro.class.getName(), intent.getComponent().getClassName());
		AdIntro intro = Robolectric.buildActivity(AdIntro.class, intent).setup().get();
		ImageView image = (ImageView) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
		Host.waitFor(() -> "320x460".equals(size(image)));
		Host.waitFor(intro::isFinishing);
	}

	@Test
	public void catalogBannersFillTheBottomSlotsAndOpenTheirAd()
	{
		bannersLoaded("");
		// The starts recorded during launch, such as AdIntro's, are cleared so that clickedAddress
		// sees only the click's intent.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		slot(R.id.ad_view_ad_bottom2).performClick();
		assertEquals(stub.url() + "ads/offer.html", AdBoxLibraryTest.clickedAddress());
	}

	@Test
	public void slotsHideKeepTheirAdAndRefresh()
	{
		Ad.BannerHandler ads = bannersLoaded("");
		// showBannerAd acts on one style: BANNER is the first bottom slot and leaves the second
		// untouched.
		ads.showBannerAd(Ad.Style.BANNER, false);
		assertVisible(View.GONE, R.id.ad_view_ad_bottom1);
		assertVisible(View.VISIBLE, R.id.ad_view_ad_bottom2);
		ads.showBannerAd(Ad.Style.BANNER, true);
		assertVisible(View.VISIBLE, R.id.ad_view_ad_bottom1);

		// showBannerAds hides or shows both slots at once.
		ads.showBannerAds(false);
		assertVisible(View.GONE, R.id.ad_view_ad_bottom1, R.id.ad_view_ad_bottom2);
		ads.showBannerAds(true);
		assertVisible(View.VISIBLE, R.id.ad_view_ad_bottom1, R.id.ad_view_ad_bottom2);

		// a refresh reloads the slots that hold an ad, a cleared one stays empty
		ads.setBannerAd(Ad.Style.BANNER2, null);
		assertVisible(View.GONE, R.id.ad_view_ad_bottom2);
		// Both images are cleared by hand, so the size check after the refresh tells a reload
		// apart from an image left over.
		slot(R.id.ad_view_ad_bottom1).setImageDrawable(null);
		slot(R.id.ad_view_ad_bottom2).setImageDrawable(null);
		ads.refreshBannerAds();
		Host.waitFor(() -> "320x50".equals(size(slot(R.id.ad_view_ad_bottom1))));
		// The second slot stays empty because setBannerAd(BANNER2, null) removed its ad before the
		// refresh.
		assertNull(size(slot(R.id.ad_view_ad_bottom2)));
	}

	@Test
	public void webBannersHideOnFeedbackAndPreferencesPages()
	{
		// WebUi=1 with a WebUiUrl puts a WebView on the main screen; the banners still load as
		// with the catalog.
		bannersLoaded("WebUi=1\nWebUiUrl=" + stub.url() + "mobile-ajlive.html\n");
		WebView web = (WebView) main.get().findViewById(R.id.webview);
		// Calling the client's onPageStarted directly drives the ad handling without loading any
		// page.
		WebViewClient client = shadowOf(web).getWebViewClient();
		for (String page : new String[] { "mobile-feedback", "mobile-preferences" })
		{
			client.onPageStarted(web, stub.url() + page + "?brand=ajlive", null);
			// Idling runs anything the client posted before the slots are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertVisible(View.GONE, R.id.ad_view_ad_bottom1, R.id.ad_view_ad_bottom2);
		}
		// The first slot's image is cleared so the final wait can only pass on a fresh load.
		slot(R.id.ad_view_ad_bottom1).setImageDrawable(null);
		client.onPageStarted(web, stub.url() + "web/news.html", null);
		// Any other page shows both slots again, checked at once.
		assertVisible(View.VISIBLE, R.id.ad_view_ad_bottom1, R.id.ad_view_ad_bottom2);
		Host.waitFor(() -> "320x50".equals(size(slot(R.id.ad_view_ad_bottom1))));
	}

	@Test
	public void noAdViewWithoutVendorOrWithAnUnknownProviderClass()
	{
		// AdVendor 0 sets no vendor and 2 one whose provider class the app cannot use; in both
		// cases there is no ad view, no banner handler and no intro start.
		for (String vendor : new String[] { "AdVendor=0\n", "AdVendor=2\n" })
		{
			MainActivity activity = launch(ADS.replace("AdVendor=3\n", vendor));
			assertNull(activity.findViewById(R.id.ad_view));
			assertNull(((Appli) RuntimeEnvironment.getApplication()).getBannerHandler());
			assertNull(shadowOf(activity).getNextStartedActivity());
			// Each launch is ended inside the loop because the next launch overwrites main.
			main.pause().stop().destroy();
		}
		// Cleared so tearDown does not end an activity already destroyed.
		main = null;
	}
}
