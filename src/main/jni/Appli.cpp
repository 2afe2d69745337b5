// Appli.cpp - the native application: state, settings, brand ini keys, JNI helpers
#include "ajlive.h"

#include <stdarg.h>
#include <stdio.h>

#include <chrono>

JavaVM* g_vm = NULL;
Classes g_classes;
App* g_app = NULL;

// load a class through Appli's class loader, without initialising it, and keep a global reference
static jclass findClass(JNIEnv* env, jobject loader, const char* name)
{
	jclass loaderClass = env->GetObjectClass(loader);
	jmethodID loadClass = env->GetMethodID(loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	jstring jname = env->NewStringUTF(name);
	jclass local = (jclass) env->CallObjectMethod(loader, loadClass, jname);
	jclass global = (jclass) env->NewGlobalRef(local);
	env->DeleteLocalRef(local);
	env->DeleteLocalRef(jname);
	env->DeleteLocalRef(loaderClass);
	return global;
}

JNIEXPORT jint JNI_OnLoad(JavaVM* vm, void*)
{
	g_vm = vm;
	JNIEnv* env = NULL;
	if (vm->GetEnv((void**) &env, JNI_VERSION_1_6) != JNI_OK)
		return -1;

	// FindClass sees Appli's class loader only while the library loads; the other classes are
	// loaded through it, since initialising some of them needs the natives
	jclass appli = env->FindClass("com/solvarex/ajlive/Appli");
	jclass classClass = env->FindClass("java/lang/Class");
	jobject loader = env->CallObjectMethod(appli, env->GetMethodID(classClass, "getClassLoader", "()Ljava/lang/ClassLoader;"));
	g_classes.appli = findClass(env, loader, "com.solvarex.ajlive.Appli");
	g_classes.settings = findClass(env, loader, "com.solvarex.ajlive.Appli$Settings");
	g_classes.settingsFile = findClass(env, loader, "com.solvarex.ajlive.SettingsFile");
	g_classes.security = findClass(env, loader, "com.solvarex.ajlive.Security");
	g_classes.netMgr = findClass(env, loader, "com.solvarex.ajlive.NetMgr");
	g_classes.volumeManager = findClass(env, loader, "com.solvarex.ajlive.VolumeManager");
	g_classes.idle = findClass(env, loader, "com.solvarex.ajlive.Idle");
	g_classes.ad = findClass(env, loader, "com.solvarex.ajlive.Ad");
	g_classes.catalogViewBase = findClass(env, loader, "com.solvarex.ajlive.CatalogViewBase");
	g_classes.httpFile = findClass(env, loader, "com.solvarex.ajlive.HttpFile");
	g_classes.playerView = findClass(env, loader, "com.solvarex.ajlive.PlayerView");
	g_classes.display = findClass(env, loader, "com.solvarex.ajlive.Display");
	g_classes.audioOutput = findClass(env, loader, "com.solvarex.ajlive.AudioOutput");
	g_classes.string = findClass(env, loader, "java.lang.String");
	return JNI_VERSION_1_6;
}

JNIEnv* getEnv()
{
	JNIEnv* env = NULL;
	if (g_vm->GetEnv((void**) &env, JNI_VERSION_1_6) == JNI_EDETACHED)
		g_vm->AttachCurrentThreadAsDaemon((void**) &env, NULL);
	return env;
}

ThreadAttachment::~ThreadAttachment()
{
	g_vm->DetachCurrentThread();
}

bool checkException(JNIEnv* env)
{
	if (!env->ExceptionCheck())
		return false;
	env->ExceptionDescribe();
	env->ExceptionClear();
	return true;
}

std::string toString(JNIEnv* env, jstring s)
{
	if (s == NULL)
		return std::string();
	const char* chars = env->GetStringUTFChars(s, NULL);
	std::string result(chars);
	env->ReleaseStringUTFChars(s, chars);
	return result;
}

jstring toJString(JNIEnv* env, const std::string& s)
{
	return env->NewStringUTF(s.c_str());
}

void callVoid(JNIEnv* env, jobject obj, const char* name, const char* sig, ...)
{
	jclass clazz = env->GetObjectClass(obj);
	jmethodID method = env->GetMethodID(clazz, name, sig);
	env->DeleteLocalRef(clazz);
	va_list args;
	va_start(args, sig);
	env->CallVoidMethodV(obj, method, args);
	va_end(args);
}

int64_t nowMs()
{
	return std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::steady_clock::now().time_since_epoch()).count();
}

void setThreadNiceValue(JNIEnv* env, int nice)
{
	jmethodID method = env->GetStaticMethodID(g_classes.appli, "setThreadNiceValue", "(I)V");
	env->CallStaticVoidMethod(g_classes.appli, method, nice);
	checkException(env);
}

jobject newAd(JNIEnv* env, int provider, int style, const std::string& domain, const std::string& zone)
{
	jmethodID ctor = env->GetMethodID(g_classes.ad, "<init>", "(IILjava/lang/String;Ljava/lang/String;)V");
	jstring jdomain = toJString(env, domain);
	jstring jzone = toJString(env, zone);
	jobject ad = env->NewObject(g_classes.ad, ctor, provider, style, jdomain, jzone);
	env->DeleteLocalRef(jdomain);
	env->DeleteLocalRef(jzone);
	return ad;
}

jobject getBrandAd(JNIEnv* env, App* app, int style)
{
	// zones by Ad.Style: BANNER, BANNER2, SPLASH
	static const char* zoneKeys[] = { NULL, "AdBannerZone", "AdBanner2Zone", "AdSplashZone", NULL };
	std::string domain, zone;
	if (style <= 0 || style > 3 || !app->brand.get("AdDomain", domain) || !app->brand.get(zoneKeys[style], zone))
		return NULL;
	return newAd(env, app->brand.getInt("AdVendor", 0), style, domain, zone);
}

// create a Java object through a (possibly private) constructor and keep a global reference
static jobject create(JNIEnv* env, jclass clazz, const char* sig, ...)
{
	jmethodID ctor = env->GetMethodID(clazz, "<init>", sig);
	va_list args;
	va_start(args, sig);
	jobject local = env->NewObjectV(clazz, ctor, args);
	va_end(args);
	jobject global = env->NewGlobalRef(local);
	env->DeleteLocalRef(local);
	return global;
}

// ---------------------------------------------------------------------------------------------
// App

App::App(JNIEnv* env, jobject appli, const std::string& privatePath, const std::string& libPath,
	int screenWidth, int screenHeight, int thumbnailWidth, int thumbnailHeight)
	: privatePath(privatePath), libPath(libPath), screenWidth(screenWidth), screenHeight(screenHeight),
	  thumbnailWidth(thumbnailWidth), thumbnailHeight(thumbnailHeight), nextListener(1)
{
	g_app = this;
	this->appli = env->NewGlobalRef(appli);

	// the brand ini that Appli copied, and the settings saved by the user
	brand.load(privatePath + "/" AJLIVE_BRAND ".ini");
	user.load(privatePath + "/settings.ini");

	security = create(env, g_classes.security, "(Lcom/solvarex/ajlive/Appli;)V", appli);
	netMgr = create(env, g_classes.netMgr, "(Lcom/solvarex/ajlive/Appli;J)V", appli, (jlong) this);
	volumeManager = create(env, g_classes.volumeManager, "(Lcom/solvarex/ajlive/Appli;J)V", appli, (jlong) this);

	// enumerate the volumes mounted now, then follow the media broadcasts
	callVoid(env, volumeManager, "startVolumeManager", "()V");
	jmethodID firstVolume = env->GetMethodID(g_classes.volumeManager, "firstVolume", "()I");
	jmethodID nextVolume = env->GetMethodID(g_classes.volumeManager, "getNextVolume", "()I");
	jmethodID volumeName = env->GetMethodID(g_classes.volumeManager, "getCurrentVolumeName", "()Ljava/lang/String;");
	for (int state = env->CallIntMethod(volumeManager, firstVolume); state != 0;
		state = env->CallIntMethod(volumeManager, nextVolume))
	{
		jstring name = (jstring) env->CallObjectMethod(volumeManager, volumeName);
		addVolume(toString(env, name), state == 1);
		env->DeleteLocalRef(name);
	}

	idle = create(env, g_classes.idle, "(Lcom/solvarex/ajlive/Appli;J)V", appli, (jlong) this);
}

App::~App()
{
	JNIEnv* env = getEnv();
	callVoid(env, idle, "close", "()V");
	callVoid(env, volumeManager, "stopVolumeManager", "()V");
	env->DeleteGlobalRef(idle);
	env->DeleteGlobalRef(volumeManager);
	env->DeleteGlobalRef(netMgr);
	env->DeleteGlobalRef(security);
	env->DeleteGlobalRef(appli);
	if (g_app == this)
		g_app = NULL;
}

std::string App::setting(const std::string& key, const std::string& def)
{
	std::lock_guard<std::mutex> guard(lock);
	std::string value;
	if (brand.get(key, value) || user.get(key, value))
		return value;
	return def;
}

int App::setting(const std::string& key, int def)
{
	std::string value = setting(key, std::string());
	return value.empty() ? def : atoi(value.c_str());
}

bool App::setting(const std::string& key, bool def)
{
	std::string value = setting(key, std::string());
	return value.empty() ? def : IniFile::parseBool(value);
}

void App::saveSetting(const std::string& key, const std::string& value)
{
	std::lock_guard<std::mutex> guard(lock);
	user.set(key, value);
}

void App::writeSettings()
{
	std::lock_guard<std::mutex> guard(lock);
	user.save(privatePath + "/settings.ini");
}

bool App::isConnected(JNIEnv* env)
{
	jmethodID method = env->GetMethodID(g_classes.netMgr, "isConnected", "()Z");
	bool connected = env->CallBooleanMethod(netMgr, method);
	return !checkException(env) && connected;
}

int App::networkType(JNIEnv* env)
{
	jmethodID method = env->GetMethodID(g_classes.netMgr, "getNetworkTypeAsInt", "()I");
	int type = env->CallIntMethod(netMgr, method);
	return checkException(env) ? 0 : type;
}

std::string App::serverUrl()
{
	std::string url = brand.get("Server", "");
	if (!url.empty() && url[url.size() - 1] != '/')
		url += '/';
	return url;
}

// ---------------------------------------------------------------------------------------------
// natives

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_solvarex_ajlive_Appli_nativeCreate(JNIEnv* env, jobject self,
	jstring privatePath, jstring libPath, jint screenWidth, jint screenHeight, jint thumbnailWidth, jint thumbnailHeight)
{
	App* app = new App(env, self, toString(env, privatePath), toString(env, libPath),
		screenWidth, screenHeight, thumbnailWidth, thumbnailHeight);
	return (jlong) app;
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_Appli_nativeDestroy(JNIEnv*, jobject, jlong app)
{
	delete (App*) app;
}

JNIEXPORT jobject JNICALL Java_com_solvarex_ajlive_Appli_nativeGetSecurity(JNIEnv* env, jobject, jlong app)
{
	return env->NewLocalRef(((App*) app)->security);
}

JNIEXPORT jobject JNICALL Java_com_solvarex_ajlive_Appli_nativeGetNetMgr(JNIEnv* env, jobject, jlong app)
{
	return env->NewLocalRef(((App*) app)->netMgr);
}

JNIEXPORT jobject JNICALL Java_com_solvarex_ajlive_Appli_nativeGetVolumeManager(JNIEnv* env, jobject, jlong app)
{
	return env->NewLocalRef(((App*) app)->volumeManager);
}

JNIEXPORT jstring JNICALL Java_com_solvarex_ajlive_Appli_nativeGetBrand(JNIEnv* env, jclass)
{
	return env->NewStringUTF(AJLIVE_BRAND);
}

JNIEXPORT jstring JNICALL Java_com_solvarex_ajlive_Appli_nativeGetVersionString(JNIEnv* env, jclass)
{
	return env->NewStringUTF(AJLIVE_VERSION_STRING);
}

JNIEXPORT jstring JNICALL Java_com_solvarex_ajlive_Appli_nativeGetWebUiUrl(JNIEnv* env, jobject, jlong app)
{
	std::string url;
	if (!((App*) app)->brand.get("WebUiUrl", url) || url.empty())
		return NULL;
	return toJString(env, url);
}

JNIEXPORT jobject JNICALL Java_com_solvarex_ajlive_Appli_nativeGetIniFile(JNIEnv* env, jobject, jlong app)
{
	// the settings file gets its own copy of the brand ini, closed by SettingsFile.close
	IniFile* file = new IniFile(((App*) app)->brand);
	jmethodID ctor = env->GetMethodID(g_classes.settingsFile, "<init>", "(J)V");
	return env->NewObject(g_classes.settingsFile, ctor, (jlong) file);
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_Appli_nativeIsMediaCardMandatory(JNIEnv*, jclass)
{
	return g_app != NULL && g_app->brand.getBool("MediaCardMandatory", false);
}

JNIEXPORT jobject JNICALL Java_com_solvarex_ajlive_Appli_nativeGetSplashAd(JNIEnv* env, jobject, jlong app)
{
	return getBrandAd(env, (App*) app, 3 /* SPLASH */);
}

JNIEXPORT jint JNICALL Java_com_solvarex_ajlive_Appli_nativeGetVendor(JNIEnv*, jobject, jlong app)
{
	return ((App*) app)->brand.getInt("AdVendor", 0);
}

// settings keys, as SettingsFile names them
static const char* KEY_AUDIO_VOLUME = "AudioVolume";
static const char* KEY_STREAMING_QUALITY = "StreamingQuality";
static const char* KEY_SUBTEXT_MODE = "SubtextMode";
static const char* KEY_PLAY_IN_BGD = "PlayInBgd";
static const char* KEY_PLAY_WHEN_SCREEN_OFF = "PlayWhenScreenOff";
static const char* KEY_PREVENT_SCREEN_OFF = "PreventScreenOff";
static const char* KEY_PLAY_LOOP = "PlayLoop";
static const char* KEY_ENABLE_DEBLOCKER = "EnableDeblocker";
static const char* KEY_RESIZER = "Resizer";
static const char* KEY_RENDER_THREAD = "RenderThread";

static void getInt(JNIEnv* env, App* app, jobject settings, const char* field, const char* key)
{
	jfieldID id = env->GetFieldID(g_classes.settings, field, "I");
	env->SetIntField(settings, id, app->setting(key, (int) env->GetIntField(settings, id)));
}

static void getBool(JNIEnv* env, App* app, jobject settings, const char* field, const char* key)
{
	jfieldID id = env->GetFieldID(g_classes.settings, field, "Z");
	env->SetBooleanField(settings, id, app->setting(key, (bool) env->GetBooleanField(settings, id)));
}

static void setInt(JNIEnv* env, App* app, jobject settings, const char* field, const char* key)
{
	jfieldID id = env->GetFieldID(g_classes.settings, field, "I");
	app->saveSetting(key, std::to_string(env->GetIntField(settings, id)));
}

static void setBool(JNIEnv* env, App* app, jobject settings, const char* field, const char* key)
{
	jfieldID id = env->GetFieldID(g_classes.settings, field, "Z");
	app->saveSetting(key, env->GetBooleanField(settings, id) ? "1" : "0");
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_Appli_nativeGetSettings(JNIEnv* env, jobject, jlong app, jobject settings)
{
	App* a = (App*) app;
	getInt(env, a, settings, "audioVolume", KEY_AUDIO_VOLUME);
	getInt(env, a, settings, "subtextMode", KEY_SUBTEXT_MODE);
	getBool(env, a, settings, "playInBgd", KEY_PLAY_IN_BGD);
	getBool(env, a, settings, "playWhenScreenOff", KEY_PLAY_WHEN_SCREEN_OFF);
	getBool(env, a, settings, "preventScreenOff", KEY_PREVENT_SCREEN_OFF);
	getBool(env, a, settings, "playbackLoop", KEY_PLAY_LOOP);
	getBool(env, a, settings, "deblocking", KEY_ENABLE_DEBLOCKER);
	getInt(env, a, settings, "resizeFilter", KEY_RESIZER);
	getBool(env, a, settings, "renderThread", KEY_RENDER_THREAD);

	jfieldID quality = env->GetFieldID(g_classes.settings, "videoQuality", "Ljava/lang/String;");
	jstring def = (jstring) env->GetObjectField(settings, quality);
	std::string value = a->setting(KEY_STREAMING_QUALITY, std::string());
	if (!value.empty())
		env->SetObjectField(settings, quality, toJString(env, value));
	env->DeleteLocalRef(def);

	// the qualities the brand's server offers, comma separated
	std::vector<std::string> qualities;
	std::string list = a->brand.get("VideoQualities", "");
	for (size_t start = 0; start < list.size(); )
	{
		size_t end = list.find(',', start);
		if (end == std::string::npos)
			end = list.size();
		if (end > start)
			qualities.push_back(list.substr(start, end - start));
		start = end + 1;
	}
	jobjectArray array = env->NewObjectArray(qualities.size(), g_classes.string, NULL);
	for (size_t i = 0; i < qualities.size(); ++i)
	{
		jstring q = toJString(env, qualities[i]);
		env->SetObjectArrayElement(array, i, q);
		env->DeleteLocalRef(q);
	}
	env->SetObjectField(settings, env->GetFieldID(g_classes.settings, "videoQualities", "[Ljava/lang/String;"), array);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_Appli_nativeSetSettings(JNIEnv* env, jobject, jlong app, jobject settings)
{
	App* a = (App*) app;
	setInt(env, a, settings, "audioVolume", KEY_AUDIO_VOLUME);
	setInt(env, a, settings, "subtextMode", KEY_SUBTEXT_MODE);
	setBool(env, a, settings, "playInBgd", KEY_PLAY_IN_BGD);
	setBool(env, a, settings, "playWhenScreenOff", KEY_PLAY_WHEN_SCREEN_OFF);
	setBool(env, a, settings, "preventScreenOff", KEY_PREVENT_SCREEN_OFF);
	setBool(env, a, settings, "playbackLoop", KEY_PLAY_LOOP);
	setBool(env, a, settings, "deblocking", KEY_ENABLE_DEBLOCKER);
	setInt(env, a, settings, "resizeFilter", KEY_RESIZER);
	setBool(env, a, settings, "renderThread", KEY_RENDER_THREAD);

	jstring quality = (jstring) env->GetObjectField(settings,
		env->GetFieldID(g_classes.settings, "videoQuality", "Ljava/lang/String;"));
	if (quality != NULL)
		a->saveSetting(KEY_STREAMING_QUALITY, toString(env, quality));
	a->writeSettings();
}

JNIEXPORT jstring JNICALL Java_com_solvarex_ajlive_Appli_nativeMakeUrl(JNIEnv* env, jobject, jlong app, jstring videoId)
{
	// the server address and the page, with the query begun
	std::string url = ((App*) app)->serverUrl() + toString(env, videoId);
	char last = url[url.size() - 1];
	if (url.find('?') == std::string::npos)
		url += '?';
	else if (last != '?' && last != '&')
		url += '&';
	url += "brand=" AJLIVE_BRAND "&version=" AJLIVE_VERSION_STRING;
	return toJString(env, url);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_Appli_nativeWriteToLog(JNIEnv* env, jclass, jstring text)
{
	fputs(toString(env, text).c_str(), stderr);
	fflush(stderr);
}

}
