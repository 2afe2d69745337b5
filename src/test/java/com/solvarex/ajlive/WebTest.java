/*
 * Robolectric tests of the web UI and of WebActivity pages. A brand ini turns WebUi on and points
 * the app at port 8765, or at a Stub on a free port. Tests call the WebViewClient callbacks and
 * key handling directly. They then check the URL the shadow WebView recorded, the next started
 * intent, or the dialog shown. TestAppli.ini and CatalogTest.main are static state shared across
 * tests, reset in tearDown. Host.start or Host.disconnect runs before an activity is built, so the
 * activity sees the chosen network state.
 */
package com.solvarex.ajlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WebTest
{
	/**
	 * Compared against what the shadow WebView recorded as loaded, with the app's query parameters
	 * appended.
	 */
	static final String PAGE = "http://localhost:8765/mobile-ajlive.html";

	@After
	public void tearDown()
	{
		TestAppli.ini = null;
		// Set only by tests that went through the catalog; it is destroyed and cleared so the next
		// test starts without a main screen.
		if (CatalogTest.main != null)
			CatalogTest.main.pause().stop().destroy();
		CatalogTest.main = null;
	}

	private static Appli appli()
	{
		return (Appli) RuntimeEnvironment.getApplication();
	}

	// the web UI main screen on the given brand keys, with the network up
	private static ActivityController<MainActivity> webUi(String ini)
	{
		// Server and WebUi come first, and each test appends its own keys, such as WebUiUrl.
		TestAppli.ini = "Server=http://localhost:8765/\nWebUi=1\n" + ini;
		Host.start();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static WebView webView(ActivityController<? extends ActivityBase> activity)
	{
		return (WebView) activity.get().findViewById(R.id.webview);
	}

	private static WebViewClient client(ActivityController<? extends ActivityBase> activity)
	{
		return shadowOf(webView(activity)).getWebViewClient();
	}

	// the dialog shown last ends the app once dismissed
	private static void assertDismissalEndsTheApp()
	{
		// The dismiss listener runs only once the main looper idles; the kill is then seen through
		// ShadowProcess.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void webUiShowsItsAddressWithDeviceNetworkAndLanguage()
	{
		TelephonyManager phone = (TelephonyManager) appli().getSystemService(Context.TELEPHONY_SERVICE);
		// This device id is expected back as the mac parameter of the loaded address.
		shadowOf(phone).setDeviceId("356938035643809");
		ActivityController<MainActivity> activity = webUi("WebUiUrl=" + PAGE + "\n");
		// The query carries mac from the device id, tx=wifi for the network, and lan from the
		// default locale en_US.
		assertEquals(PAGE + "?mac=356938035643809&tx=wifi&lan=en_US", shadowOf(webView(activity)).getLastLoadedUrl());
		activity.pause().stop().destroy();

		// without WebUiUrl, the server's page for the brand
		activity = webUi("");
		String url = shadowOf(webView(activity)).getLastLoadedUrl();
		// The screen width in the middle depends on the test display, so only the start and the
		// end are checked.
		assertTrue(url, url.startsWith("http://localhost:8765/mobile-ajlive?brand=ajlive&version=1.00&screenWidth="));
		assertTrue(url, url.endsWith("&mac=356938035643809&tx=wifi&lan=en_US"));
		activity.pause().stop().destroy();
	}

	@Test
	public void webUiWithoutNetworkIsFatal()
	{
		// No Server key and no network: the web UI has nothing to load.
		TestAppli.ini = "WebUi=1\n";
		Host.disconnect();
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
		// The fatal message is formatted with the app's name.
		assertEquals(String.format(appli().getString(R.string.FATAL_ERROR_NO_NETWORK), appli().getName()), Host.dialogMessage());
		// the options menu has nothing to offer
		RoboMenu menu = new RoboMenu(activity.get());
		// Both must return false for the menu to stay closed.
		assertFalse(activity.get().onCreateOptionsMenu(menu) || activity.get().onPrepareOptionsMenu(menu));
		assertDismissalEndsTheApp();
		activity.pause().stop().destroy();
	}

	@Test
	public void aPageStartedWithoutAddressLoadsOneLaterAndItsProgressEndsWithIt()
	{
		Host.start();
		ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class).setup();
		page.get().loadUrl(PAGE);
		assertTrue(shadowOf(webView(page)).getLastLoadedUrl().startsWith(PAGE));
		// a slow page shows the progress, which goes with the screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		page.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}

	@Test
	public void pageErrorBlanksTheViewAndEndsTheApp()
	{
		ActivityController<MainActivity> activity = webUi("WebUiUrl=" + PAGE + "\n");
		// A host lookup failure is simulated straight on the client, without any network.
		client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "unreachable", PAGE);
		// The view is replaced by a black page so the failed content is not shown.
		assertTrue(shadowOf(webView(activity)).getLastLoadData().data.contains("bgcolor=\"black\""));
		assertEquals(String.format(appli().getString(R.string.WEBVIEW_NETWORK_ERROR), appli().getName()), Host.dialogMessage());
		assertDismissalEndsTheApp();
		activity.pause().stop().destroy();
	}

	@Test
	public void backCallsThePageScript()
	{
		ActivityController<MainActivity> activity = webUi("WebUiUrl=" + PAGE + "\n");
		// A full press, down then up, is needed. Back then goes to the page's script and does not
		// finish the screen.
		activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:MoPlayer_GoBack()", shadowOf(webView(activity)).getLastLoadedUrl());
		assertFalse(activity.get().isFinishing());
		activity.pause().stop().destroy();
	}

	@Test
	public void appLinksPlayAndCloseOtherLinksLoadOrLeave()
	{
		ActivityController<MainActivity> activity = webUi("WebUiUrl=" + PAGE + "\n");
		WebView view = webView(activity);
		WebViewClient client = client(activity);

		// a clip by its address plays in the player
		assertTrue(client.shouldOverrideUrlLoading(view, "ajlive:play?url=http://localhost:8765/clip.y4m"));
		// The clip's address reaches the player as its path extra.
		Intent player = shadowOf(appli()).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("http://localhost:8765/clip.y4m", player.getStringExtra("PlayerActivity.path"));

		// other pages load in the view; market links go to the system
		assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost:8765/web/other.html"));
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.solvarex.ajlive"));
		// The market link leaves as a plain ACTION_VIEW intent holding the same address.
		Intent market = shadowOf(appli()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.solvarex.ajlive", market.getDataString());

		// without a catalog, close ends the view and its screen
		assertTrue(client.shouldOverrideUrlLoading(view, "ajlive:close"));
		// The screen must be finishing once close is handled.
		assertTrue(activity.get().isFinishing());
		activity.pause().stop().destroy();
	}

	// the page that the catalog started last
	private static ActivityController<WebActivity> startedPage()
	{
		// Consumes the next started intent, checks that it targets WebActivity, and builds the
		// page from it so its extras reach the page.
		Intent intent = shadowOf(appli()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebActivity.class, intent).setup();
	}

	@Test
	public void catalogWebLinkOpensAPageThatPlaysItsClipsAndClosesIt() throws Exception
	{
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			CatalogTest.launch();
			// The third catalog row is a web link. Its page address starts with the stub's news
			// page, followed by the mac parameter.
			CatalogTest.click(2);
			ActivityController<WebActivity> page = startedPage();
			String url = shadowOf(webView(page)).getLastLoadedUrl();
			assertTrue(url, url.startsWith(stub.url() + "web/news.html?mac="));

			// a clip of the catalog by its id, the same that its row plays
			assertTrue(client(page).shouldOverrideUrlLoading(webView(page), "ajlive:play?id=waves"));
			Intent fromPage = shadowOf(appli()).getNextStartedActivity();
			// The intent that row 0 starts is taken after two clicks and compared with the one
			// from the page link.
			CatalogTest.click(0);
			CatalogTest.click(0);
			Intent fromRow = shadowOf(appli()).getNextStartedActivity();
			// Comparing the Bundle text checks that the extras match key by key.
			assertEquals(fromRow.getExtras().toString(), fromPage.getExtras().toString());

			// close goes through the catalog
			assertTrue(client(page).shouldOverrideUrlLoading(webView(page), "ajlive:close"));
			assertTrue(page.get().isFinishing());
			page.pause().stop().destroy();
		}
	}

	@Test
	public void aboutShowsTheBrandPageOfTheLocaleWithTheUserNameElseTheBuiltInDialog() throws Exception
	{
		Locale locale = Locale.getDefault();
		try (Stub stub = Stub.start())
		{
			TestAppli.ini = stub.ini("");
			Host.start();
			CatalogTest.launch();
			// the brand has a French page only
			CatalogTest.options().findMenuItem("About").click();
			AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
			TextView version = (TextView) about.findViewById(R.id.about_dialog_version);
			// Under the default en_US locale there is no brand page, so the built-in dialog shows
			// the version.
			assertEquals("Version 1.00", version.getText().toString());

			// Under the French locale, the brand's asset page opens instead of the dialog.
			Locale.setDefault(Locale.FRANCE);
			CatalogTest.options().findMenuItem("About").click();
			ActivityController<WebActivity> page = startedPage();
			String url = "file:///android_asset/ajlive/about-view-fr.html";
			assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());
			// When the page finishes loading, the app calls the page script with the user name. It
			// is blank here, so the text ends after "Registered to ".
			client(page).onPageFinished(webView(page), url);
			assertEquals("javascript:MoSet_userName(\"Registered to \")", shadowOf(webView(page)).getLastLoadedUrl());
			page.pause().stop().destroy();
		}
		finally
		{
			// The default locale is global to the JVM and must be restored for later tests.
			Locale.setDefault(locale);
		}
	}
}
