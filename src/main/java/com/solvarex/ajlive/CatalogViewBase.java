/*
 * A FrameLayout shows a catalog list whose items are stored by a subclass, and it pairs that list
 * with a native peer addressed by the nativeView handle. setContentView must run before any method
 * that reaches native code, because it creates that peer; close destroys the peer and releases the
 * wake lock. The native side answers with a bitmask of allowed actions for a selection, and that
 * mask decides which context-menu and options-menu entries appear. Menu clicks then pass through
 * handleMenuItem, which checks the network connection, free storage, the cellular policy or asks
 * for confirmation before handing the action back to native code. setStatus holds a partial wake
 * lock while the status is busy and posts status and progress changes to the UI thread.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Subclasses own item storage through the do* and get* hooks. The return value of doInsert and
 * doRemove is treated as the resulting item count: a 1 after an insert reveals the content view,
 * and a 0 after a remove brings back the empty text.
 */
abstract class CatalogViewBase extends FrameLayout implements ContentView, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

	static final int SUBTEXT_MODE_DESCR = 0;
	static final int SUBTEXT_MODE_SIZE = 1;
	static final int SUBTEXT_MODE_TIME = 2;

	/**
	 * Item.fillView finds widgets in an item layout by these tags, so any widget lacking its tag
	 * is skipped rather than filled.
	 */
	protected static final String TAG_WIDGET_SUBTITLE = "catalog_view_item_subtitle";
	protected static final String TAG_WIDGET_TITLE = "catalog_view_item_title";
	protected static final String TAG_WIDGET_ICON = "catalog_view_item_icon";
	protected static final String TAG_WIDGET_PROGRESS = "catalog_view_item_progress";
	protected static final String TAG_WIDGET_STATUS = "catalog_view_item_status";

	interface PlayMovieHandler {
		abstract public void onPlayMovie(long catalog, long item);
	}

	/**
	 * setStatus turns an int into a Status by ordinal, so reordering these constants changes what
	 * each incoming index means.
	 */
	enum Status {
		STATUS_IDLE,
		STATUS_ERROR,
		STATUS_READING_LOCAL,
		STATUS_SYNCING,
		STATUS_DOWNLOADING,
		STATUS_ACTIVATING,
		STATUS_OBTAINING_KEYS,
		STATUS_PURCHASING,
		STATUS_UPGRADING,
		STATUS_RECEIVING_ADS,
		STATUS_UPLOADING_LOG,
	}

	/**
	 * Positive ids are bit flags tested against the nativeGetMenuItems mask and are passed back as
	 * menu ids to nativeHandleMenuItem. The negative ids are not tested against the mask and are
	 * handled in Java by handleMenuItem.
	 */
	private static final int MENU_ITEM_SETTINGS = -1;
	private static final int MENU_ITEM_ABOUT = -2;
	private static final int MENU_ITEM_PLAY = 1;
	private static final int MENU_ITEM_OPEN = 2;
	private static final int MENU_ITEM_DELETE = 4;
	private static final int MENU_ITEM_SYNC_START = 8;
	private static final int MENU_ITEM_SYNC_STOP = 16;
	private static final int MENU_ITEM_DOWNLOAD_START = 32;
	private static final int MENU_ITEM_DOWNLOAD_STOP = 64;
	private static final int MENU_ITEM_BACK = 128;

	/**
	 * Possible results of nativeGetCellularDownloadPolicy, which handleMenuItem compares before
	 * starting a download over a cellular link.
	 */
	private static final int CELLULAR_DOWNLOAD_AUTHORIZED = 0;
	private static final int CELLULAR_DOWNLOAD_WARN = 1;
	private static final int CELLULAR_DOWNLOAD_FORBIDDEN = 2;

	private static native int nativeGetCellularDownloadPolicy();

	/**
	 * getString maps an int to this enum by ordinal, so the order of the constants is part of the
	 * contract with its callers.
	 */
	private enum StringId {
		STR_SUBTEXT_DOWNLOAD_PARTIAL,
		STR_SUBTEXT_DOWNLOAD_PROGRESS,
		STR_SUBTEXT_DOWNLOAD_QUEUED,
		STR_SUBTEXT_NEW_PREFIX,
		STR_SUBTEXT_SIZE_REMOTE,
		STR_SUBTEXT_SIZE_LOCAL,
		STR_ERROR_DOWNLOAD_WIFI_ONLY,
	}

	/**
	 * Stays 0 until setContentView creates the native peer; every native* call passes it.
	 */
	private long nativeView = 0;
	protected View contentView = null;
	private TextView emptyView = null;
	/**
	 * Indexed by the int status given to insert and update. Index 0 is null, meaning no status
	 * icon; valid indexes are 0 to 6.
	 */
	protected Drawable[] statusIcons = new Drawable[7];
	private Status status = Status.STATUS_IDLE;
	/**
	 * Selection the last shown menu was built from; onMenuItemClick applies clicks to it.
	 */
	private int contextSelection = -1;
	private int selected = -1;
	private StatusView statusView = null;
	/**
	 * Time in milliseconds of the last Back key-down, used by onKeyUp to spot a long press.
	 */
	private long backDownTime = 0;
	/**
	 * Created lazily by setStatus the first time a busy status arrives.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private Ad.BannerHandler bannerAdHandler = null;
	private PlayMovieHandler playMovieHandler = null;
	private OnCloseListener closeListener = null;

	private native long nativeCreate(long appli);
	private native void nativeDestroy(long nativeView);
	private native int nativeGetMenuItems(long nativeView, int selection);
	private native boolean nativeHandleMenuItem(long nativeView, int selection, int menuItem);
	private native boolean nativeItemRequiresNetwork(long nativeView, int selection);
	private native boolean nativeCheckRoomForDownload(long nativeView, int index);
	private native boolean nativeOnBackKey(long nativeView);
	private native void nativeOnItemClick(long nativeView, int index);
	private native String nativeGetUserName(long nativeView);
	private native void nativeProceedWithRegistration(long nativeView, int pin);

	protected abstract void doReset();
	protected abstract int doInsert(Item item, int index);
	protected abstract int doRemove(int index);
	protected abstract int getItemIndex(Item item);
	protected abstract View getItemView(Item item);
	protected abstract Item getItem(View view);
	protected abstract Item getItem(int index);
	protected abstract int getItemCount();

	/**
	 * Holds the squared touch slop, ready to compare with dx*dx+dy*dy without a square root; a
	 * slop of 8 px is stored as 64.
	 */
	protected final int slop;

	/**
	 * The Activity becomes this view's context, which getActivity later casts to ActivityBase. The
	 * constructor only inflates the frame and loads icons; the native peer appears only once
	 * setContentView runs.
	 */
	protected CatalogViewBase(Activity activity, int layoutId, Ad.BannerHandler bannerAdHandler, StatusView statusView) {
		super(activity);
		this.bannerAdHandler = bannerAdHandler;
		this.statusView = statusView;
		activity.getLayoutInflater().inflate(R.layout.catalog_view, this, true);
		emptyView = (TextView)findViewById(R.id.catalog_view_empty);
		ViewConfiguration vc = ViewConfiguration.get(activity);
    	int slop = vc.getScaledTouchSlop();
    	this.slop = slop * slop;
    	Resources res = getContext().getResources();
		statusIcons[0] = null;
		statusIcons[1] = res.getDrawable(R.drawable.icon_local);
		statusIcons[2] = res.getDrawable(R.drawable.icon_stream);
		statusIcons[3] = res.getDrawable(R.drawable.icon_download);
		statusIcons[4] = res.getDrawable(R.drawable.icon_downloading);
		statusIcons[5] = res.getDrawable(R.drawable.icon_locked);
		statusIcons[6] = res.getDrawable(R.drawable.icon_folder);
	}

	protected void setContentView(View view) {
		assert contentView == null;
		contentView = view;
		// Hidden until the first insert makes it visible, so the empty text shows at first.
		contentView.setVisibility(View.INVISIBLE);
		ViewGroup frame = (ViewGroup)findViewById(R.id.catalog_view_content_frame);
		frame.addView(contentView);
		// Creates the native peer. No native call works before this line, so subclasses must call
		// setContentView before the view receives other calls.
		nativeView = nativeCreate(getAppli().getNativeObject());
	}

	/**
	 * Destroys the native peer, releases any held wake lock and notifies the close listener once;
	 * the listener is cleared so a second close does not notify it again.
	 */
	public void close() {
		nativeDestroy(nativeView);
		if (wakeLock != null) {
			if (wakeLock.isHeld())
				wakeLock.release();
			wakeLock = null;
		}
		if (closeListener != null) {
			closeListener.onViewClosed(this);
			closeListener = null;
		}
	}

	public void setOnCloseListener(OnCloseListener listener) {
		// A listener may be set, cleared with null, or set again to the same one; replacing one
		// listener with a different one trips the assert.
		assert closeListener == null || listener == null || listener == closeListener : "OnCloseListener already set";
		closeListener = listener;
	}

	ActivityBase getActivity() {
		return (ActivityBase)getContext();
	}

	Appli getAppli() {
		return (Appli)getContext().getApplicationContext();
	}

	/**
	 * Empties the subclass storage and shows the empty text in place of the list.
	 */
	void reset() {
		doReset();
		contentView.setVisibility(View.INVISIBLE);
		emptyView.setVisibility(View.VISIBLE);
	}

	void insert(String title, String description, Bitmap icon, int status, int index, int progress) {
		// status indexes statusIcons, so it must be between 0 and 6.
		Item item = new Item(title, description, icon, statusIcons[status], progress);
		if (doInsert(item, index) == 1) {
			contentView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
		}
	}

	void remove(int index) {
		if (doRemove(index) == 0) {
			contentView.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	void setSelection(int index) {
	}
	
	/**
	 * Changes the stored item at index in place. The row is redrawn only when getItemView returns
	 * a view for it; otherwise only the item data changes.
	 */
	void update(String title, String description, Bitmap icon, int status, int index, int progress) {
		Item item = getItem(index);
		item.title = title;
		item.description = description;
		item.icon = icon;
		item.status = statusIcons[status];
		item.progress = progress;
		View view = getItemView(item);
		if (view != null) {
			item.fillView(view);
		}
	}

	/**
	 * id is a StringId ordinal; for example, 6 selects STR_ERROR_DOWNLOAD_WIFI_ONLY and returns
	 * the text of CATALOG_ERROR_DOWNLOAD_WIFI_ONLY.
	 */
	String getString(int id) {
		int resId;
		switch (StringId.values()[id]) {
		case STR_SUBTEXT_DOWNLOAD_PARTIAL:
			resId = R.string.CATALOG_SUBTEXT_DOWNLOAD_PARTIAL;
			break;
		case STR_SUBTEXT_DOWNLOAD_PROGRESS:
			resId = R.string.CATALOG_SUBTEXT_DOWNLOAD_PROGRESS;
			break;
		case STR_SUBTEXT_DOWNLOAD_QUEUED:
			resId = R.string.CATALOG_SUBTEXT_DOWNLOAD_QUEUED;
			break;
		case STR_SUBTEXT_NEW_PREFIX:
			resId = R.string.CATALOG_SUBTEXT_NEW_PREFIX;
			break;
		case STR_SUBTEXT_SIZE_REMOTE:
			resId = R.string.CATALOG_SUBTEXT_SIZE_REMOTE;
			break;
		case STR_SUBTEXT_SIZE_LOCAL:
			resId = R.string.CATALOG_SUBTEXT_SIZE_LOCAL;
			break;
		case STR_ERROR_DOWNLOAD_WIFI_ONLY:
			resId = R.string.CATALOG_ERROR_DOWNLOAD_WIFI_ONLY;
			break;
		default:
			return null;
		}
		return getContext().getResources().getText(resId).toString();
	}

	void setFolderName(String folderName) {
		if (statusView != null)
			statusView.setFolderPath(folderName);
	}

	/**
	 * Synchronized because it reads and writes status and wakeLock, while the view updates are
	 * posted so that they run on the UI thread. The lock is not reference-counted, so a run of
	 * busy states (READING_LOCAL, then SYNCING) acquires it twice, yet one release on IDLE or
	 * ERROR frees it.
	 */
	synchronized void setStatus(int index) {
		final Status s = Status.values()[index];
		if (s != status) {
			if (s == Status.STATUS_IDLE || s == Status.STATUS_ERROR) {
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
			} else {
				if (wakeLock == null) {
					PowerManager pwr = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
					wakeLock = pwr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
					wakeLock.setReferenceCounted(false);
				}
				wakeLock.acquire();
			}
			if (statusView != null) {
				// The old status is captured now because status is overwritten below before the
				// posted runnable runs; only a SYNCING to ERROR change reports a sync failure.
				final Status previous = status;
				post(new Runnable() {
					public void run() {
						statusView.setStatus(s);
						if (s == Status.STATUS_ERROR && previous == Status.STATUS_SYNCING)
							getAppli().notifyError(R.string.CATALOG_ERROR_SYNC_FAILURE);
					}
				});
			}
			status = s;
		}
	}

	/**
	 * Posted so that statusView is touched only on the UI thread.
	 */
	void setWorkInProgress(final boolean busy) {
		if (statusView != null) {
			post(new Runnable() {
				public void run() {
					statusView.setWorkInProgress(busy);
				}});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			backDownTime = System.currentTimeMillis();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A Back press held for more than 1000 ms is consumed without reaching native code. A
		// press released after 1500 ms returns true and does nothing else, while a short press
		// lets nativeOnBackKey decide.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return System.currentTimeMillis() - backDownTime > 1000 ? true : nativeOnBackKey(nativeView);
		return super.onKeyUp(keyCode, event); 
	}

	/**
	 * The stored selection is what fillOptionsMenu later asks the native side about.
	 */
	protected void onSelectionChanged(int selection) {
		assert selection < getItemCount();
		selected = selection; 
	}

	protected void onItemActivated(int selection) {
		// When an item needs the network and there is none, checkInternetConnection has already
		// shown the error, so the click is dropped.
		if (!itemRequiresNetwork(selection) || checkInternetConnection())
			nativeOnItemClick(nativeView, selection);
	}

	/**
	 * Attaches this class as the parent's context-menu listener only when the child's item offers
	 * play, open, delete or download. Otherwise it sets null, so a long press opens no empty menu.
	 */
	protected void updateContextmenuListener(View parent, final View child) {
		OnCreateContextMenuListener menuListener = null;
		if (child != null) {
			Item item = getItem(child);
			if (item != null) {	
				int itemIndex = getItemIndex(item);
				int menuItems = getMenuItems(itemIndex);
				if ((menuItems & (MENU_ITEM_PLAY | MENU_ITEM_OPEN | MENU_ITEM_DELETE | MENU_ITEM_DOWNLOAD_START)) != 0)
					menuListener = this;
			}
		}
		parent.setOnCreateContextMenuListener(menuListener);
	}

	private static void enableMarquee(View view, CharSequence tag, boolean enabled) {
		TextView textView = (TextView)view.findViewWithTag(tag);
		/*
		 * Apply no marquee effect when text view has several lines.
		 */
		if (textView != null && textView.getLineCount() == 1) {
			if (enabled) {
				if (textView.getEllipsize() == TextUtils.TruncateAt.END)
					textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			} else if (textView.getEllipsize() == TextUtils.TruncateAt.MARQUEE)
				textView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The cast assumes the menu comes from an AdapterView. The position is saved so
		// onMenuItemClick applies the chosen entry to this row.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		contextSelection = acmi.position;
		int menuItems = getMenuItems(acmi.position);
		if ((menuItems & MENU_ITEM_PLAY) != 0)
			addItemToMenu(menu, MENU_ITEM_PLAY, R.string.CATALOG_MENU_PLAY);
		if ((menuItems & MENU_ITEM_OPEN) != 0)
			addItemToMenu(menu, MENU_ITEM_OPEN, R.string.CATALOG_MENU_OPEN);
		if ((menuItems & MENU_ITEM_DOWNLOAD_START) != 0)
			addItemToMenu(menu, MENU_ITEM_DOWNLOAD_START, R.string.CATALOG_MENU_DOWNLOAD_START);
		if ((menuItems & MENU_ITEM_DELETE) != 0)
			addItemToMenu(menu, MENU_ITEM_DELETE, R.string.CATALOG_MENU_DELETE);
	}

	public boolean fillOptionsMenu(Menu menu) {
		menu.clear();
		// The options menu uses the current selection, which is -1 until one has been made; its
		// clicks apply to that selection.
		contextSelection = selected;
		int menuItems = getMenuItems(selected);
		if ((menuItems & MENU_ITEM_BACK) != 0)
			addItemToMenu(menu, MENU_ITEM_BACK, R.string.CATALOG_MENU_BACK, android.R.drawable.ic_menu_revert);
		if ((menuItems & MENU_ITEM_SYNC_START) != 0)
			addItemToMenu(menu, MENU_ITEM_SYNC_START, R.string.CATALOG_MENU_SYNC_START, R.drawable.icon_menu_refresh);
		if ((menuItems & MENU_ITEM_SYNC_STOP) != 0)
			addItemToMenu(menu, MENU_ITEM_SYNC_STOP, R.string.CATALOG_MENU_SYNC_STOP, R.drawable.icon_menu_stop);
		if ((menuItems & MENU_ITEM_DOWNLOAD_STOP) != 0)
			addItemToMenu(menu, MENU_ITEM_DOWNLOAD_STOP, R.string.CATALOG_MENU_DOWNLOAD_STOP, R.drawable.icon_menu_stop);
		// Settings is offered only when SettingsActivity reports something to show; About is
		// always added.
		if (SettingsActivity.isNonEmpty(getAppli()))
			addItemToMenu(menu, MENU_ITEM_SETTINGS, R.string.CATALOG_MENU_SETTINGS, android.R.drawable.ic_menu_preferences);
		addItemToMenu(menu, MENU_ITEM_ABOUT, R.string.CATALOG_MENU_ABOUT, android.R.drawable.ic_menu_info_details);
		return true;
	}

	private void addItemToMenu(Menu menu, int itemId, int stringId) {
		addItemToMenu(menu, itemId, stringId, 0);
	}

	/**
	 * An iconId of 0 means no icon. Every entry routes its click to onMenuItemClick.
	 */
	private void addItemToMenu(Menu menu, int itemId, int stringId, int iconId) {
		MenuItem item = menu.add(0, itemId, 0, stringId);
		if (iconId != 0)
			item.setIcon(iconId);
		item.setOnMenuItemClickListener(this);
	}

	public boolean onMenuItemClick(MenuItem item) {
		// Options-menu clicks also arrive here: contextSelection is the selection that the menu
		// shown last was built from.
		return handleMenuItem(contextSelection, item);
	}

	/**
	 * selection may be -1 when the options menu is built before anything is selected.
	 */
	private int getMenuItems(int selection) {
		return nativeGetMenuItems(nativeView, selection);
	}

	private boolean handleMenuItem(final int selection, MenuItem item) {
		return handleMenuItem(selection, item.getItemId());
	}
	
	/**
	 * Defers a native action until the dialog's positive button is pressed. It keeps the selection
	 * captured when the dialog was built, so later menu use cannot retarget it.
	 */
	private class ConfirmationListener implements DialogInterface.OnClickListener {
		final int selection;
		final int itemId;
		ConfirmationListener(int selection, int itemId) {
			this.selection = selection;
			this.itemId = itemId;
		}
		public void onClick(DialogInterface dialog, int which) {			
			nativeHandleMenuItem(nativeView, selection, itemId);
		}
	}

	/**
	 * Returns true unless the call to nativeHandleMenuItem returns false. Branches that show a
	 * dialog return true at once, and the native action, if any, runs later from
	 * ConfirmationListener.
	 */
	private boolean handleMenuItem(final int selection, final int itemId) {
		Appli app = getAppli();
		boolean value = true;
		if (itemId == MENU_ITEM_DELETE) {
			app.showYesNoDialog(R.string.CATALOG_DELETE_CONFIRMATION,
					new ConfirmationListener(selection, itemId),
					null);
		} else if (itemId == MENU_ITEM_DOWNLOAD_START) {
			int policy;
			// The empty statement is deliberate: checkInternetConnection already showed the
			// no-network error.
			if (!checkInternetConnection())
				;
			else if (!nativeCheckRoomForDownload(nativeView, selection)) {
				notifyOutOfStorage(getItem(selection).title);
			} else if ((policy = getCellularDownloadPolicy()) == CELLULAR_DOWNLOAD_AUTHORIZED ||
					!app.getNetMgr().isConnectedThroughCellular()) {
				value = nativeHandleMenuItem(nativeView, selection, itemId);
			} else if (policy == CELLULAR_DOWNLOAD_WARN) {
				app.showYesNoDialog(R.string.CATALOG_WARNING_DOWNLOAD_NON_WIFI,
					new ConfirmationListener(selection, itemId),
					null);
			} else if (policy == CELLULAR_DOWNLOAD_FORBIDDEN) {
				app.showErrorDialog(R.string.CATALOG_ERROR_DOWNLOAD_WIFI_ONLY, null);
			} else {
				assert false: "Unknown cellular download policy";
			}
		} else if (itemId == MENU_ITEM_PLAY) {
			if (itemRequiresNetwork(selection) && !checkInternetConnection())
				;
			else
				value = nativeHandleMenuItem(nativeView, selection, itemId);
		} else if (itemId == MENU_ITEM_SYNC_START) {
			if (!checkInternetConnection())
				;
			else
				value = nativeHandleMenuItem(nativeView, selection, itemId);
		} else if (itemId == MENU_ITEM_SETTINGS) {
			// Settings and About are handled wholly in Java and never reach nativeHandleMenuItem.
			getAppli().startActivity(SettingsActivity.class, new Bundle());
		} else if (itemId == MENU_ITEM_ABOUT) {
			showAboutBox();
		} else {
			value = nativeHandleMenuItem(nativeView, selection, itemId);
		}
		return value;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSettingsChanged() {		
	}
	
	public boolean isPlaying() {
		return false;
	}

	/**
	 * Shows the no-network error itself, so callers only need to stop when it returns false.
	 */
	boolean checkInternetConnection() {
		Appli app = getAppli();
		boolean value = app.getNetMgr().isConnected();
		if (!value)
			app.showErrorDialog(R.string.ERROR_NO_NETWORK, null);
		return value;
	}

	boolean itemRequiresNetwork(int selection) {
		return nativeItemRequiresNetwork(nativeView, selection);
	}

	/**
	 * Opens the brand's about-view HTML asset when one exists, with the formatted user name passed
	 * in as a variable; otherwise it falls back to AboutDialog.
	 */
	void showAboutBox() {
		Appli app = getAppli();
		String assetName = app.findAsset(Appli.getBrand() + "/about-view", ".html");
		if (assetName != null) {
			String userName = nativeGetUserName(nativeView);
			String userNameFmt = getResources().getString(R.string.ABOUT_USER_NAME);
			String userNameStr = String.format(userNameFmt, userName);
			String[] vars = {"userName=" + userNameStr};
			WebActivity.create(app, "file:///android_asset/" + assetName, false, 0, vars);
		} else {
			new AboutDialog(getActivity()).show();
		}
	}

	/**
	 * Pin values reaching native code: a parsed number from OK, 987654321 for unparseable input,
	 * and -1 after a cancel. Cancel, or any dismissal with pin 0, first shows the default-prompt
	 * notification with this same listener and sets pin to -1. If that notification's dismissal
	 * reaches onDismiss, the check dialog != codeDialog forwards -1.
	 */
	void queryRegistration(String prompt, String defPrompt) {
		Resources res = getResources();
		final CharSequence promptText = prompt != null ? prompt : res.getText(R.string.REGISTRATION_PROMPT);
		final CharSequence defText = defPrompt != null ? defPrompt : res.getText(R.string.REGISTRATION_DEFAULT_PROMPT);
		final Dialog codeDialog = new Dialog(getContext());
		class Listener implements View.OnClickListener, DialogInterface.OnDismissListener {
			private int pin = 0;			
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.registration_dialog_button_ok:
					try {
						pin = Integer.parseInt(((EditText)codeDialog.findViewById(R.id.registration_dialog_pin)).getText().toString());
					} catch (NumberFormatException ex) {
						/* Non-zero, so the dismissal proceeds with registration */
						pin = 987654321;
					}
					break;
				case R.id.registration_dialog_button_cancel:
					pin = 0;
					break;
				}
				codeDialog.dismiss();
			}

			public void onDismiss(DialogInterface dialog) {
				if (pin != 0 || dialog != codeDialog) {
					nativeProceedWithRegistration(nativeView, pin);
				} else {
					pin = -1;
					getAppli().showNotificationDialog(null, defText, this);
				}
			}
		}
		Listener listener = new Listener();
		codeDialog.setContentView(R.layout.registration_dialog);
		codeDialog.setTitle(R.string.REGISTRATION_TITLE);
		((TextView)codeDialog.findViewById(R.id.registration_dialog_prompt)).setText(promptText);
		codeDialog.findViewById(R.id.registration_dialog_button_ok).setOnClickListener(listener);
		codeDialog.findViewById(R.id.registration_dialog_button_cancel).setOnClickListener(listener);
		codeDialog.setOnDismissListener(listener);
		codeDialog.show();
	}

	/**
	 * Picks the singular message for exactly one error; for example, 3 errors use
	 * CATALOG_ERROR_DOWNLOAD_MULTIPLE formatted with 3.
	 */
	void notifyDownloadError(int errors) {
		int resId;
		if (errors == 1)
			resId = R.string.CATALOG_ERROR_DOWNLOAD;
		else
			resId = R.string.CATALOG_ERROR_DOWNLOAD_MULTIPLE;
		String format = getResources().getText(resId).toString();
		String error = String.format(format, new Integer(errors));
		getAppli().notifyError(error);
	}

	void notifyOutOfStorage(String title) {
		String format = getResources().getText(R.string.CATALOG_ERROR_OUT_OF_STORAGE).toString();
		String error = String.format(format, title);
		getAppli().notifyError(error);
	}

	/**
	 * Versions are encoded as major*100+minor, so 105 becomes "1.05" and 1203 becomes "12.03". The
	 * dialog is posted to the UI thread, and pressing yes opens url.
	 */
	void queryUpgrade(final String url, int currentVersion, int newVersion, boolean mandatory) {
		String fmt = "%d.%02d";
		String currentVersionString = String.format(fmt, new Integer(currentVersion / 100), new Integer(currentVersion % 100));
		String newVersionString = String.format(fmt, new Integer(newVersion / 100), new Integer(newVersion % 100));
		fmt = getResources().getText(mandatory ? R.string.UPGRADE_PROMPT_MANDATORY : R.string.UPGRADE_PROMPT_OPTIONAL).toString();
		final String question = String.format(fmt, getAppli().getName(), currentVersionString, newVersionString);
		post(new Runnable() {
			public void run() {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getAppli().runUri(url);
					}
				};
				getAppli().showYesNoDialog(question, listener, null);
			}
		});
	}

	/**
	 * Must run on the UI thread. Pressing yes goes through handleMenuItem, so the connection,
	 * storage and cellular checks still apply.
	 */
	void queryDownload(final int index) {
		Appli app = getAppli();
		assert Thread.currentThread() == app.getUiThread();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			handleMenuItem(index, MENU_ITEM_DOWNLOAD_START);
    		}
    	};
		app.showYesNoDialog(R.string.CATALOG_DOWNLOAD_CONFIRMATION, listener, null);
	}

	void startWebActivity(String url, long scriptHandler) {
		WebActivity.create(getAppli(), url, scriptHandler);
	}

	void closeWebActivity() {
		getAppli().closeWebActivity();
	}

	void setPlayMovieHandler(PlayMovieHandler handler) {
		playMovieHandler = handler;
	}

	/**
	 * A registered handler replaces the default PlayerActivity launch.
	 */
	void playMovie(long nativeCatalog, long nativeMovie) {
		if (playMovieHandler != null)
			playMovieHandler.onPlayMovie(nativeCatalog, nativeMovie);
		else
			PlayerActivity.create(getAppli(), nativeMovie, nativeCatalog);
	}

	/**
	 * style is an Ad.Style ordinal.
	 */
	void setAd(int style, Ad ad) {
		if (bannerAdHandler != null)
			bannerAdHandler.setBannerAd(Ad.Style.values()[style], ad);
	}

	/**
	 * BitmapFactory returns null when the bytes cannot be decoded, so callers may get a null icon.
	 */
	static Bitmap decodeBitmap(byte[] bytes) {
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static int getCellularDownloadPolicy() {
		return nativeGetCellularDownloadPolicy();
	}

	/**
	 * Row data held by the subclass list; title, description, icon, status and progress are
	 * changed in place by update.
	 */
	protected class Item {
		String title;
		String description;
		Bitmap icon;
		Drawable status;
		int progress;

		Item(String title, String description, Bitmap icon, Drawable status, int progress) {
			this.title = title;
			this.description = description;
			this.icon = icon;
			this.status = status;
			this.progress = progress;
		}

		/**
		 * If the layout has a progress bar, a progress of 0 or more shows the bar and hides the
		 * subtitle, while a negative value shows the description instead. For example, -1 shows
		 * the text and 40 shows the bar at 40.
		 */
		void fillView(View view) {
			TextView subtitleView = (TextView)view.findViewWithTag(TAG_WIDGET_SUBTITLE);
			ProgressBar progressView = (ProgressBar)view.findViewWithTag(TAG_WIDGET_PROGRESS);
			if (progressView != null) {
				subtitleView.setVisibility(progress < 0 ? View.VISIBLE : View.INVISIBLE);
				progressView.setVisibility(progress >= 0 ? View.VISIBLE : View.INVISIBLE);
				if (progress >= 0) {
					progressView.setIndeterminate(false);
					progressView.setProgress(progress);
				} else if (subtitleView != null)
					subtitleView.setText(description);
			} else if (subtitleView != null)
				subtitleView.setText(description);
			setTextViewText(view, TAG_WIDGET_TITLE, title);
			setImageViewBitmap(view, TAG_WIDGET_ICON, icon);
			setImageViewDrawable(view, TAG_WIDGET_STATUS, status);
		}

		private void setTextViewText(View view, String tag, CharSequence text) {
			view = view.findViewWithTag(tag);
			if (view != null)
				((TextView)view).setText(text);
		}

		@SuppressWarnings("deprecation")
		private void setImageViewDrawable(View view, String tag, Drawable drawable) {
			view = view.findViewWithTag(tag);
			if (view != null)
				((ImageView)view).setImageDrawable(drawable);
		}

		/**
		 * Wraps the bitmap in a dithered BitmapDrawable before setting it, which does nothing if
		 * the tagged view is absent.
		 */
		private void setImageViewBitmap(View view, String tag, Bitmap bitmap) {
			view = view.findViewWithTag(tag);
			if (view != null) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				bitmapDrawable.setDither(true);
				((ImageView)view).setImageDrawable(bitmapDrawable);
			}
		}
	}
}
