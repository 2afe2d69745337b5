/*
 * Shows the about dialog in one of two forms. It asks the application for a brand-specific HTML
 * asset. When there is none, it hides the web frame and fills the built-in layout's version text.
 * Otherwise it hides the built-in content and loads the asset into a new WebView placed in the
 * frame.
 */
package com.solvarex.ajlive;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutDialog extends Dialog
{
	/**
	 * Set only in the HTML branch; stays null when the built-in content is shown.
	 */
	WebView webView = null;
	
	public AboutDialog(Activity activity)
	{
		super(activity, R.style.Solvarex_Theme_Dialog);
		setContentView(R.layout.about_dialog);
		setTitle(R.string.ABOUT_TITLE);
		
		RelativeLayout   content  = (RelativeLayout)  findViewById(R.id.about_dialog_content);
		FrameLayout      webFrame = (FrameLayout)     findViewById(R.id.about_dialog_web_frame);
		
		// A null result selects the built-in layout; a non-null result is a path relative to the
		// asset root, as used in the file URL below.
		String aboutHtml = ((Appli)activity.getApplicationContext()).findAsset(Appli.getBrand() + "/about", ".html");
		if (aboutHtml == null)
		{
			// show the built-in about content with the version string
			webFrame.setVisibility(View.GONE);
			Resources res = activity.getResources();
			TextView version = (TextView) findViewById(R.id.about_dialog_version);

			String versionFormat = res.getText(R.string.ABOUT_VERSION).toString();
			// The ABOUT_VERSION resource is a format string whose placeholder receives the
			// application's version string.
			String versionString = String.format(versionFormat, Appli.getVersionString());
			version.setText(versionString);
		}
		else		
		{
			// show the brand's HTML about page
			content.setVisibility(View.GONE);			
			webView = new WebView(getContext());
			webView.loadUrl("file:///android_asset/" + aboutHtml);
			webFrame.addView(webView);			
		}
	}
}
