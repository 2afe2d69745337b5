/*
 * Fetches an ad from a server on a worker thread and shows it in views that the caller supplies.
 * The layouts are a simple image banner, a sliding banner that expands to a large image, a text
 * banner in a sliding drawer, a timed full-screen image, or an intro image cached in a local
 * SQLite database. Each public static entry point builds an instance, whose constructor gathers
 * device and network details into inherited fields, copies the caller's ids and options in, then
 * calls a show method. That method starts a thread that fills the shared out array through the
 * inherited parse(alid), downloads images and posts a flag to the handler h, which runs the
 * matching prepare method on the handler's thread. Meanwhile a loading message cycles animation
 * frames until pubDownloaded or noPubAvailable is set.
 */
package android.adboxlibrary;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fields used here but not declared here, such as ctx, network, pid, alid, imp, text and
 * receiveBannerType, come from JasonParse. The setters and AdBoxINIT must fill the request fields
 * before parse(alid) is called on a worker thread.
 */
public class AdBoxLibrary extends JasonParse  {

	/**
	 * Set to true by a prepare method once an ad image is on screen; the loading loop in h stops
	 * rescheduling itself when it sees this.
	 */
	boolean pubDownloaded = false;

	/**
	 * Set by a worker thread when parse gives no usable ad; on its next tick the loading loop
	 * hides the view and stops.
	 */
	protected boolean noPubAvailable = false;

	/**
	 * Duration in milliseconds of fades, slides and rotations; the cached intro uses twice this
	 * value.
	 */
	private static final int animTime = 1000;

	/**
	 * Delay in milliseconds between the text drawer finishing opening and h closing it again.
	 */
	private static final int textDelayTime = 5000;

	/**
	 * Interval in milliseconds between loading frames; with five frames one full cycle takes 1000
	 * ms.
	 */
	private static final int loadingTime = 200;

	/**
	 * Layout id used instead of the caller's alid when the sliding banner's drawables are absent
	 * from the host app.
	 */
	private static final int DEFAULT_ALID_SIMPLE = 900;

	/**
	 * Message codes for h; each value selects one case in handleMessage, so they must stay
	 * distinct.
	 */
	private static final int FLAG_SMALL_BANNER = 1;
	private static final int FLAG_SLIDING_BANNER = 2;
	private static final int FLAG_LARGE_BANNER = 3;
	private static final int FLAG_INTRO_BANNER = 4;
	private static final int FLAG_TEXT_BANNER = 14;
	private static final int FLAG_CLOSE_TEXT_BANNER = 15;
	private static final int FLAG_HIDE_TEXT_BANNER = 16;
	private static final int FLAG_CLOSE_BUTTON = 100;

	private static final int FLAG_FADE_OUT = 101;

	private static final int FLAG_ANIM_END = 102;

	private static final int FLAG_LOADING = 1000;

	private static final int FLAG_LOADING_FULL = 1001;

	/**
	 * Position flags for the sliding banner: setPositiontop and setPositionfooter set exactly one
	 * of the two to 1, and the touch, arrow and close handlers branch on which one it is.
	 */
	private int FLAG_SLIDING_BANNER_TOP;

	private int FLAG_SLIDING_BANNER_BOTTOM;

	String lbannerUrl;

	/**
	 * Ad fields returned by parse: index 0 is the image URL and index 1 the click URL. Index 2 is
	 * the text for a text banner, the large image URL for exbanner and 23banner, or the expiry
	 * string for the cached intro. It is written on a worker thread and read by the handler.
	 */
	private String[] out;

	private ImageButton downarrow;

	ImageButton uparrow;

	ImageView imgView, imgView2, t_imgView;

	TextView txtvw, txtvwt;

	ImageButton closebutton;

	LinearLayout l1;

	// the ad's images, fetched by the worker thread for the handler to show
	Drawable bannerPub, lbannerPub;

	SlidingDrawer slide;

	String bannerUrl, clickUrl;
	String pdate;

	Date date;

	Format formatter;

	/**
	 * True when the sliding banner's named drawables are not all present; the worker then requests
	 * DEFAULT_ALID_SIMPLE instead.
	 */
	boolean isMissingDrawable;

	/**
	 * Slide animation for the large image; replaced on every expansion.
	 */
	TranslateAnimation anim;

	TranslateAnimation anim1;

	/**
	 * Slide animation applied to the small image as the large one expands from the bottom.
	 */
	TranslateAnimation anim2;

	TranslateAnimation anim3;

	/**
	 * ctx is stored before AdBoxINIT because every lookup in AdBoxINIT goes through it.
	 */
	public AdBoxLibrary(Context ctx) {
		this.ctx = ctx;
		AdBoxINIT();
	}

	/**
	 * Opened by showIntroBanner and closed either by its worker thread or by its catch block.
	 */
	SQLiteDatabase myDB = null;

	/**
	 * Fills the inherited device fields sent with each ad request. network, imei and carrier are
	 * only set when READ_PHONE_STATE is granted; otherwise they keep whatever value JasonParse
	 * gives them. A mobile network type that the switch does not list also leaves network
	 * unchanged. Any exception is printed and the fields not yet reached stay as they were.
	 */
	private void AdBoxINIT() {

		osversion = System.getProperty("os.version");
		if (ctx.getPackageManager().checkPermission(
				"android.permission.READ_PHONE_STATE", ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			try {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				ConnectivityManager mConnectivity = (ConnectivityManager) ctx
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// getDeviceId needs READ_PHONE_STATE, which is why the permission check wraps this
				// block.
				imei = tm.getDeviceId();
				carrier = tm.getSimOperatorName();
				NetworkInfo info = mConnectivity.getActiveNetworkInfo();

				// No active network yields "unknown", and every show method then skips the
				// request.
				if (info == null)
					network = "unknown";
				else if (info.getType() == ConnectivityManager.TYPE_WIFI)
					network = "wifi";
				else
					switch (tm.getNetworkType()) {

					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						network = "unknown";
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						network = "gprs";
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						network = "edge";
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						network = "umts";
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						network = "3G+";
						break;
					}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// lang joins the upper-case and lower-case language code, so a default locale in French
		// gives "FR-fr".
		Locale locale = Locale.getDefault();
		String l = locale.getLanguage();
		String L = l.toUpperCase();

		// A WebView is created only to read the platform's default user agent string.
		ua = (new WebView(ctx)).getSettings().getUserAgentString();
		lang = L + "-" + l;
		Date d = new Date();
		time = d.toString();
		Display display = ((WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// screenSize is "width x height" in pixels, for example a 480 by 800 display gives
		// "480x800".
		int height = display.getHeight();
		int width = display.getWidth();
		screenSize = Integer.toString(width) + "x" + Integer.toString(height);
	}

	/**
	 * Looks a drawable up by resource name in the host app's package. getIdentifier returns 0 when
	 * there is no such resource, which is mapped to null so that callers can test for absent
	 * frames.
	 */
	private Drawable getDrawableByName(String name) {
		int drawableResId = ctx.getResources().getIdentifier(name, "drawable",
				ctx.getApplicationContext().getPackageName());
		if (drawableResId == 0) {
			return null;
		} else {
			return ctx.getResources().getDrawable(drawableResId);
		}
	}

	/**
	 * Runs on the handler's thread. It shows bannerPub only when the type is one of the four
	 * banner kinds and out[0] is longer than one character and not "--", which acts as the
	 * server's empty marker. Otherwise it hides the view. prepareExBanner also falls back to this
	 * method.
	 */
	private void prepareSimpleBanner() {
		Log.i("ADBOX", "Simplebanner");
		if ((receiveBannerType.equalsIgnoreCase("banner")
				|| receiveBannerType.equalsIgnoreCase("exbanner")
				|| receiveBannerType.equalsIgnoreCase("23banner") || receiveBannerType
					.equalsIgnoreCase("retbanner"))
				&& out[0] != null
				&& out[0].length() > 1
				&& !out[0].equalsIgnoreCase("--")) {
			bannerUrl = out[0];
			clickUrl = out[1];
			imgView.setVisibility(ImageView.VISIBLE);
			// The image fades in from transparent to opaque over animTime.
			AlphaAnimation alphaa = new AlphaAnimation(0, 1);
			alphaa.setDuration(animTime);
			imgView.setAnimation(alphaa);
			alphaa.startNow();
			imgView.setImageDrawable(bannerPub);
			// Setting this stops the loading loop, which would otherwise overwrite the ad with a
			// frame on its next tick.
			pubDownloaded = true;
			// A click listener is only attached when the click URL is neither empty nor "--", so
			// an ad without a target stays inert.
			if (!clickUrl.equalsIgnoreCase("--")
					&& !clickUrl.equalsIgnoreCase("") && clickUrl.length() > 0) {
				imgView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						launchBrowser(clickUrl);
					}
				});

			}

		} else {
			imgView.setVisibility(ImageView.GONE);

		}
	}

	/**
	 * Fills the text banner inside the drawer. For intro and inter types nothing is shown and
	 * pubDownloaded stays false, so the loading loop keeps running.
	 */
	private void prepareRetBanner() {

		Log.i("ADBOX", "Retbanner");

		bannerUrl = out[0];
		clickUrl = out[1];
		text = out[2];
		if (!receiveBannerType.equalsIgnoreCase("intro")
				&& !receiveBannerType.equalsIgnoreCase("inter")) {

			try {
				// Banner types ignore the ad text and always show " Click here"; an empty, "null"
				// or "--" text gets the same placeholder. An exception anywhere in this block ends
				// it silently, leaving the later steps undone.
				if (text.equalsIgnoreCase("") || text.equalsIgnoreCase("null")
						|| text.equalsIgnoreCase("--")
						|| receiveBannerType.equalsIgnoreCase("exbanner")
						|| receiveBannerType.equalsIgnoreCase("23banner")
						|| receiveBannerType.equalsIgnoreCase("banner")) {
					text = " Click here";
				}
				txtvw.setText(text);
				imgView.setImageDrawable(bannerPub);
				AlphaAnimation alphaa = new AlphaAnimation(0, 1);
				alphaa.setDuration(animTime);
				imgView.setAnimation(alphaa);
				alphaa.startNow();
				pubDownloaded = true;

				if (!clickUrl.equalsIgnoreCase("--")
						&& !clickUrl.equalsIgnoreCase("")
						&& clickUrl.length() > 0
						&& !clickUrl.equalsIgnoreCase("null")) {
					imgView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							launchBrowser(clickUrl);
						}
					});
				}

			} catch (Exception e) {

			}
		}

	}

	/**
	 * Wires the two-state sliding banner for exbanner and 23banner ads that have a large image
	 * URL. imgView shows the small image and imgView2 the large one, which stays hidden until a
	 * swipe or an arrow expands it. Any other type, or a missing large URL, falls back to
	 * prepareSimpleBanner.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void prepareExBanner() {

		Log.i("ADBOX", "ExBanner");
		if (out[0] != null && out[0].length() > 1
				&& !out[0].equalsIgnoreCase("--")) {

			bannerUrl = out[0];
			clickUrl = out[1];
			if (receiveBannerType.equalsIgnoreCase("exbanner")
					|| receiveBannerType.equalsIgnoreCase("23banner")) {
				lbannerUrl = out[2];
			} else {
				prepareSimpleBanner();
				return;

			}

			if (lbannerUrl.length() != 0 && !lbannerUrl.equalsIgnoreCase("--")) {

				imgView.setImageDrawable(bannerPub);
				AlphaAnimation alphaa = new AlphaAnimation(0, 1);
				alphaa.setDuration(animTime);
				imgView.setAnimation(alphaa);
				alphaa.startNow();

				// Tells taps from swipes on the small image. ACTION_DOWN records y, the first move
				// overwrites firsty and later moves update lasty. A release within 20 px counts as
				// a tap; otherwise the direction decides. For example firsty 100 and lasty 60
				// differ by 40, and firsty minus lasty is positive, so it is an upward swipe that
				// expands a footer banner.
				imgView.setOnTouchListener(new View.OnTouchListener() {
					private float firsty;
					private float lasty;
					private boolean firstget;

					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
							firstget = true;
							firsty = lasty = arg1.getY();
							return true;
						} else if (arg1.getAction() == MotionEvent.ACTION_MOVE) {
							if (firstget) {
								firsty = arg1.getY();
								firstget = false;
							} else
								lasty = arg1.getY();
							return true;
						} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
							if (Math.abs(firsty - lasty) < 20) {
								if (!clickUrl.equalsIgnoreCase("--")
										&& !clickUrl.equalsIgnoreCase("")
										&& clickUrl.length() > 0
										&& !clickUrl.equalsIgnoreCase("null")) {
									launchBrowser(clickUrl);
								}
								return true;
							} else {
								boolean up = false;
								if (firsty - lasty > 0)
									up = true;
								if (FLAG_SLIDING_BANNER_BOTTOM == 1 && up == true)
									slidingBannerAnimBottom();
								if (FLAG_SLIDING_BANNER_TOP == 1 && up == false)
									slidingBannerAnimTop();
							}
						}
						return false;
					}
				});
				pubDownloaded = true;
				// The arrow matching the position is shown: a down arrow for a top banner and an
				// up arrow for a footer.
				if (lbannerUrl != null) {
					imgView2.setImageDrawable(lbannerPub);
					uparrow.setVisibility(ImageButton.VISIBLE);
					if (FLAG_SLIDING_BANNER_TOP == 1) {
						uparrow.setVisibility(ImageButton.GONE);
						downarrow.setVisibility(ImageButton.VISIBLE);
					} else {
						uparrow.setVisibility(ImageButton.VISIBLE);
						downarrow.setVisibility(ImageButton.GONE);
					}
				} else {
					uparrow.setVisibility(ImageButton.GONE);
					downarrow.setVisibility(ImageButton.GONE);
				}

				// The large image starts hidden and only appears through slidingBannerAnimBottom
				// or slidingBannerAnimTop.
				imgView2.setVisibility(LinearLayout.GONE);

				// Same tap and swipe tracking on the large image, with a 30 px tap threshold. A
				// downward swipe collapses a footer banner and an upward swipe collapses a top
				// banner. For example firsty 50 and lasty 120 give a negative difference, which is
				// a downward swipe, so closeBannerBottom runs for a footer.
				imgView2.setOnTouchListener(new View.OnTouchListener() {
					private float firsty;
					private float lasty;
					private boolean firstget;

					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
							firstget = true;
							firsty = lasty = arg1.getY();
							return true;
						} else if (arg1.getAction() == MotionEvent.ACTION_MOVE) {
							if (firstget) {
								firsty = arg1.getY();
								firstget = false;
							} else
								lasty = arg1.getY();
							return true;
						} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
							// a release in the top-right corner is not treated as a click
							boolean upp = true;
							if (arg1.getX() > 280 && arg1.getY() < 40) {
								upp = false;
							}
							if (Math.abs(firsty - lasty) < 30 && upp == true) {

								if (!clickUrl.equalsIgnoreCase("--")
										&& !clickUrl.equalsIgnoreCase("")
										&& clickUrl.length() > 0
										&& !clickUrl.equalsIgnoreCase("null")) {
									launchBrowser(clickUrl);
								}
								return false;
							} else {

								boolean up = false;
								if (firsty - lasty > 0)
									up = true;
								if (FLAG_SLIDING_BANNER_BOTTOM == 1 && up == false)
									closeBannerBottom();
								if (FLAG_SLIDING_BANNER_TOP == 1 && up == true)
									closeBannerTop();
								firstget = false;
							}
						}
						return false;
					}
				});
				// The close button stays hidden until FLAG_CLOSE_BUTTON arrives two seconds after
				// an expansion.
				closebutton.setVisibility(ImageButton.GONE);
				closebutton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (FLAG_SLIDING_BANNER_BOTTOM == 1)
							closeBannerBottom();
						if (FLAG_SLIDING_BANNER_TOP == 1)
							closeBannerTop();
					}
				});

				// One listener serves both arrows; it expands the banner in the direction given by
				// the position flags.
				OnClickListener arrowListener = new OnClickListener() {

					@Override
					public void onClick(View view) {
						if (FLAG_SLIDING_BANNER_BOTTOM == 1)
							slidingBannerAnimBottom();
						if (FLAG_SLIDING_BANNER_TOP == 1)
							slidingBannerAnimTop();

					}

				};
				uparrow.setOnClickListener(arrowListener);
				downarrow.setOnClickListener(arrowListener);
				imgView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						if (clickUrl != null && clickUrl.length() > 0)
							launchBrowser(clickUrl);

					}
				});
				imgView2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!clickUrl.equalsIgnoreCase("--")
								&& !clickUrl.equalsIgnoreCase("")
								&& clickUrl.length() > 0
								&& !clickUrl.equalsIgnoreCase("null")) {
							launchBrowser(clickUrl);
						}

					}
				});

			} else
				prepareSimpleBanner();
		} else
			prepareSimpleBanner();
	}

	/**
	 * Shows the large interstitial image with a fade-in; FLAG_FADE_OUT, scheduled by
	 * showLargeBanner, hides it later.
	 */
	private void prepareFullBanner() {

		bannerUrl = out[0];
		clickUrl = out[1];

		imgView.setImageDrawable(bannerPub);
		AlphaAnimation scale = new AlphaAnimation(0, 1);
		scale.setDuration(animTime);
		imgView.setAnimation(scale);
		scale.start();
		pubDownloaded = true;
		if (!clickUrl.equalsIgnoreCase("--")
				&& !clickUrl.equalsIgnoreCase("") && clickUrl.length() > 0
				&& !clickUrl.equalsIgnoreCase("null")) {
			imgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					launchBrowser(clickUrl);
				}
			});

		}

	}

	/**
	 * Shows the intro image with a 3D rotation that holds its end state; FLAG_ANIM_END later
	 * rotates it away.
	 */
	private void prepareIntroBanner() {

		bannerUrl = out[0];
		clickUrl = out[1];

		imgView.setImageDrawable(bannerPub);
		Rotate3dAnimation scale = new Rotate3dAnimation(90, 0, 160, 240, 360,
				false);
		scale.setDuration(animTime);
		scale.setFillAfter(true);
		scale.setInterpolator(new DecelerateInterpolator());
		imgView.setAnimation(scale);
		scale.start();
		pubDownloaded = true;
		if (!clickUrl.equalsIgnoreCase("--")
				&& !clickUrl.equalsIgnoreCase("") && clickUrl.length() > 0
				&& !clickUrl.equalsIgnoreCase("null")) {
			imgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					launchBrowser(clickUrl);
				}
			});

		}

	}

	/**
	 * Opens the URL with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an
	 * Activity. Any exception, such as no app being able to handle the URL, is swallowed.
	 */
	private void launchBrowser(String url) {
		try {

			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);

		} catch (Exception e) {

		}
	}

	/**
	 * Top position: swipes and arrows expand downward from above the banner.
	 */
	private void setPositiontop() {
		FLAG_SLIDING_BANNER_TOP = 1;
		FLAG_SLIDING_BANNER_BOTTOM = 0;
	}

	/**
	 * Footer position: swipes and arrows expand upward from below the banner.
	 */
	private void setPositionfooter() {
		FLAG_SLIDING_BANNER_TOP = 0;
		FLAG_SLIDING_BANNER_BOTTOM = 1;

	}

	/**
	 * Collapses a footer banner back to the small image and shows the up arrow again so it can be
	 * re-expanded.
	 */
	private void closeBannerBottom() {
		imgView2.setVisibility(LinearLayout.GONE);
		imgView.setVisibility(ImageView.VISIBLE);
		closebutton.setVisibility(ImageButton.GONE);
		uparrow.setVisibility(ImageButton.VISIBLE);
	}

	/**
	 * Collapses a top banner back to the small image and shows the down arrow again.
	 */
	private void closeBannerTop() {
		imgView2.setVisibility(LinearLayout.GONE);
		imgView.setVisibility(ImageView.VISIBLE);
		closebutton.setVisibility(ImageButton.GONE);
		downarrow.setVisibility(ImageButton.VISIBLE);
	}

	/**
	 * Slides the large image up from 510 px below its place into position and hides the small
	 * image. A helper thread then shows the close button after two seconds.
	 */
	private void slidingBannerAnimBottom() {

		anim = new TranslateAnimation(0, 0, 460 + 50, 0);
		anim.setDuration(animTime);
		imgView2.setAnimation(anim);
		anim.start();
		imgView2.setVisibility(LinearLayout.VISIBLE);
		imgView.setVisibility(ImageView.GONE);

		anim2 = new TranslateAnimation(0, 0, 400, 430);
		anim2.setDuration(animTime);
		imgView.setAnimation(anim2);
		anim2.start();

		// The thread only waits; the close button itself is changed in h, on the thread that owns
		// the views. An interrupted sleep simply posts the message early.
		new Thread() {
			@Override
			public void run() {
				{
					try {
						sleep(2000);
					} catch (Exception e) {
					}
					Message msg = new Message();
					msg.what = FLAG_CLOSE_BUTTON;
					h.sendMessage(msg);
				}
			}
		}.start();
		uparrow.setVisibility(ImageButton.GONE);

	}

	private void slidingBannerAnimTop() {

		// Slides the large image down from 460 px above its place; the rest mirrors the bottom
		// variant.
		anim = new TranslateAnimation(0, 0, -460, 0);
		anim.setDuration(animTime);
		imgView2.setAnimation(anim);
		anim.start();
		imgView2.setVisibility(LinearLayout.VISIBLE);
		imgView.setVisibility(ImageView.GONE);
		new Thread() {
			@Override
			public void run() {
				{
					try {
						sleep(2000);
					} catch (Exception e) {
					}
					Message msg = new Message();
					msg.what = FLAG_CLOSE_BUTTON;
					h.sendMessage(msg);
				}
			}
		}.start();
		downarrow.setVisibility(ImageButton.GONE);

	}

	/**
	 * These setters copy request parameters into inherited fields that parse reads; they must run
	 * before a show method starts its worker.
	 */
	public void setSal(String sal) {
		this.sal = sal;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * Private because its value is built by showIntroBanner from the stored impression dates.
	 */
	private void setImp(String imp) {
		this.imp = imp;
	}

	public void setLongi(String longi) {
		this.longi = longi;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setUnick(String unick) {

		this.unick = unick;
	}

	public void setUgender(String ugender) {
		this.ugender = ugender;
	}

	public void setUdob(String udob) {
		this.udob = udob;
	}

	public void setUage(String uage) {
		this.uage = uage;
	}

	public void setUzip(String uzip) {
		this.uzip = uzip;
	}

	public void setUemail(String uemail) {
		this.uemail = uemail;
	}

	public void setUphone(String uphone) {
		this.uphone = uphone;
	}

	/**
	 * The flag is stored as the string "on" or "off" rather than as a boolean.
	 */
	public void setTest(boolean test) {
		if (test)
			this.test = "on";
		else
			this.test = "off";
	}

	public void setAlid(int alid) {
		this.alid = alid;
	}

	/**
	 * With no network or missing ids the view is hidden and no request is made. Otherwise
	 * FLAG_LOADING is posted at once to start the frame loop, while the worker's FLAG_SMALL_BANNER
	 * arrives once parsing and download finish. A null out or an out[0] of one character or less
	 * sets noPubAvailable, and the loop then hides the view.
	 */
	private void showSmallBanner(ImageView ImageView1) {

		this.imgView = ImageView1;

		if (network.equalsIgnoreCase("unknown") || network.equalsIgnoreCase("")
				|| this.isMissedParams())
			imgView.setVisibility(ImageView.GONE);
		else {

			new Thread() {
				@Override
				public void run() {
					// parse and fetchImages do network I/O, which is why they run on this thread
					// and not on the handler's.
					out = parse(alid);
					if (out == null || out[0] == null || out[0].length() <= 1)
						noPubAvailable = true;
					else {
						fetchImages();
						Message msg = new Message();
						msg.what = FLAG_SMALL_BANNER;
						h.sendMessage(msg);
					}

				}
			}.start();

			Message msg = new Message();
			msg.what = FLAG_LOADING;
			h.sendMessage(msg);
		}
	}

	/**
	 * The Views are cast to ImageView and ImageButton, so passing other view types throws
	 * ClassCastException. The worker checks the required drawables before parsing and switches
	 * alid to DEFAULT_ALID_SIMPLE when any is absent.
	 */
	private void showSlidingBanner(View ImageView1, View ImageView2,
			View CloseButton, View UpArrow,
			View DownArrow) {

		this.imgView = (ImageView) ImageView1;
		this.imgView2 = (ImageView) ImageView2;
		this.closebutton = (ImageButton) CloseButton;
		this.uparrow = (ImageButton) UpArrow;
		this.downarrow = (ImageButton) DownArrow;

		if (network.equalsIgnoreCase("unknown") || network.equalsIgnoreCase("")
				|| this.isMissedParams()) {
			imgView.setVisibility(ImageView.GONE);
			imgView2.setVisibility(ImageView.GONE);
			closebutton.setVisibility(ImageView.GONE);
			uparrow.setVisibility(ImageView.GONE);
			downarrow.setVisibility(ImageView.GONE);
		} else {

			new Thread() {
				@Override
				public void run() {
					isMissingDrawable = isMissedDrawable("exbanner");
					if (isMissingDrawable)
						alid = DEFAULT_ALID_SIMPLE;
					out = parse(alid);
					if (out == null || out[0] == null || out[0].length() <= 1)
						noPubAvailable = true;
					else {
						fetchImages();
						Message msg = new Message();
						msg.what = FLAG_SLIDING_BANNER;
						h.sendMessage(msg);
					}

				}
			}.start();

			Message msg = new Message();
			msg.what = FLAG_LOADING;
			h.sendMessage(msg);

		}
	}

	/**
	 * Only inter and empty types are shown; any other type sets noPubAvailable. FLAG_FADE_OUT is
	 * scheduled time milliseconds after the image message is posted, not after this call. Without
	 * network or ids the view is left untouched.
	 */
	public void showLargeBanner(View ImageView1, int time) {

		this.imgView = (ImageView) ImageView1;

		final int times = time;
		if (network.equalsIgnoreCase("unknown") || network.equalsIgnoreCase("")
				|| this.isMissedParams())
			;
		else {

			new Thread() {
				@Override
				public void run() {

					out = parse(alid);
					if (out == null || out[0] == null || out[0].length() <= 1)
						noPubAvailable = true;
					else if (receiveBannerType != null
							&& (receiveBannerType.equalsIgnoreCase("inter")
							|| receiveBannerType.equalsIgnoreCase("empty"))) {

						fetchImages();
						Message msg = new Message();
						msg.what = FLAG_LARGE_BANNER;
						h.sendMessage(msg);

						Message msg2 = new Message();
						msg2.what = FLAG_FADE_OUT;
						h.sendMessageDelayed(msg2, times);
					} else
						noPubAvailable = true;

				}
			}.start();

			Message msg = new Message();
			msg.what = FLAG_LOADING_FULL;
			h.sendMessage(msg);
		}
	}

	/**
	 * Like showLargeBanner but accepts intro and empty types and ends with FLAG_ANIM_END. No
	 * loading message is posted, so the view keeps its current content until the image arrives.
	 */
	public void showIntroBanner2(View ImageView1, int time) {

		this.imgView = (ImageView) ImageView1;

		final int times = time;
		if (network.equalsIgnoreCase("unknown") || network.equalsIgnoreCase("")
				|| this.isMissedParams())
			;
		else {

			new Thread() {
				@Override
				public void run() {

					out = parse(alid);
					if (out == null || out[0] == null || out[0].length() <= 1)
						noPubAvailable = true;
					else if (receiveBannerType != null
							&& (receiveBannerType.equalsIgnoreCase("intro")
							|| receiveBannerType.equalsIgnoreCase("empty"))) {
						fetchImages();
						Message msg = new Message();
						msg.what = FLAG_INTRO_BANNER;
						h.sendMessage(msg);
						Message msg2 = new Message();
						msg2.what = FLAG_ANIM_END;
						h.sendMessageDelayed(msg2, times);

					} else
						noPubAvailable = true;

				}
			}.start();

		}
	}

	/**
	 * Shows the intro cached by an earlier run, then refreshes the cache on a worker thread. It
	 * returns true only when a cached, unexpired image was shown, so the caller knows to wait
	 * about times milliseconds. The tables are json for the cached ad, imp for impression dates
	 * and img2 for the image bytes.
	 */
	public boolean showIntroBanner(View ImageView1, int times) {

		boolean attendre = true;
		this.imgView = (ImageView) ImageView1;

		date = new Date();
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String imprec = formatter.format(date);

		try {
			myDB = ctx.openOrCreateDatabase("TestData01", Context.MODE_PRIVATE,
					null);
			myDB.execSQL("create table if not exists json ( banner text, clic text , expire text , date text)");
			myDB.execSQL("create table if not exists imp ( date text)");
			myDB.execSQL("create table if not exists img2 ( data blob)");

			Cursor simg = myDB.query("img2", new String[] { "data" }, null,
					null, null, null, null);

			if (simg.getCount() > 0) {

				// Only the first json row is read; the worker keeps at most one by deleting before
				// inserting.
				Cursor sjson = myDB.query("json", new String[] { "banner",
						"clic", "expire" }, null, null, null, null, null);

				sjson.moveToFirst();

				String expire = sjson.getString(sjson.getColumnIndex("expire"));
				String clic = sjson.getString(sjson.getColumnIndex("clic"));
				sjson.close();

				// compare the stored expiry date with the current date, character by character
				boolean datesup = true;
				// Both strings use the format "yyyy-MM-dd HH:mm:ss", so the first differing
				// character decides the order. If expire has '3' where now has '5', the ad has
				// expired; if every character matches, it has not.
				for (int i = 0; i < expire.length(); i++) {

					if ((byte) expire.charAt(i) == (byte) imprec.charAt(i))
						continue;
					else {
						if ((byte) expire.charAt(i) < (byte) imprec.charAt(i))
							datesup = false;
						break;
					}
				}

				if (datesup) {
					// The blob is written to a file on external storage so that the ImageView can
					// load it by URI.
					FileOutputStream outt = new FileOutputStream(
							Environment.getExternalStorageDirectory()
									.toString() + "/adimage.png");

					simg.moveToFirst();
					byte[] data = simg
							.getBlob(simg.getColumnIndex("data"));
					try {
						outt.write(data);
						outt.flush();
					} finally {
						outt.close();
					}
					Rotate3dAnimation scale = new Rotate3dAnimation(90, 0, 160,
							240, 360, false);
					scale.setDuration(animTime * 2);
					scale.setFillAfter(true);
					scale.setInterpolator(new DecelerateInterpolator());
					imgView.setAnimation(scale);
					imgView.setImageURI(Uri.parse(Environment
							.getExternalStorageDirectory().toString()
							+ "/adimage.png"));
					scale.start();
					// After times milliseconds the intro rotates out through the FLAG_ANIM_END
					// case.
					Message msg2 = new Message();
					msg2.what = FLAG_ANIM_END;
					h.sendMessageDelayed(msg2, times);

					date = new Date();
					formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					date = new Date();
					imprec = formatter.format(date);

					// Each display of the cached intro adds a row to imp, and the rows are sent
					// with the next request.
					ContentValues clickvalue = new ContentValues();
					clickvalue.put("date", imprec);
					myDB.insert("imp", null, clickvalue);

					if (!clic.equalsIgnoreCase("--") && !clic.equalsIgnoreCase("")
							&& clic.length() > 0
							&& !clic.equalsIgnoreCase("null")) {
						imgView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {

								launchBrowser(clic);
							}
						});

					}
				} else
					attendre = false;
			} else
				attendre = false;
			simg.close();

			Cursor is = myDB.query("imp", new String[] { "date" }, null, null,
					null, null, null);

			// Builds a JSON-style array of all stored impression dates. Two rows a and b give
			// ["a","b"]: the loop appends count minus one quoted entries with commas, and the last
			// entry closes the bracket. An empty table gives "".
			if (is.getCount() > 0) {

				is.moveToFirst();
				String impi = "[";
				for (int i = 0; i < is.getCount() - 1; i++) {
					impi += ("\"" + is.getString(is.getColumnIndex("date"))
							+ "\",");
					is.moveToNext();
				}
				impi += ("\"" + is.getString(is.getColumnIndex("date")) + "\"]");
				this.setImp(impi);
			} else
				this.setImp("");
			is.close();

			// the ad request and the download run on a worker thread, which then closes the
			// database
			final String impdate = imprec;
			new Thread() {
				@Override
				public void run() {
					try {
						if (network.equalsIgnoreCase("unknown")
								|| network.equalsIgnoreCase("") || isMissedParams())
							throw new Exception("Pas d'internet.");

						// Being offline, an empty ad or a banner-type ad each throws, and the
						// catch below ends the refresh. Any exception after the deletes below
						// leaves the new json row paired with the old image.
						out = parse(alid);
						if ((out[0].equalsIgnoreCase("--") || out[0].equalsIgnoreCase("")))
							throw new Exception("Banner vide.");
						else if (receiveBannerType.equalsIgnoreCase("banner")
								|| receiveBannerType.equalsIgnoreCase("exbanner")
								|| receiveBannerType.equalsIgnoreCase("23banner")
								|| receiveBannerType.equalsIgnoreCase("retbanner"))
							throw new Exception("not compatible .");

						// Old impressions are cleared together with the ad they belonged to.
						myDB.delete("json", null, null);
						myDB.delete("imp", null, null);
						ContentValues valeurs = new ContentValues();
						valeurs.put("banner", out[0]);
						valeurs.put("clic", out[1]);
						valeurs.put("expire", out[2]);
						valeurs.put("date", impdate);
						myDB.insert("json", null, valeurs);

						URL url = new URL(out[0]);
						URLConnection uc = url.openConnection();
						String contentType = uc.getContentType();
						int contentLength = uc.getContentLength();
						// Text responses and an unknown length are refused, because the loop below
						// reads exactly contentLength bytes.
						if (contentType.startsWith("text/") || contentLength == -1) {
							throw new IOException("This is not a binary file.");
						}
						InputStream raw = uc.getInputStream();
						InputStream in = new BufferedInputStream(raw);
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						byte[] chunk = new byte[4096];
						int bytesRead = 0;
						int offset = 0;
						try {
							// Reads in 4096-byte chunks until contentLength is reached. For
							// example 10000 bytes arrive as 4096, 4096 and 1808. An early end of
							// stream stops the loop with fewer bytes.
							while (offset < contentLength) {
								bytesRead = in.read(chunk, 0,
										Math.min(chunk.length, contentLength - offset));
								if (bytesRead == -1)
									break;
								buffer.write(chunk, 0, bytesRead);
								offset += bytesRead;
							}
						} finally {
							in.close();
						}
						byte[] data = buffer.toByteArray();
						myDB.delete("img2", null, null);
						ContentValues imageva = new ContentValues();
						imageva.put("data", data);

						myDB.insert("img2", null, imageva);
					} catch (Exception e) {

					}
					// On this path the database is closed here, after the refresh, rather than by
					// the caller's thread.
					myDB.close();
				}
			}.start();
		} catch (Exception e) {
			// the cached intro was not shown
			attendre = false;
			myDB.close();
		}
		return attendre;
	}

	/**
	 * The drawer opens at once, and once it has opened FLAG_CLOSE_TEXT_BANNER closes it after
	 * textDelayTime. The worker posts FLAG_HIDE_TEXT_BANNER when there is no usable ad, hiding the
	 * drawer. A "--" in out[0] also counts as no ad here.
	 */
	private void showRetBanner(ImageView content, TextView textPub,
			SlidingDrawer drawer) {

		this.imgView = content;
		this.txtvw = textPub;
		this.slide = drawer;
		slide.setVisibility(View.VISIBLE);
		slide.animateOpen();

		slide.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				Message m1 = new Message();
				m1.what = FLAG_CLOSE_TEXT_BANNER;
				h.sendMessageDelayed(m1, textDelayTime);
			}
		});
		if (network.equalsIgnoreCase("unknown") || network.equalsIgnoreCase("")
				|| this.isMissedParams()) {
			imgView.setVisibility(ImageView.GONE);

			txtvw.setVisibility(TextView.GONE);
			slide.setVisibility(SlidingDrawer.GONE);
		} else {
			new Thread() {
				@Override
				public void run() {

					out = parse(alid);
					if (out == null || out[0] == null || out[0].length() <= 1
							|| out[0].equalsIgnoreCase("--")) {
						noPubAvailable = true;
						Message msg = new Message();
						msg.what = FLAG_HIDE_TEXT_BANNER;
						h.sendMessage(msg);
					} else {
						fetchImages();
						Message msg = new Message();
						msg.what = FLAG_TEXT_BANNER;
						h.sendMessage(msg);
					}

				}
			}.start();

			Message msg = new Message();
			msg.what = FLAG_LOADING;
			h.sendMessage(msg);
		}

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the instance, so
	 * construction must happen on a thread with a Looper. All view changes in this class run
	 * through it.
	 */
	private Handler h = new Handler() {

		// Frame counter shared by both loading loops; the frame index is loadingcpt modulo 5, so a
		// count of 7 shows frame2.
		int loadingcpt = 0;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case FLAG_SMALL_BANNER:
				prepareSimpleBanner();
				break;
			case FLAG_SLIDING_BANNER:
				prepareExBanner();
				break;
			case FLAG_LARGE_BANNER:
				prepareFullBanner();
				break;
			case FLAG_INTRO_BANNER:
				prepareIntroBanner();
				break;

			case FLAG_TEXT_BANNER:
				prepareRetBanner();
				break;
			case FLAG_CLOSE_TEXT_BANNER:
				if (slide.isOpened())
					slide.animateClose();
				break;

			case FLAG_HIDE_TEXT_BANNER:
				slide.setVisibility(SlidingDrawer.GONE);
				break;

			case FLAG_FADE_OUT:

				AlphaAnimation scal2 = new AlphaAnimation(1, 0);
				scal2.setDuration(animTime);
				imgView.startAnimation(scal2);
				imgView.setVisibility(ImageView.GONE);
				break;

			case FLAG_ANIM_END:
				Rotate3dAnimation scal = new Rotate3dAnimation(0, -90, 160, 240,
						310, true);
				scal.setDuration(animTime);
				scal.setFillAfter(true);
				scal.setInterpolator(new DecelerateInterpolator());
				imgView.startAnimation(scal);

				break;

			// Each tick reschedules itself after loadingTime until pubDownloaded or noPubAvailable
			// is set. If any of the five frames is absent, the view is shown unchanged but the
			// loop still runs.
			case FLAG_LOADING:
				if (noPubAvailable) {
					imgView.setVisibility(ImageView.GONE);
				} else if (!pubDownloaded) {
					imgView.setVisibility(ImageView.VISIBLE);
					Message mLoading = new Message();
					mLoading.what = FLAG_LOADING;

					Drawable load1 = getDrawableByName("frame1");
					Drawable load2 = getDrawableByName("frame2");
					Drawable load3 = getDrawableByName("frame3");
					Drawable load4 = getDrawableByName("frame4");
					Drawable load0 = getDrawableByName("frame0");
					if (load1 != null && load2 != null && load3 != null
							&& load4 != null && load0 != null) {

						if (loadingcpt % 5 == 1) {
							imgView.setImageDrawable(load1);
						}
						if (loadingcpt % 5 == 2) {
							imgView.setImageDrawable(load2);
						}
						if (loadingcpt % 5 == 3) {
							imgView.setImageDrawable(load3);
						}
						if (loadingcpt % 5 == 4) {
							imgView.setImageDrawable(load4);
						}
						if (loadingcpt % 5 == 0) {
							imgView.setImageDrawable(load0);
						}
					}

					loadingcpt++;

					h.sendMessageDelayed(mLoading, loadingTime);
				}
				break;

			// Same loop as FLAG_LOADING, using the full-screen frame drawables.
			case FLAG_LOADING_FULL:
				if (noPubAvailable) {
					imgView.setVisibility(ImageView.GONE);
				} else if (!pubDownloaded) {
					imgView.setVisibility(ImageView.VISIBLE);
					Message mLoading = new Message();
					mLoading.what = FLAG_LOADING_FULL;

					Drawable load1 = getDrawableByName("frmfull1");
					Drawable load2 = getDrawableByName("frmfull2");
					Drawable load3 = getDrawableByName("frmfull3");
					Drawable load4 = getDrawableByName("frmfull4");
					Drawable load0 = getDrawableByName("frmfull0");
					if (load1 != null && load2 != null && load3 != null
							&& load4 != null && load0 != null) {

						if (loadingcpt % 5 == 1) {
							imgView.setImageDrawable(load1);
						}
						if (loadingcpt % 5 == 2) {
							imgView.setImageDrawable(load2);
						}
						if (loadingcpt % 5 == 3) {
							imgView.setImageDrawable(load3);
						}
						if (loadingcpt % 5 == 4) {
							imgView.setImageDrawable(load4);
						}
						if (loadingcpt % 5 == 0) {
							imgView.setImageDrawable(load0);
						}
					}

					loadingcpt++;

					h.sendMessageDelayed(mLoading, loadingTime);

				}
				break;

			// bringToFront keeps the close button above the expanded large image.
			case FLAG_CLOSE_BUTTON:
				closebutton.setVisibility(ImageButton.VISIBLE);
				closebutton.bringToFront();
				break;
			default:
				break;

			}

			super.handleMessage(msg);
		}
	};

	// fetches the ad's images on the worker thread, before the handler shows them
	private void fetchImages() {
		// out[2] is downloaded as a second image only for exbanner and 23banner; for other types
		// it holds text or an expiry string.
		bannerPub = ImageOperations(out[0], "image.jpg");
		if (receiveBannerType.equalsIgnoreCase("exbanner")
				|| receiveBannerType.equalsIgnoreCase("23banner"))
			lbannerPub = ImageOperations(out[2], "image2.jpg");
	}

	/**
	 * Decodes the stream from fetch into a Drawable, and returns null on a malformed URL or an I/O
	 * error.
	 */
	private Drawable ImageOperations(String url, String saveFilename) {
		Drawable d;
		try {
			InputStream is = (InputStream) this.fetch(url);
			d = Drawable.createFromStream(is, "src");
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return d;
	}

	/**
	 * URL.getContent returns the content handler's object for the response; ImageOperations casts
	 * it to an InputStream.
	 */
	private Object fetch(String address) throws MalformedURLException,
			IOException {
		URL url = new URL(address);
		Object content = url.getContent();
		return content;
	}

	/**
	 * An alid of -1 or an empty pid makes every show method skip the request.
	 */
	private boolean isMissedParams() {
		return (this.alid == -1 || this.pid.equalsIgnoreCase(""));
	}

	/**
	 * Only exbanner and 23banner need the eight named drawables; any other type reports nothing
	 * missing.
	 */
	private boolean isMissedDrawable(String type) {
		if (type.equalsIgnoreCase("exbanner")
				|| type.equalsIgnoreCase("23banner")) {
			return (getDrawableByName("close") == null
					|| getDrawableByName("downarrow") == null
					|| getDrawableByName("frame0") == null
					|| getDrawableByName("frame1") == null
					|| getDrawableByName("frame2") == null
					|| getDrawableByName("frame3") == null
					|| getDrawableByName("frame4") == null || getDrawableByName("uparrow") == null);
		} else
			return false;
	}

	/**
	 * With null Options only pid and alid are set, and the other request fields keep their
	 * inherited values.
	 */
	public static void AdSmallBanner(Context context, String Pid, int Alid,
			AdBoxOptions Options, ImageView Image) {
		AdBoxLibrary ab = new AdBoxLibrary(context);
		ab.setPid(Pid);
		ab.setAlid(Alid);
		if (Options != null) {
			ab.setSal(Options.sal);
			ab.setTest(Options.test);
			ab.setLongi(Options.longi);
			ab.setLat(Options.lat);
			ab.setUnick(Options.unick);
			ab.setUgender(Options.ugender);
			ab.setUdob(Options.udob);
			ab.setUage(Options.uage);
			ab.setUzip(Options.uzip);
			ab.setUemail(Options.uemail);
			ab.setUphone(Options.uphone);
		}
		Log.i("ADBOX", "adSmallBanner");
		ab.showSmallBanner(Image);

	}

	/**
	 * upposition true selects the top layout; false selects the footer layout.
	 */
	public static void AdExtBanner(Context context, String Pid, int Alid,
			boolean upposition, AdBoxOptions Options, View SimpleImage,
			View LargeImage, View CloseImage, View UpImage, View DownImage) {
		AdBoxLibrary ab = new AdBoxLibrary(context);
		ab.setPid(Pid);
		ab.setAlid(Alid);
		if (upposition)
			ab.setPositiontop();
		else
			ab.setPositionfooter();

		if (Options != null) {
			ab.setSal(Options.sal);
			ab.setTest(Options.test);
			ab.setLongi(Options.longi);
			ab.setLat(Options.lat);
			ab.setUnick(Options.unick);
			ab.setUgender(Options.ugender);
			ab.setUdob(Options.udob);
			ab.setUage(Options.uage);
			ab.setUzip(Options.uzip);
			ab.setUemail(Options.uemail);
			ab.setUphone(Options.uphone);
		}
		ab.showSlidingBanner(SimpleImage, LargeImage,
				CloseImage, UpImage,
				DownImage);

	}

	/**
	 * Same setup as AdSmallBanner, ending in the drawer-based text banner.
	 */
	public static void AdRetBanner(Context context, String Pid, int Alid,
			AdBoxOptions Options, ImageView Image, TextView Text,
			SlidingDrawer Slide) {
		AdBoxLibrary ab = new AdBoxLibrary(context);
		ab.setPid(Pid);
		ab.setAlid(Alid);
		if (Options != null) {
			ab.setSal(Options.sal);
			ab.setTest(Options.test);
			ab.setLongi(Options.longi);
			ab.setLat(Options.lat);
			ab.setUnick(Options.unick);
			ab.setUgender(Options.ugender);
			ab.setUdob(Options.udob);
			ab.setUage(Options.uage);
			ab.setUzip(Options.uzip);
			ab.setUemail(Options.uemail);
			ab.setUphone(Options.uphone);
		}
		ab.showRetBanner(Image, Text, Slide);
	}

}
