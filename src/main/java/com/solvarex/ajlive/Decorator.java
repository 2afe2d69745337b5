/*
 * A FrameLayout that inflates a given layout into itself and hosts one ContentView inside a frame
 * of that layout, passing key events, menu filling and lifecycle calls on to it. Closing runs both
 * ways: closing the decorator closes its content, and content that closes itself closes the
 * decorator, which then tells its own listener. Decorators can nest, and setInnerContent walks
 * down the chain to the innermost one.
 */
package com.solvarex.ajlive;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

abstract class Decorator extends FrameLayout implements ContentView, ContentView.OnCloseListener {
	protected View layout = null;
	protected FrameLayout contentFrame = null;
	protected View content = null;
	protected ContentView.OnCloseListener closeListener = null;

	public abstract void	showDecoration(boolean show);
	
	public Decorator(Context context, int idLayout, int idFrame) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate adds the layout's views to this view and returns this
		// view, so the frame is looked up among those children.
		layout = inflater.inflate(idLayout, this, true);
		contentFrame = (FrameLayout)layout.findViewById(idFrame);
	}

	public void close() {
		if (content != null) {
			ContentView view = (ContentView)content;
			// The listener is detached first so that the content's own close does not call back
			// into onViewClosed and re-enter this method.
			view.setOnCloseListener(null);
			view.close();
			setContent(null);
		}
		if (closeListener != null)
			closeListener.onViewClosed(this);
	}
	
	public void setOnCloseListener(OnCloseListener listener) {
		// The listener may be set once, cleared, or set again to the same object; replacing one
		// listener with a different one trips the assert.
		assert closeListener == null || listener == null || listener == closeListener	: "OnCloseListener already set";
		
		closeListener = listener;
	}
	
	public void onViewClosed(ContentView view) {
		assert view == content;
		
		// Content is cleared before close() so that close skips the content branch, since that
		// view is already closing, and only notifies this decorator's listener.
		content = null;
		close();
	}

	void setContent(ContentView newContent) {
		// Setting the same content again does nothing, so the view is not removed and re-added.
		if (newContent != content) {
			if (content != null) {
				((ContentView)content).setOnCloseListener(null);
				contentFrame.removeView(content);
			}
	
			content = (View)newContent;
			
			if (newContent != null) {
				newContent.setOnCloseListener(this);
				contentFrame.addView(content);
			}
		}
	}

	/**
	 * Recurses through nested decorators, so with A holding B holding C, A.setInnerContent(D)
	 * becomes B.setContent(D), replacing C.
	 */
	void setInnerContent(ContentView newContent) {
		if (content instanceof Decorator)
			((Decorator)content).setInnerContent(newContent);
		else
			setContent(newContent);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The content gets the key first, and the FrameLayout default runs only when it does not
		// consume it.
		return (content != null && content.onKeyDown(keyCode, event)) ? true : super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return (content != null && content.onKeyUp(keyCode, event)) ? true : super.onKeyUp(keyCode, event);
	}

	public boolean fillOptionsMenu(Menu menu) {
		return ((ContentView)content).fillOptionsMenu(menu);
	}

	public void onResume() {
		// The instanceof test is also false for null, so a decorator with no content skips the
		// call.
		if (content instanceof ContentView)
			((ContentView)content).onResume();
	}

	public void onPause() {
		if (content instanceof ContentView)
			((ContentView)content).onPause();
	}

	public void onSettingsChanged() {
		if (content instanceof ContentView)
			((ContentView)content).onSettingsChanged();
	}

	public boolean isPlaying() {
		return (content instanceof ContentView) ? ((ContentView)content).isPlaying() : false;
	}
}
