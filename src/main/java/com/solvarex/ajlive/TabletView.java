/*
 * Hosts a catalog view, as a list or a gallery, and at most one player view, arranging them for
 * the current window shape. Starting a movie adds a player. In landscape the player goes
 * fullscreen, hiding the catalog, any Decorator ancestors' decoration and the window's status bar;
 * in portrait it sits above the catalog. Close, lifecycle, settings and key events are forwarded
 * to whichever children exist, and closing the catalog closes the whole view and notifies its own
 * listener once.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

public class TabletView
  extends ViewGroup
  implements
    ContentView,
    ContentView.OnCloseListener,
    CatalogViewBase.PlayMovieHandler
{
  public TabletView(Activity activity, boolean galleryMode, Ad.BannerHandler bannerAdHandler, StatusView statusView)
  {
    super(activity);

    if (galleryMode)
      catalogView = new CatalogGalleryView(activity, bannerAdHandler, statusView);
    else
      catalogView = new CatalogListView(activity, bannerAdHandler, statusView);

    catalogView.setPlayMovieHandler(this);
    catalogView.setOnCloseListener(this);
    addView(catalogView);
  }

  @Override
  public void close()
  {
    // Listeners are detached before closing each child, so a child's close callback cannot reach
    // onViewClosed while this view is already closing.
    if (playerView != null)
    {
      playerView.setOnCloseListener(null);
      playerView.close();
    }
    if (catalogView != null)
    {
      catalogView.setOnCloseListener(null);
      catalogView.close();
    }
    if (closeListener != null)
    {
      closeListener.onViewClosed(this);
      // Cleared after notifying, so the listener is told at most once.
      closeListener = null;
    }
  }

  @Override
  public void setOnCloseListener(OnCloseListener onCloseListener)
  {
    // A listener may be set once, cleared, or set again to the same one.
    assert this.closeListener == null || onCloseListener == null || onCloseListener == this.closeListener : "OnCloseListener already set";

    this.closeListener = onCloseListener;
  }

  @Override
  public void onViewClosed(ContentView view)
  {
    // The player closing returns to the catalog-only layout; the catalog closing shuts down this
    // whole view.
    if (view == playerView)
    {
      removeView(playerView);
      playerView = null;

      catalogView.setVisibility(View.VISIBLE);

      updateFullscreen();
    }
    else if (view == catalogView)
    {
      catalogView = null;

      close();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int wmode = MeasureSpec.getMode(widthMeasureSpec);
    int hmode = MeasureSpec.getMode(heightMeasureSpec);

    int W = MeasureSpec.getSize(widthMeasureSpec);
    int H = MeasureSpec.getSize(heightMeasureSpec);

    // An unbounded dimension becomes 32767 so the exact specs below have a concrete size.
    if (wmode == MeasureSpec.UNSPECIFIED)
      W = 32767;
    if (hmode == MeasureSpec.UNSPECIFIED)
      H = 32767;

    int ww = MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY);

    if (playerView == null)
    {
      catalogView.measure(ww, MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY));
    }
    else if (catalogView.getVisibility() == View.GONE)
    {
      playerView.measure(ww, MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY));
    }
    else
    {
      // Player height is W*W/H capped at half the height: W=800, H=1280 gives 500, leaving 780 for
      // the catalog; W=1000, H=1200 gives 833, capped to 600.
      int ph = (W * W) / H;
      if (ph > (H >> 1))
        ph = H >> 1;

      playerView.measure(ww, MeasureSpec.makeMeasureSpec(ph, MeasureSpec.EXACTLY));
      catalogView.measure(ww, MeasureSpec.makeMeasureSpec(H - ph, MeasureSpec.EXACTLY));
    }

    setMeasuredDimension(W, H);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    int w = r - l;
    int h = b - t;

    if (playerView == null)
    {
      catalogView.layout(0, 0, w, h);
    }
    else if (catalogView.getVisibility() == View.GONE)
    {
      playerView.layout(0, 0, w, h);
    }
    else
    {
      // Same split as onMeasure, so measured and laid-out sizes match.
      int ph = (w * w) / h;
      if (ph > (h >> 1))
        ph = h >> 1;

      playerView.layout(0, 0, w, ph);
      catalogView.layout(0, ph, w, h);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    // Rotation or resizing can switch between fullscreen and split modes.
    updateFullscreen();
  }

  @Override
  public void onPlayMovie(long catalogId, long itemId)
  {
    // Only one player exists at a time; any current one is closed before its replacement.
    if (playerView != null)
      playerView.close();

    playerView = new PlayerView((Activity )getContext(), itemId, catalogId);
    playerView.setOnCloseListener(this);

    // Index 0 puts the player first among the children.
    addView(playerView, 0);

    int w = getWidth();
    int h = getHeight();
    // Wider than tall hides the catalog at once; updateFullscreen then applies the full mode.
    catalogView.setVisibility(w > h ? View.GONE : View.VISIBLE);

    updateFullscreen();
  }

  private void updateFullscreen()
  {
    int w = getWidth();
    int h = getHeight();
    // Fullscreen applies only when wider than tall with a player present.
    boolean fullscreen = w > h && playerView != null;

    // Every Decorator ancestor, not just the nearest, hides its decoration in fullscreen.
    for (ViewParent p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof Decorator)
        ((Decorator )p).showDecoration(!fullscreen);
    }

    ((Activity )getContext()).getWindow().setFlags(
        fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

    catalogView.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

    // Visibility changes alter which branch onMeasure and onLayout take, so a new pass is
    // requested.
    requestLayout();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean r = false;

    // A visible catalog gets the key first, then the player; with the catalog hidden only the
    // player sees it, and unhandled keys fall to the default handling.
    if (playerView == null)
    {
      r = catalogView.onKeyDown(keyCode, event);
    }
    else if (catalogView.getVisibility() != View.VISIBLE)
    {
      r = playerView.onKeyDown(keyCode, event);
    }
    else
    {
      r = catalogView.onKeyDown(keyCode, event);
      if (!r)
        r = playerView.onKeyDown(keyCode, event);
    }

    if (!r)
      r = super.onKeyDown(keyCode, event);

    return r;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    boolean r = false;

    if (playerView == null)
    {
      r = catalogView.onKeyUp(keyCode, event);
    }
    else if (catalogView.getVisibility() != View.VISIBLE)
    {
      r = playerView.onKeyUp(keyCode, event);
    }
    else
    {
      r = catalogView.onKeyUp(keyCode, event);
      if (!r)
        r = playerView.onKeyUp(keyCode, event);
    }

    if (!r)
      r = super.onKeyUp(keyCode, event);

    return r;
  }

  @Override
  public boolean fillOptionsMenu(Menu menu)
  {
    boolean r = false;
    // Only a visible catalog fills the menu; during fullscreen playback this returns false.
    if (catalogView.getVisibility() == View.VISIBLE)
      r = catalogView.fillOptionsMenu(menu);

    return r;
  }

  @Override
  public void onResume()
  {
    if (catalogView != null)
      catalogView.onResume();
    if (playerView != null)
      playerView.onResume();
  }

  @Override
  public void onPause()
  {
    // Paused in the reverse of onResume's order, player first.
    if (playerView != null)
      playerView.onPause();
    if (catalogView != null)
      catalogView.onPause();
  }

  @Override
  public void onSettingsChanged()
  {
    if (playerView != null)
      playerView.onSettingsChanged();
    if (catalogView != null)
      catalogView.onSettingsChanged();
  }

  @Override
  public boolean isPlaying()
  {
    boolean r = false;
    if (playerView != null)
      r = playerView.isPlaying();
    return r;
  }

  private PlayerView playerView = null;
  private CatalogViewBase catalogView = null;
  private OnCloseListener closeListener = null;
}
