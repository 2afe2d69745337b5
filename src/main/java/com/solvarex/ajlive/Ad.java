package com.solvarex.ajlive;

/**
 * One ad placement; the three timing fields stay -1 until set by the caller.
 */
class Ad 
{
	// public ad provider
	enum Provider {UNDEFINED, SOLVAREX, AD_INSIDE, SOFIALYS };
	
	// public ad style (will control layout and position)
	enum Style    {UNDEFINED, BANNER, BANNER2, SPLASH, INTER };
	
	// public ad parameters
	Provider provider;
	Style    style;
	String   domain;
	String   zone;
	
	// other ad parameters (-1 by default)
	int autorefreshtime; // refresh interval
	int autohidetime;    // auto hide delay
	int autoshowtime;    // auto show delay

	Ad(Provider provider, Style style, String domain, String zone)
	{
		this.provider = provider;
		this.style = style;
		this.domain = domain;
		this.zone = zone;
		
		this.autorefreshtime = -1;
		this.autohidetime = -1;
		this.autoshowtime = -1;
	}
	
	/**
	 * provider and style are enum ordinals: 0 maps to UNDEFINED, an out-of-range value throws
	 * ArrayIndexOutOfBoundsException, and reordering either enum changes the mapping.
	 */
	Ad(int provider, int style, String domain, String zone)
	{
		this.provider = Provider.values()[provider];
		this.style = Style.values()[style];
		this.domain = domain;
		this.zone = zone;
		
		this.autorefreshtime = -1;
		this.autohidetime = -1;
		this.autoshowtime = -1;
	}

	/**
	 * Throws NumberFormatException unless zone is a decimal integer.
	 */
	int getZoneAsInt()
	{
		return Integer.parseInt(zone);
	}	

	////////////////////////////////
	// BANNER HANDLING INTERFACE //
	////////////////////////////////	
	
	interface BannerHandler
	{
		// return the view to be added to the content frame (decorator)
		Decorator getDecoratorView();
		
		// notify ad provider when a banner ad is set (NULL for no ad)
		void setBannerAd(Style style, Ad ad);

		// ask ad provider to refresh a banner
		void refreshBannerAd(Style style);
		
		// ask ad provider to refresh all banners
		void refreshBannerAds();

		// programmatically control the banner decorator visibility
		void showBannerAd(Style style, boolean visible);
		
		// programmatically control the decorator visibility for all banners
		void showBannerAds(boolean visible);
		
		// return the provider implemented by the handler
		Provider getProvider();
	}
}
