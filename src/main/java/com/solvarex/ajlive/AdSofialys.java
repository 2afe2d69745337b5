/*
 * Banner handler for the Sofialys provider, built on AdBoxLibrary. A Decorator layout holds tagged
 * ImageViews, one per banner slot. Two bitmasks track each slot: mActiveAds marks slots with a
 * loaded ad, and mHiddenAds marks slots hidden on request. A slot is visible only when it is
 * active and not hidden. Splash and interstitial styles bypass the slots and go to AdIntro as a
 * full-screen intro.
 */
package com.solvarex.ajlive;

import android.adboxlibrary.AdBoxLibrary;
import android.adboxlibrary.AdIntro;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class AdSofialys implements Ad.BannerHandler
{
	/**
	 * One bit per slot in both masks; each flag pairs with the view tag of the same name in the
	 * sofialys_view layout.
	 */
	private static final int FLAG_TOP     = (1<<0);
	private static final int FLAG_BOTTOM1 = (1<<1);
	private static final int FLAG_BOTTOM2 = (1<<2);
	
	private static final String TAG_TOP     = "ad_view_ad_top";
	private static final String TAG_BOTTOM1 = "ad_view_ad_bottom1";
	private static final String TAG_BOTTOM2 = "ad_view_ad_bottom2";

	private static final Ad.Provider ADPROVIDER = Ad.Provider.SOFIALYS;
	
	/**
	 * A bit is set when an ad is loaded into the slot and cleared when the slot's ad is set to
	 * null.
	 */
	int mActiveAds = 0;
	/**
	 * A hidden slot stays GONE even if active, and refreshes skip it.
	 */
	int mHiddenAds = 0;
	
	SofialysView mSofialysView = null;
	Context mContext = null;
	
	public AdSofialys(Context context)
	{
		// The context is later cast to Activity for intro ads, so it must be an Activity for
		// SPLASH or INTER styles.
		mSofialysView = new SofialysView(context);
		mContext = context;
	}
	
	class SofialysView extends Decorator
	{
		public SofialysView(Context context)
		{
			super(context, R.layout.sofialys_view, R.id.ad_view_content_frame);
		}

		@Override
		public void showDecoration(boolean visible)
		{
			AdSofialys.this.showBannerAds(visible);
		}
	}
	
	@Override
	public Decorator getDecoratorView()
	{
		return mSofialysView;
	}

	////////////////////////
	// AD MANAGEMENT CODE //
	////////////////////////
	
	@Override
	public void setBannerAd(Ad.Style style, Ad ad)
	{		
		// BANNER maps to bottom slot 1 and BANNER2 to bottom slot 2; UNDEFINED falls through the
		// switch and does nothing, and no style reaches the top slot.
		switch(style)
		{
		case BANNER:  doSetBannerAd(TAG_BOTTOM1, FLAG_BOTTOM1, ad); break;
		case BANNER2: doSetBannerAd(TAG_BOTTOM2, FLAG_BOTTOM2, ad); break;				
		case SPLASH:  
		case INTER:  
			doSplashScreenAd(ad); 
			break;
		}
	}
	
	private void doSplashScreenAd(Ad ad)
	{
		// The zone must parse as an integer; autohidetime is passed through and is -1 unless the
		// caller changed it.
		AdIntro.showIntro((Activity)mContext, ad.domain, ad.getZoneAsInt(), null, ad.autohidetime);
	}

	private void doSetBannerAd(String tag, int flag, Ad ad)
	{
		// If the layout has no view with this tag, nothing happens, and the ad is not remembered
		// either.
		View view = mSofialysView.layout.findViewWithTag(tag);
		if (view != null)
		{
			if (ad == null)
			{
				// hide&remove ad
				mActiveAds &= ~flag;
			}
			else
			{
				switch(ad.provider)
				{
				case SOFIALYS: 
					// The tagged view must be an ImageView for this cast to succeed.
					AdBoxLibrary.AdSmallBanner(mContext, ad.domain, ad.getZoneAsInt(), null, (ImageView)view); 
					mActiveAds |= flag;
					break;				
				default: 
					// Ads from any other provider are rejected with an AssertionError.
					throw new AssertionError("Unhandled ad provider: "  + ad.provider.toString());
				}
			}
			
			// remember the ad on its view
			view.setTag(R.id.ad_view_tag_key_ad, ad);			

			// Recomputes visibility from both masks after the active bit changed.
			updateAdVisibility(view, flag);
		}
	}


	@Override
	public void refreshBannerAd(Ad.Style style)
	{
		switch(style)
		{
		case BANNER: doRefreshBannerAd(TAG_BOTTOM1, FLAG_BOTTOM1); break;
		case BANNER2: doRefreshBannerAd(TAG_BOTTOM2, FLAG_BOTTOM2); break;				
		}
	}

	@Override
	public void refreshBannerAds()
	{
		// Includes the top slot, which only reloads if an ad has been stored on its view.
		doRefreshBannerAd(TAG_TOP,     FLAG_TOP);
		doRefreshBannerAd(TAG_BOTTOM1, FLAG_BOTTOM1);		
		doRefreshBannerAd(TAG_BOTTOM2, FLAG_BOTTOM2);		
	}	

	private void doRefreshBannerAd(String tag, int flag)
	{
		View view = mSofialysView.layout.findViewWithTag(tag);
		if (view != null)
		{
			// The ad stored by doSetBannerAd; a cleared slot holds null and is not reloaded, nor is a
			// hidden one (AdBoxLibrary shows the view it loads into).
			Ad ad = (Ad)view.getTag(R.id.ad_view_tag_key_ad);
			if (ad != null && (mHiddenAds & flag) == 0)
			{
				switch(ad.provider)
				{
				case SOFIALYS: 
					AdBoxLibrary.AdSmallBanner(mContext, ad.domain, ad.getZoneAsInt(), null, (ImageView)view);
					break;				
				default: 
					throw new AssertionError("Unhandled ad provider: "  + ad.provider.toString());
				}				
			}
		}
	}
	
	//////////////////////////
	// BANNER DECORATOR API //
	//////////////////////////
	
	@Override	
	public void showBannerAd(Ad.Style style, boolean visible)
	{
		switch(style)
		{
		case BANNER: doShowBannerAd(TAG_BOTTOM1, FLAG_BOTTOM1, visible); break;
		case BANNER2: doShowBannerAd(TAG_BOTTOM2, FLAG_BOTTOM2, visible); break;				
		}
	}
	
	private void doShowBannerAd(String tag, int flag, boolean visible)
	{
		if (visible)
		{
			mHiddenAds &= ~flag;			
		}
		else
		{
			mHiddenAds |=  flag;
		}
		
		updateAdVisibility(tag, flag);
	}

	@Override
	public void showBannerAds(boolean visible)
	{
		// All bits set hides every slot. Showing clears every hidden bit, but only active slots
		// become visible again.
		mHiddenAds = visible ? 0 : 0xFFFFFFFF;
		
		updateAdVisibility(TAG_TOP,    FLAG_TOP);
		updateAdVisibility(TAG_BOTTOM1, FLAG_BOTTOM1);
		updateAdVisibility(TAG_BOTTOM2, FLAG_BOTTOM2);
		
	}

	//////////////////////////
	// PRIVATE HELPER CODE //
	//////////////////////////
	
	private void updateAdVisibility(String tag, int flag)
	{
		View view = mSofialysView.layout.findViewWithTag(tag);
		if (view != null)
		{
			updateAdVisibility(view, flag);
		}		
	}
	
	private void updateAdVisibility(View view, int flag)
	{
		assert (view != null);
		
		// Example: with mActiveAds = 0b010 (bottom1) and mHiddenAds = 0, bottom1 is VISIBLE; after
		// showBannerAd(BANNER, false) sets mHiddenAds = 0b010, the expression is 0 and the view
		// becomes GONE.
		boolean visible = ((mActiveAds & ~mHiddenAds & flag) != 0);		
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public Ad.Provider getProvider()
	{
		return ADPROVIDER;
	}	
}
