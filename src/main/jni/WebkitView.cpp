// WebkitView.cpp - the native peer of a web view: the app's own links, banner ads
#include "ajlive.h"

// the peer of one WebkitView
struct WebView
{
	App* app;
	jlong catalog;					// the catalog that opened the page, or 0
};

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_solvarex_ajlive_WebkitView_nativeCreate(JNIEnv*, jobject, jlong app, jlong scriptHandler)
{
	WebView* view = new WebView();
	view->app = (App*) app;
	view->catalog = scriptHandler;
	return (jlong) view;
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_WebkitView_nativeDestroy(JNIEnv*, jobject, jlong self)
{
	delete (WebView*) self;
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_WebkitView_nativeInterceptUrl(JNIEnv* env, jobject obj, jlong self, jstring jurl)
{
	WebView* view = (WebView*) self;
	std::string url = toString(env, jurl);
	static const std::string scheme = AJLIVE_BRAND ":";
	if (url.compare(0, scheme.size(), scheme) != 0)
		return false;
	std::string command = url.substr(scheme.size());

	if (command.compare(0, 9, "play?url=") == 0)
	{
		// play a clip by its address
		jstring path = toJString(env, command.substr(9));
		callVoid(env, view->app->appli, "playMovieFromPath", "(Ljava/lang/String;)V", path);
		env->DeleteLocalRef(path);
	}
	else if (command.compare(0, 8, "play?id=") == 0)
	{
		// play a clip of the catalog that opened the page
		jlong item = findCatalogItem(view->catalog, command.substr(8));
		callVoid(env, view->app->appli, "playMovieFromItem", "(JJ)V", item, view->catalog);
	}
	else if (command == "close")
	{
		// close through the catalog, else the view itself (which destroys this peer)
		jobject catalogView = view->catalog != 0 ? getCatalogView(view->catalog) : NULL;
		if (catalogView != NULL)
			callVoid(env, catalogView, "closeWebActivity", "()V");
		else
			callVoid(env, obj, "close", "()V");
	}
	else
		return false;
	return true;
}

JNIEXPORT jobject JNICALL Java_com_solvarex_ajlive_WebkitView_nativeGetBannerAd(JNIEnv* env, jobject, jlong self, jint style)
{
	return getBrandAd(env, ((WebView*) self)->app, style);
}

}
