// ajlive.h - shared declarations of the native core (libajlive)
#ifndef AJLIVE_H
#define AJLIVE_H

#include <jni.h>
#include <stdint.h>

#include <atomic>
#include <condition_variable>
#include <deque>
#include <functional>
#include <map>
#include <mutex>
#include <string>
#include <vector>

#define AJLIVE_BRAND "ajlive"
#define AJLIVE_VERSION_STRING "1.00"
#define AJLIVE_VERSION 100			// major * 100 + minor

// ---------------------------------------------------------------------------------------------
// JNI helpers

extern JavaVM* g_vm;

// Java classes, found when the library loads: worker threads only see the system class loader
struct Classes
{
	jclass appli;
	jclass settings;
	jclass settingsFile;
	jclass security;
	jclass netMgr;
	jclass volumeManager;
	jclass idle;
	jclass ad;
	jclass catalogViewBase;
	jclass httpFile;
	jclass playerView;
	jclass display;
	jclass audioOutput;
	jclass string;
};
extern Classes g_classes;

// return the JNI environment of the calling thread, attaching it when needed
JNIEnv* getEnv();

// detach a native worker thread on scope exit
struct ThreadAttachment
{
	~ThreadAttachment();
};

// print and clear a pending Java exception; returns true when there was one
bool checkException(JNIEnv* env);

std::string toString(JNIEnv* env, jstring s);
jstring toJString(JNIEnv* env, const std::string& s);

// call a method by name and signature (the few places that need a result use the JNI calls)
void callVoid(JNIEnv* env, jobject obj, const char* name, const char* sig, ...);

// ---------------------------------------------------------------------------------------------
// Ini files: Key=Value lines

class IniFile
{
public:
	bool load(const std::string& path);
	bool save(const std::string& path) const;
	bool get(const std::string& key, std::string& value) const;
	std::string get(const std::string& key, const std::string& def) const;
	int getInt(const std::string& key, int def) const;
	bool getBool(const std::string& key, bool def) const;
	void set(const std::string& key, const std::string& value);

	static bool parseBool(const std::string& value);

	std::map<std::string, std::string> values;
};

// ---------------------------------------------------------------------------------------------
// Application

typedef std::function<void(JNIEnv*)> UiJob;

struct Volume
{
	std::string path;
	bool readOnly;
};

class App
{
public:
	App(JNIEnv* env, jobject appli, const std::string& privatePath, const std::string& libPath,
		int screenWidth, int screenHeight, int thumbnailWidth, int thumbnailHeight);
	~App();

	// UI hand-over: the job runs on the main looper, from Idle
	void post(UiJob job);
	int processUiJobs(JNIEnv* env);

	// settings: a brand ini key wins over the saved value, which wins over the default
	std::string setting(const std::string& key, const std::string& def);
	int setting(const std::string& key, int def);
	bool setting(const std::string& key, bool def);
	void saveSetting(const std::string& key, const std::string& value);
	void writeSettings();

	// network state from NetMgr
	bool isConnected(JNIEnv* env);
	int networkType(JNIEnv* env);

	// volumes, kept by VolumeManager
	void addVolume(const std::string& path, bool readOnly);
	void removeVolume(const std::string& path);
	bool hasMountedMedia();
	std::string downloadFolder();
	int addVolumeListener(std::function<void(const std::string&)> onRemoved);
	void removeVolumeListener(int id);

	// the server address of the brand ini, ending with '/'
	std::string serverUrl();

	jobject appli;					// global references
	jobject security;
	jobject netMgr;
	jobject volumeManager;
	jobject idle;

	std::string privatePath;
	std::string libPath;
	int screenWidth, screenHeight;
	int thumbnailWidth, thumbnailHeight;

	IniFile brand;					// <privatePath>/ajlive.ini
	IniFile user;					// <privatePath>/settings.ini

private:
	std::mutex lock;
	std::deque<UiJob> uiJobs;
	std::vector<Volume> volumes;
	std::map<int, std::function<void(const std::string&)> > volumeListeners;
	int nextListener;
};

// the one application instance, for the static natives
extern App* g_app;

// a monotonic clock, in milliseconds
int64_t nowMs();

// set the calling thread's priority through Appli.setThreadNiceValue
void setThreadNiceValue(JNIEnv* env, int nice);

// create an Ad (provider and style ordinals)
jobject newAd(JNIEnv* env, int provider, int style, const std::string& domain, const std::string& zone);

// ---------------------------------------------------------------------------------------------
// HTTP files: the Java HttpFile fetches into a ring buffer that the native side reads

class HttpFile
{
public:
	enum State { STATE_NONE = -1, STATE_RECEIVING = 0, STATE_ERROR = 1, STATE_COMPLETED = 2 };

	HttpFile(const std::string& url, bool post = false, int bufferSize = 256 * 1024);
	~HttpFile();

	void setRange(int64_t start, int64_t end = -1);
	void setBody(const std::string& body);
	void setContentType(const std::string& type);
	void start();

	// read up to size bytes: the count, 0 at the end, -1 on error or time-out
	int read(void* buffer, int size, int timeoutMs);
	// read the whole answer; false on error or time-out
	bool readAll(std::string& data, int timeoutMs);
	void setPosition(int64_t position);
	int64_t fileSize() const { return size; }
	void close();

	// called by the session thread
	void onSessionState(int state);
	void onFileSize(int64_t size);

private:
	jobject file;					// global references
	jbyteArray ringBuffer;
	std::atomic<int> state;
	std::atomic<int64_t> size;
};

// ---------------------------------------------------------------------------------------------
// Ads of the brand ini: AdVendor (provider), AdDomain, AdSplashZone, AdBannerZone, AdBanner2Zone

// the brand's ad of a style (Ad.Style ordinal), or NULL when the brand has none
jobject getBrandAd(JNIEnv* env, App* app, int style);

// ---------------------------------------------------------------------------------------------
// Catalog entries, for the player and the web pages (CatalogViewBase.cpp)

// the clip that a catalog entry stands for
struct ClipSource
{
	std::string id;
	std::string title;
	std::string path;				// the local file when downloaded, else empty
	std::string url;				// the media address on the server
	bool locked;
};

// find the clip of a catalog item handle; false when the catalog or the item is gone
bool getCatalogClip(jlong catalog, jlong item, ClipSource& clip);
// the item handle of an entry id, 0 when absent
jlong findCatalogItem(jlong catalog, const std::string& id);
// the CatalogViewBase object of a catalog (a global reference owned by the catalog), or NULL
jobject getCatalogView(jlong catalog);

// ---------------------------------------------------------------------------------------------
// Player (PlayerView.cpp, Display.cpp)

// the native side of a Display: the view size it was given
struct DisplaySize
{
	std::atomic<int> width;
	std::atomic<int> height;
};

#endif
