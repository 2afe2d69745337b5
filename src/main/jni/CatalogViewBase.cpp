// CatalogViewBase.cpp - the native catalog: listing, rows, menus, sync, downloads, licence requests
#include "ajlive.h"

#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <time.h>
#include <unistd.h>

#include <algorithm>
#include <thread>

// CatalogViewBase.Status ordinals
enum { STATUS_IDLE, STATUS_ERROR, STATUS_READING_LOCAL, STATUS_SYNCING, STATUS_DOWNLOADING, STATUS_ACTIVATING, STATUS_OBTAINING_KEYS };

// menu bits
enum { MENU_PLAY = 1, MENU_OPEN = 2, MENU_DELETE = 4, MENU_SYNC_START = 8, MENU_SYNC_STOP = 16,
	MENU_DOWNLOAD_START = 32, MENU_DOWNLOAD_STOP = 64, MENU_BACK = 128 };

// CatalogViewBase.StringId ordinals
enum { STR_PARTIAL, STR_PROGRESS, STR_QUEUED, STR_NEW_PREFIX, STR_SIZE_REMOTE, STR_SIZE_LOCAL };

// row icons
enum { ICON_NONE, ICON_LOCAL, ICON_STREAM, ICON_DOWNLOAD, ICON_DOWNLOADING, ICON_LOCKED, ICON_FOLDER };

// subtext modes
enum { SUBTEXT_DESCR, SUBTEXT_SIZE, SUBTEXT_TIME };

enum Kind { KIND_FOLDER, KIND_CLIP, KIND_LINK };
enum Download { DL_NONE, DL_QUEUED, DL_RUNNING };

static const int READ_SLICE = 200;			// ms a read waits before the stop flag is checked again
static const int READ_TIMEOUT = 15000;		// ms without data before a transfer fails
static const int ERROR_UNAVAILABLE_DRM_SERVER = 19;

// one line of the listing
struct Entry
{
	Kind kind;
	std::string id, parent, title, description, media, thumb;
	int64_t size;
	int duration;
	bool locked, streamable, downloadable;
	bool isNew;
	std::string thumbData;			// the thumbnail's PNG bytes
	int download;					// Download
	int progress;					// percent, while downloading
};

// the header lines and entries of a listing
struct Listing
{
	std::vector<Entry*> entries;
	int version;
	std::string upgradeUrl;
	bool mandatory;
	bool activate;
	std::string prompt;
};

struct Catalog
{
	jlong handle;
	App* app;
	jobject view;					// global reference
	std::recursive_mutex lock;
	std::vector<Entry*> entries;	// the listing, in its order
	std::vector<Entry*> retired;	// entries gone from the listing, kept for the handles given out
	std::string folder;				// the folder shown, "" at the root
	std::vector<Entry*> rows;		// the entries shown, in row order
	int listener;

	std::thread syncThread;
	std::atomic<bool> syncRunning, syncStop;

	std::thread downloadThread;
	std::deque<Entry*> queue;
	std::atomic<bool> downloadRunning;
	int downloadRun;				// the number of the last run started (UI thread)
	std::atomic<bool> cancel;		// stops the transfer running
	std::string downloadFolder;		// where the running downloads go

	std::thread licenceThread;
	std::atomic<bool> licenceRunning;
};

// the live catalogs by handle: posted jobs and the player find them here; the UI thread alone
// changes the map, so only the other threads lock it to read
static std::mutex g_catalogsLock;
static std::map<jlong, Catalog*> g_catalogs;
static jlong g_nextHandle = 1;

static Catalog* findCatalog(jlong handle)
{
	std::map<jlong, Catalog*>::iterator i = g_catalogs.find(handle);
	return i == g_catalogs.end() ? NULL : i->second;
}

// run a job on the UI thread, if the catalog still lives then
static void post(Catalog* c, std::function<void(JNIEnv*, Catalog*)> job)
{
	jlong handle = c->handle;
	c->app->post([handle, job](JNIEnv* env)
	{
		Catalog* catalog = findCatalog(handle);
		if (catalog != NULL)
			job(env, catalog);
	});
}

// ---------------------------------------------------------------------------------------------
// files

static bool readFile(const std::string& path, std::string& data)
{
	FILE* file = fopen(path.c_str(), "rb");
	if (file == NULL)
		return false;
	char buffer[16384];
	size_t n;
	while ((n = fread(buffer, 1, sizeof(buffer), file)) > 0)
		data.append(buffer, n);
	fclose(file);
	return true;
}

static bool writeFile(const std::string& path, const std::string& data)
{
	FILE* file = fopen(path.c_str(), "wb");
	if (file == NULL)
		return false;
	fwrite(data.data(), 1, data.size(), file);
	return fclose(file) == 0;
}

// the size of a file, -1 when absent
static int64_t fileSize(const std::string& path)
{
	struct stat st;
	return stat(path.c_str(), &st) == 0 ? (int64_t) st.st_size : -1;
}

static std::string listingPath(App* app)
{
	return app->privatePath + "/catalog.txt";
}

static std::string newIdsPath(App* app)
{
	return app->privatePath + "/catalog-new.txt";
}

static std::string thumbPath(App* app, const Entry* e)
{
	return app->privatePath + "/thumbs/" + e->id + ".png";
}

// a listing address: relative ones are relative to the server
static std::string absoluteUrl(App* app, const std::string& path)
{
	return path.find("://") != std::string::npos ? path : app->serverUrl() + path;
}

// the downloaded file of a clip, in a download folder: its id with the media's extension
static std::string localPath(const std::string& folder, const Entry* e)
{
	size_t slash = e->media.rfind('/');
	size_t dot = e->media.rfind('.');
	std::string ext = dot != std::string::npos && (slash == std::string::npos || dot > slash) ? e->media.substr(dot) : "";
	return folder + "/" + e->id + ext;
}

static bool isLocal(Catalog* c, const Entry* e)
{
	return e->kind == KIND_CLIP && fileSize(localPath(c->app->downloadFolder(), e)) >= 0;
}

static int64_t partialSize(Catalog* c, const Entry* e)
{
	return e->kind == KIND_CLIP ? fileSize(localPath(c->app->downloadFolder(), e) + ".part") : -1;
}

// ---------------------------------------------------------------------------------------------
// the listing: lines of tab-separated fields, see the README

static std::vector<std::string> split(const std::string& line, char separator)
{
	std::vector<std::string> fields;
	size_t start = 0;
	for (;;)
	{
		size_t end = line.find(separator, start);
		fields.push_back(line.substr(start, end == std::string::npos ? std::string::npos : end - start));
		if (end == std::string::npos)
			return fields;
		start = end + 1;
	}
}

static void parseListing(const std::string& text, Listing& listing)
{
	listing.version = 0;
	listing.mandatory = false;
	listing.activate = false;
	std::vector<std::string> lines = split(text, '\n');
	for (size_t i = 0; i < lines.size(); ++i)
	{
		std::string line = lines[i];
		if (!line.empty() && line[line.size() - 1] == '\r')
			line.erase(line.size() - 1);
		if (line.empty() || line[0] == ';')
			continue;
		std::vector<std::string> f = split(line, '\t');
		f.resize(10);
		if (f[0] == "version")
		{
			// version <number> <upgrade address> <1 when mandatory>
			listing.version = atoi(f[1].c_str());
			listing.upgradeUrl = f[2];
			listing.mandatory = f[3] == "1";
		}
		else if (f[0] == "activate")
		{
			// activate <prompt>
			listing.activate = true;
			listing.prompt = f[1];
		}
		else if (f[0] == "folder" || f[0] == "clip" || f[0] == "link")
		{
			Entry* e = new Entry();
			e->kind = f[0] == "folder" ? KIND_FOLDER : f[0] == "clip" ? KIND_CLIP : KIND_LINK;
			e->id = f[1];
			e->parent = f[2];
			e->title = f[3];
			e->description = f[4];
			e->size = atoll(f[5].c_str());
			e->duration = atoi(f[6].c_str());
			e->media = f[7];
			e->thumb = f[8];
			e->locked = f[9].find('L') != std::string::npos;
			e->streamable = f[9].find('S') != std::string::npos;
			e->downloadable = f[9].find('D') != std::string::npos;
			e->isNew = false;
			e->download = DL_NONE;
			e->progress = 0;
			listing.entries.push_back(e);
		}
	}
}

// ---------------------------------------------------------------------------------------------
// Java calls

static void setStatus(JNIEnv* env, Catalog* c, int status)
{
	callVoid(env, c->view, "setStatus", "(I)V", status);
	checkException(env);
}

static void setWorkInProgress(JNIEnv* env, Catalog* c, bool busy)
{
	callVoid(env, c->view, "setWorkInProgress", "(Z)V", (jboolean) busy);
	checkException(env);
}

// the status that the work still running shows
static void setRestingStatus(JNIEnv* env, Catalog* c)
{
	setStatus(env, c, c->syncRunning ? STATUS_SYNCING : c->downloadRunning ? STATUS_DOWNLOADING : STATUS_IDLE);
}

static void setFolderName(JNIEnv* env, Catalog* c, const std::string& name)
{
	jstring jname = toJString(env, name);
	callVoid(env, c->view, "setFolderName", "(Ljava/lang/String;)V", jname);
	env->DeleteLocalRef(jname);
}

// a format of CatalogViewBase.getString, its "%s" replaced by the argument
static std::string formatString(JNIEnv* env, Catalog* c, int id, const std::string& arg)
{
	jclass clazz = env->GetObjectClass(c->view);
	jstring s = (jstring) env->CallObjectMethod(c->view, env->GetMethodID(clazz, "getString", "(I)Ljava/lang/String;"), id);
	std::string format = toString(env, s);
	env->DeleteLocalRef(s);
	env->DeleteLocalRef(clazz);
	size_t at = format.find("%s");
	if (at != std::string::npos)
		format.replace(at, 2, arg);
	return format;
}

static void notifyError(JNIEnv* env, Catalog* c, int code)
{
	App* app = c->app;
	jstring text = (jstring) env->CallObjectMethod(app->appli,
		env->GetMethodID(g_classes.appli, "getErrorString", "(I)Ljava/lang/String;"), code);
	callVoid(env, app->appli, "notifyError", "(Ljava/lang/CharSequence;)V", text);
	env->DeleteLocalRef(text);
	checkException(env);
}

// ---------------------------------------------------------------------------------------------
// rows

static std::string formatSize(int64_t size)
{
	char text[32];
	if (size < 1024)
		snprintf(text, sizeof(text), "%d B", (int) size);
	else if (size < 1024 * 1024)
		snprintf(text, sizeof(text), "%d KB", (int) ((size + 512) / 1024));
	else
		snprintf(text, sizeof(text), "%.1f MB", size / (1024.0 * 1024.0));
	return text;
}

static std::string formatPercent(int64_t part, int64_t total)
{
	return std::to_string(total > 0 ? (int) (part * 100 / total) : 0) + "%";
}

// the icon status of an entry
static int iconOf(Catalog* c, const Entry* e)
{
	if (e->kind == KIND_FOLDER)
		return ICON_FOLDER;
	if (e->kind == KIND_LINK)
		return ICON_NONE;
	if (e->download != DL_NONE)
		return ICON_DOWNLOADING;
	if (isLocal(c, e))
		return ICON_LOCAL;
	if (e->locked)
		return ICON_LOCKED;
	return e->downloadable ? ICON_DOWNLOAD : ICON_STREAM;
}

// the subtext of an entry: download state, else what the settings' subtext mode asks
static std::string subtextOf(JNIEnv* env, Catalog* c, const Entry* e, int mode)
{
	std::string text;
	int64_t partial;
	if (e->download == DL_QUEUED)
		text = formatString(env, c, STR_QUEUED, "");
	else if (e->download == DL_RUNNING)
		text = formatString(env, c, STR_PROGRESS, std::to_string(e->progress) + "%");
	else if ((partial = partialSize(c, e)) >= 0)
		text = formatString(env, c, STR_PARTIAL, formatPercent(partial, e->size));
	else if (e->kind == KIND_CLIP && mode == SUBTEXT_SIZE)
		text = formatString(env, c, isLocal(c, e) ? STR_SIZE_LOCAL : STR_SIZE_REMOTE, formatSize(e->size));
	else if (e->kind == KIND_CLIP && mode == SUBTEXT_TIME)
	{
		char time[32];
		snprintf(time, sizeof(time), "%d:%02d", e->duration / 60, e->duration % 60);
		text = time;
	}
	else
		text = e->description;
	return e->isNew ? formatString(env, c, STR_NEW_PREFIX, "") + text : text;
}

// insert or update the row of an entry
static void fillRow(JNIEnv* env, Catalog* c, const Entry* e, int index, bool insert, int mode)
{
	jobject bitmap = NULL;
	if (!e->thumbData.empty())
	{
		jbyteArray bytes = env->NewByteArray(e->thumbData.size());
		env->SetByteArrayRegion(bytes, 0, e->thumbData.size(), (const jbyte*) e->thumbData.data());
		bitmap = env->CallStaticObjectMethod(g_classes.catalogViewBase,
			env->GetStaticMethodID(g_classes.catalogViewBase, "decodeBitmap", "([B)Landroid/graphics/Bitmap;"), bytes);
		env->DeleteLocalRef(bytes);
		checkException(env);
	}
	jstring title = toJString(env, e->title);
	jstring subtext = toJString(env, subtextOf(env, c, e, mode));
	callVoid(env, c->view, insert ? "insert" : "update", "(Ljava/lang/String;Ljava/lang/String;Landroid/graphics/Bitmap;III)V",
		title, subtext, bitmap, iconOf(c, e), index, e->download == DL_RUNNING ? e->progress : -1);
	checkException(env);
	env->DeleteLocalRef(title);
	env->DeleteLocalRef(subtext);
	env->DeleteLocalRef(bitmap);
}

static Entry* findEntry(Catalog* c, const std::string& id)
{
	for (size_t i = 0; i < c->entries.size(); ++i)
	{
		if (c->entries[i]->id == id)
			return c->entries[i];
	}
	return NULL;
}

// show the entries of the current folder (UI thread)
static void showRows(JNIEnv* env, Catalog* c)
{
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	int mode = c->app->setting("SubtextMode", 0);
	c->rows.clear();
	for (size_t i = 0; i < c->entries.size(); ++i)
	{
		if (c->entries[i]->parent == c->folder)
			c->rows.push_back(c->entries[i]);
	}
	callVoid(env, c->view, "reset", "()V");
	for (size_t i = 0; i < c->rows.size(); ++i)
		fillRow(env, c, c->rows[i], i, true, mode);
}

// update the row of an entry when it is shown, from its state now or a copy (UI thread)
static void updateRow(JNIEnv* env, Catalog* c, const Entry* e, const Entry* state = NULL)
{
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	for (size_t i = 0; i < c->rows.size(); ++i)
	{
		if (c->rows[i] == e)
			fillRow(env, c, state != NULL ? state : e, i, false, c->app->setting("SubtextMode", 0));
	}
}

// show a worker's change of an entry: each progress step in turn
static void postRow(Catalog* c, Entry* e)
{
	Entry state;
	{
		std::lock_guard<std::recursive_mutex> guard(c->lock);
		state = *e;
	}
	post(c, [e, state](JNIEnv* env, Catalog* c) { updateRow(env, c, e, &state); });
}

static Entry* rowAt(Catalog* c, int index)
{
	return index >= 0 && index < (int) c->rows.size() ? c->rows[index] : NULL;
}

static void openFolder(JNIEnv* env, Catalog* c, Entry* folder)
{
	c->folder = folder->id;
	showRows(env, c);
	setFolderName(env, c, folder->title);
}

// back to the parent folder, the folder left selected
static void goUp(JNIEnv* env, Catalog* c)
{
	Entry* left = findEntry(c, c->folder);
	Entry* parent = left != NULL ? findEntry(c, left->parent) : NULL;
	c->folder = parent != NULL ? parent->id : "";
	showRows(env, c);
	setFolderName(env, c, parent != NULL ? parent->title : "");
	for (size_t i = 0; i < c->rows.size(); ++i)
	{
		if (c->rows[i] == left)
			callVoid(env, c->view, "setSelection", "(I)V", (jint) i);
	}
}

// ---------------------------------------------------------------------------------------------
// HTTP transfers on worker threads

// read some of an answer: the count, 0 at its end, -1 on error, time-out or stop
static int readSome(HttpFile& file, char* buffer, int size, const std::atomic<bool>& stop)
{
	int64_t idle = 0;
	while (!stop)
	{
		int64_t start = nowMs();
		int n = file.read(buffer, size, READ_SLICE);
		if (n >= 0)
			return n;
		// a read that gave up before its slice ended met an error
		int64_t spent = nowMs() - start;
		idle += spent;
		if (spent < READ_SLICE || idle >= READ_TIMEOUT)
			return -1;
	}
	return -1;
}

// fetch a whole answer (a POST when a body is given); false on error, time-out or stop
static bool fetch(const std::string& url, std::string& data, const std::atomic<bool>& stop, const std::string& body = "")
{
	HttpFile file(url, !body.empty());
	if (!body.empty())
	{
		file.setBody(body);
		file.setContentType("application/x-www-form-urlencoded");
	}
	file.start();
	char buffer[16384];
	int n;
	while ((n = readSome(file, buffer, sizeof(buffer), stop)) > 0)
		data.append(buffer, n);
	file.close();
	return n == 0;
}

static std::string urlEncode(const std::string& s)
{
	std::string out;
	for (size_t i = 0; i < s.size(); ++i)
	{
		unsigned char ch = s[i];
		char hex[4];
		snprintf(hex, sizeof(hex), "%%%02X", ch);
		out += isalnum(ch) || ch == '-' || ch == '_' || ch == '.' ? std::string(1, ch) : std::string(hex);
	}
	return out;
}

// the device fields of a licence request, from Security (UI thread)
static std::string deviceFields(JNIEnv* env, App* app)
{
	static const char* fields[][2] = { { "imei", "getImei" }, { "model", "getModelName" }, { "language", "getLanguage" } };
	std::string body;
	for (int i = 0; i < 3; ++i)
	{
		jstring value = (jstring) env->CallObjectMethod(app->security,
			env->GetMethodID(g_classes.security, fields[i][1], "()Ljava/lang/String;"));
		checkException(env);
		body += std::string("&") + fields[i][0] + "=" + urlEncode(toString(env, value));
		env->DeleteLocalRef(value);
	}
	return body;
}

// ---------------------------------------------------------------------------------------------
// licence requests: keys of a locked clip, activation code; the server's refusal is shown

static void licenceWorker(Catalog* c, std::string url, std::string body)
{
	JNIEnv* env = getEnv();
	ThreadAttachment attachment;
	setThreadNiceValue(env, 10);
	std::atomic<bool> stop(false);
	std::string answer;
	int error = ERROR_UNAVAILABLE_DRM_SERVER;
	if (fetch(url, answer, stop, body))
	{
		// status=<ok|refused> and error=<code> lines
		size_t at = answer.find("error=");
		if (at != std::string::npos)
			error = atoi(answer.c_str() + at + 6);
	}
	post(c, [error](JNIEnv* env, Catalog* c)
	{
		c->licenceRunning = false;
		setRestingStatus(env, c);
		notifyError(env, c, error);
	});
}

static void startLicenceRequest(JNIEnv* env, Catalog* c, int status, const std::string& page, const std::string& fields)
{
	if (c->licenceRunning)
		return;
	if (c->licenceThread.joinable())
		c->licenceThread.join();
	c->licenceRunning = true;
	setStatus(env, c, status);
	c->licenceThread = std::thread(licenceWorker, c, c->app->serverUrl() + page, fields + deviceFields(env, c->app));
}

static void play(JNIEnv* env, Catalog* c, Entry* e)
{
	if (e->locked)
		startLicenceRequest(env, c, STATUS_OBTAINING_KEYS, "license/keys", "id=" + urlEncode(e->id));
	else
		callVoid(env, c->view, "playMovie", "(JJ)V", c->handle, (jlong) e);
}

// a row clicked: folder opens, web link opens its page, clip plays, else asks to download it
static void activate(JNIEnv* env, Catalog* c, Entry* e, int index)
{
	if (e->kind == KIND_FOLDER)
		openFolder(env, c, e);
	else if (e->kind == KIND_LINK)
	{
		jstring url = toJString(env, absoluteUrl(c->app, e->media));
		callVoid(env, c->view, "startWebActivity", "(Ljava/lang/String;J)V", url, c->handle);
		env->DeleteLocalRef(url);
	}
	else if (e->streamable || isLocal(c, e))
		play(env, c, e);
	else if (e->downloadable)
		callVoid(env, c->view, "queryDownload", "(I)V", index);
}

// ---------------------------------------------------------------------------------------------
// sync

// take a fetched listing in (UI thread): entries keep their objects by id, so handles stay valid
static void applyListing(JNIEnv* env, Catalog* c, Listing& listing)
{
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	std::vector<Entry*> entries;
	for (size_t i = 0; i < listing.entries.size(); ++i)
	{
		Entry* e = listing.entries[i];
		Entry* old = findEntry(c, e->id);
		if (old != NULL)
		{
			e->download = old->download;
			e->progress = old->progress;
			*old = *e;
			delete e;
			e = old;
		}
		entries.push_back(e);
	}
	for (size_t i = 0; i < c->entries.size(); ++i)
	{
		if (std::find(entries.begin(), entries.end(), c->entries[i]) == entries.end())
			c->retired.push_back(c->entries[i]);
	}
	c->entries = entries;
	Entry* folder = findEntry(c, c->folder);
	if (folder == NULL || folder->kind != KIND_FOLDER)
	{
		c->folder = "";
		setFolderName(env, c, "");
		showRows(env, c);
		return;
	}
	// the folder stays: rows of entries gone are removed, the others updated or inserted in place
	for (int i = c->rows.size() - 1; i >= 0; --i)
	{
		if (std::find(entries.begin(), entries.end(), c->rows[i]) == entries.end())
		{
			callVoid(env, c->view, "remove", "(I)V", i);
			c->rows.erase(c->rows.begin() + i);
		}
	}
	int mode = c->app->setting("SubtextMode", 0);
	size_t row = 0;
	for (size_t i = 0; i < entries.size(); ++i)
	{
		if (entries[i]->parent != c->folder)
			continue;
		bool shown = row < c->rows.size() && c->rows[row] == entries[i];
		if (!shown && std::find(c->rows.begin(), c->rows.end(), entries[i]) != c->rows.end())
		{
			// moved in the listing: show the folder anew
			showRows(env, c);
			return;
		}
		if (!shown)
			c->rows.insert(c->rows.begin() + row, entries[i]);
		fillRow(env, c, entries[i], row, !shown, mode);
		++row;
	}
}

// read the saved listing, its new marks and thumbnails; false when nothing was saved
static bool loadListing(Catalog* c, Listing& listing)
{
	std::string text, newIds;
	if (!readFile(listingPath(c->app), text))
		return false;
	parseListing(text, listing);
	readFile(newIdsPath(c->app), newIds);
	std::vector<std::string> ids = split(newIds, '\n');
	for (size_t i = 0; i < listing.entries.size(); ++i)
	{
		Entry* e = listing.entries[i];
		e->isNew = std::find(ids.begin(), ids.end(), e->id) != ids.end();
		readFile(thumbPath(c->app, e), e->thumbData);
	}
	return true;
}

static void syncWorker(Catalog* c)
{
	JNIEnv* env = getEnv();
	ThreadAttachment attachment;
	setThreadNiceValue(env, 10);
	App* app = c->app;
	std::string text;
	Listing* listing = new Listing();
	bool ok = fetch(app->serverUrl() + "catalog.txt", text, c->syncStop);
	if (ok)
	{
		parseListing(text, *listing);
		// entries absent from the last listing are new; none are on the first sync
		std::string newIds;
		{
			std::lock_guard<std::recursive_mutex> guard(c->lock);
			for (size_t i = 0; i < listing->entries.size(); ++i)
			{
				Entry* e = listing->entries[i];
				e->isNew = !c->entries.empty() && findEntry(c, e->id) == NULL;
				if (e->isNew)
					newIds += e->id + "\n";
			}
		}
		mkdir((app->privatePath + "/thumbs").c_str(), 0755);
		for (size_t i = 0; i < listing->entries.size(); ++i)
		{
			Entry* e = listing->entries[i];
			if (!e->thumb.empty() && fetch(absoluteUrl(app, e->thumb), e->thumbData, c->syncStop))
				writeFile(thumbPath(app, e), e->thumbData);
		}
		ok = !c->syncStop && writeFile(listingPath(app), text) && writeFile(newIdsPath(app), newIds);
	}
	bool stopped = c->syncStop;
	post(c, [ok, stopped, listing](JNIEnv* env, Catalog* c)
	{
		c->syncRunning = false;
		if (ok)
			applyListing(env, c, *listing);
		else
		{
			for (size_t i = 0; i < listing->entries.size(); ++i)
				delete listing->entries[i];
		}
		setWorkInProgress(env, c, false);
		if (ok || stopped)
			setRestingStatus(env, c);
		else
			setStatus(env, c, STATUS_ERROR);
		if (ok && listing->version > AJLIVE_VERSION)
		{
			jstring url = toJString(env, listing->upgradeUrl);
			callVoid(env, c->view, "queryUpgrade", "(Ljava/lang/String;IIZ)V", url, AJLIVE_VERSION, listing->version, (jboolean) listing->mandatory);
			env->DeleteLocalRef(url);
		}
		if (ok && listing->activate)
		{
			jstring prompt = listing->prompt.empty() ? NULL : toJString(env, listing->prompt);
			callVoid(env, c->view, "queryRegistration", "(Ljava/lang/String;Ljava/lang/String;)V", prompt, NULL);
			env->DeleteLocalRef(prompt);
		}
		checkException(env);
		delete listing;
	});
}

static void startSync(JNIEnv* env, Catalog* c)
{
	if (c->syncRunning)
		return;
	if (c->syncThread.joinable())
		c->syncThread.join();
	c->syncRunning = true;
	c->syncStop = false;
	setStatus(env, c, STATUS_SYNCING);
	setWorkInProgress(env, c, true);
	c->syncThread = std::thread(syncWorker, c);
}

// ---------------------------------------------------------------------------------------------
// downloads: one at a time, resumed from the partial file

// fetch a clip into its partial file, renamed when complete; false on error or stop
static bool download(Catalog* c, Entry* e, const std::string& url, const std::string& path, int64_t expected)
{
	std::string part = path + ".part";
	int64_t have = fileSize(part);
	if (have < 0)
		have = 0;
	bool ok = expected > 0 && have >= expected;
	if (!ok)
	{
		HttpFile file(url);
		file.setRange(have);
		file.start();
		// the partial file opens with the first bytes, so a refused request leaves none
		FILE* out = NULL;
		char buffer[16384];
		int n, percent = -1;
		while ((n = readSome(file, buffer, sizeof(buffer), c->cancel)) > 0)
		{
			if ((out == NULL && (out = fopen(part.c_str(), "ab")) == NULL) || fwrite(buffer, 1, n, out) != (size_t) n)
				break;
			have += n;
			int64_t total = file.fileSize() > 0 ? file.fileSize() : expected;
			int p = total > 0 ? (int) (have * 100 / total) : 0;
			if (p != percent)
			{
				percent = p;
				{
					std::lock_guard<std::recursive_mutex> guard(c->lock);
					e->progress = p;
				}
				postRow(c, e);
			}
		}
		// complete when the answer ended at the file's size
		ok = out != NULL && fclose(out) == 0 && n == 0 && (file.fileSize() <= 0 || have == file.fileSize());
		file.close();
	}
	return ok && rename(part.c_str(), path.c_str()) == 0;
}

static void downloadWorker(Catalog* c, int run)
{
	JNIEnv* env = getEnv();
	ThreadAttachment attachment;
	setThreadNiceValue(env, 10);
	int failures = 0;
	for (;;)
	{
		Entry* e;
		std::string url, path;
		int64_t expected;
		{
			std::lock_guard<std::recursive_mutex> guard(c->lock);
			if (c->queue.empty())
			{
				c->downloadRunning = false;
				break;
			}
			e = c->queue.front();
			c->queue.pop_front();
			c->cancel = false;
			e->download = DL_RUNNING;
			e->progress = 0;
			url = absoluteUrl(c->app, e->media);
			path = localPath(c->downloadFolder, e);
			expected = e->size;
		}
		postRow(c, e);
		bool ok = download(c, e, url, path, expected);
		if (!ok && !c->cancel)
			++failures;
		{
			std::lock_guard<std::recursive_mutex> guard(c->lock);
			e->download = DL_NONE;
		}
		postRow(c, e);
	}
	// the end of the run: its failures are reported once
	post(c, [run, failures](JNIEnv* env, Catalog* c)
	{
		if (run == c->downloadRun)
			setRestingStatus(env, c);
		if (failures > 0)
			callVoid(env, c->view, "notifyDownloadError", "(I)V", failures);
		checkException(env);
	});
}

static void startDownload(JNIEnv* env, Catalog* c, Entry* e)
{
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	if (e->kind != KIND_CLIP || e->download != DL_NONE || isLocal(c, e))
		return;
	e->download = DL_QUEUED;
	c->queue.push_back(e);
	updateRow(env, c, e);
	if (!c->downloadRunning)
	{
		if (c->downloadThread.joinable())
			c->downloadThread.join();
		c->downloadRunning = true;
		c->downloadFolder = c->app->downloadFolder();
		setStatus(env, c, STATUS_DOWNLOADING);
		c->downloadThread = std::thread(downloadWorker, c, ++c->downloadRun);
	}
}

// stop the running download and empty the queue; partial files stay
static void stopDownloads(JNIEnv* env, Catalog* c)
{
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	c->cancel = true;
	while (!c->queue.empty())
	{
		Entry* e = c->queue.front();
		c->queue.pop_front();
		e->download = DL_NONE;
		updateRow(env, c, e);
	}
}

// a volume went away: stop the downloads that it holds (UI thread)
static void onVolumeRemoved(jlong handle, const std::string&)
{
	Catalog* c = findCatalog(handle);
	if (c == NULL || !c->downloadRunning)
		return;
	JNIEnv* env = getEnv();
	jstring folder = toJString(env, c->downloadFolder);
	jboolean external = env->CallBooleanMethod(c->app->volumeManager,
		env->GetMethodID(g_classes.volumeManager, "isExternalStoragePath", "(Ljava/lang/String;)Z"), folder);
	env->DeleteLocalRef(folder);
	if (!checkException(env) && external)
		stopDownloads(env, c);
}

// ---------------------------------------------------------------------------------------------
// the catalog interface of ajlive.h

bool getCatalogClip(jlong catalog, jlong item, ClipSource& clip)
{
	std::lock_guard<std::mutex> registry(g_catalogsLock);
	Catalog* c = findCatalog(catalog);
	if (c == NULL)
		return false;
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	Entry* e = (Entry*) item;
	if (std::find(c->entries.begin(), c->entries.end(), e) == c->entries.end() || e->kind != KIND_CLIP)
		return false;
	clip.id = e->id;
	clip.title = e->title;
	clip.path = isLocal(c, e) ? localPath(c->app->downloadFolder(), e) : "";
	clip.url = absoluteUrl(c->app, e->media);
	clip.locked = e->locked;
	return true;
}

jlong findCatalogItem(jlong catalog, const std::string& id)
{
	std::lock_guard<std::mutex> registry(g_catalogsLock);
	Catalog* c = findCatalog(catalog);
	if (c == NULL)
		return 0;
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	return (jlong) findEntry(c, id);
}

jobject getCatalogView(jlong catalog)
{
	std::lock_guard<std::mutex> registry(g_catalogsLock);
	Catalog* c = findCatalog(catalog);
	return c != NULL ? c->view : NULL;
}

// ---------------------------------------------------------------------------------------------
// natives

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeCreate(JNIEnv* env, jobject self, jlong appli)
{
	App* app = (App*) appli;
	Catalog* c = new Catalog();
	c->app = app;
	c->view = env->NewGlobalRef(self);
	c->syncRunning = false;
	c->syncStop = false;
	c->downloadRunning = false;
	c->downloadRun = 0;
	c->cancel = false;
	c->licenceRunning = false;
	{
		std::lock_guard<std::mutex> registry(g_catalogsLock);
		c->handle = g_nextHandle++;
		g_catalogs[c->handle] = c;
	}
	jlong handle = c->handle;
	c->listener = app->addVolumeListener([handle](const std::string& path) { onVolumeRemoved(handle, path); });

	// the listing saved by the last sync
	setStatus(env, c, STATUS_READING_LOCAL);
	Listing listing;
	bool saved = loadListing(c, listing);
	c->entries = listing.entries;
	showRows(env, c);
	setStatus(env, c, STATUS_IDLE);

	for (int style = 1; style <= 2; ++style)
	{
		jobject ad = getBrandAd(env, app, style);
		callVoid(env, c->view, "setAd", "(ILcom/solvarex/ajlive/Ad;)V", style, ad);
		env->DeleteLocalRef(ad);
		checkException(env);
	}

	// nothing saved yet: sync now, which needs the network
	if (!saved)
	{
		if (app->isConnected(env))
			startSync(env, c);
		else
		{
			callVoid(env, app->appli, "notifyFatalErrorNoNetwork", "()V");
			checkException(env);
		}
	}
	return handle;
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeDestroy(JNIEnv* env, jobject, jlong handle)
{
	Catalog* c;
	{
		std::lock_guard<std::mutex> registry(g_catalogsLock);
		c = findCatalog(handle);
		g_catalogs.erase(handle);
	}
	if (c == NULL)
		return;
	c->app->removeVolumeListener(c->listener);
	c->syncStop = true;
	{
		std::lock_guard<std::recursive_mutex> guard(c->lock);
		c->cancel = true;
		c->queue.clear();
	}
	if (c->syncThread.joinable())
		c->syncThread.join();
	if (c->downloadThread.joinable())
		c->downloadThread.join();
	if (c->licenceThread.joinable())
		c->licenceThread.join();
	for (size_t i = 0; i < c->entries.size(); ++i)
		delete c->entries[i];
	for (size_t i = 0; i < c->retired.size(); ++i)
		delete c->retired[i];
	env->DeleteGlobalRef(c->view);
	delete c;
}

JNIEXPORT jint JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeGetMenuItems(JNIEnv*, jobject, jlong handle, jint selection)
{
	Catalog* c = findCatalog(handle);
	if (c == NULL)
		return 0;
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	int items = c->syncRunning ? MENU_SYNC_STOP : MENU_SYNC_START;
	if (c->downloadRunning)
		items |= MENU_DOWNLOAD_STOP;
	if (!c->folder.empty())
		items |= MENU_BACK;
	Entry* e = rowAt(c, selection);
	if (e == NULL)
		return items;
	if (e->kind != KIND_CLIP)
		return items | MENU_OPEN;
	bool local = isLocal(c, e);
	if (local || e->streamable)
		items |= MENU_PLAY;
	if (local || partialSize(c, e) >= 0)
		items |= MENU_DELETE;
	if (e->downloadable && !local && e->download == DL_NONE)
		items |= MENU_DOWNLOAD_START;
	return items;
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeHandleMenuItem(JNIEnv* env, jobject, jlong handle, jint selection, jint item)
{
	Catalog* c = findCatalog(handle);
	if (c == NULL)
		return false;
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	Entry* e = rowAt(c, selection);
	switch (item)
	{
	case MENU_PLAY:
		if (e != NULL && e->kind == KIND_CLIP)
			play(env, c, e);
		break;
	case MENU_OPEN:
		if (e != NULL && e->kind != KIND_CLIP)
			activate(env, c, e, selection);
		break;
	case MENU_DELETE:
		if (e != NULL && e->kind == KIND_CLIP && e->download == DL_NONE)
		{
			std::string path = localPath(c->app->downloadFolder(), e);
			unlink(path.c_str());
			unlink((path + ".part").c_str());
			updateRow(env, c, e);
		}
		break;
	case MENU_SYNC_START:
		startSync(env, c);
		break;
	case MENU_SYNC_STOP:
		c->syncStop = true;
		break;
	case MENU_DOWNLOAD_START:
		if (e != NULL)
			startDownload(env, c, e);
		break;
	case MENU_DOWNLOAD_STOP:
		stopDownloads(env, c);
		break;
	case MENU_BACK:
		if (!c->folder.empty())
			goUp(env, c);
		break;
	}
	return true;
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeItemRequiresNetwork(JNIEnv*, jobject, jlong handle, jint selection)
{
	Catalog* c = findCatalog(handle);
	if (c == NULL)
		return false;
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	Entry* e = rowAt(c, selection);
	return e != NULL && (e->kind == KIND_LINK || (e->kind == KIND_CLIP && !isLocal(c, e)));
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeCheckRoomForDownload(JNIEnv*, jobject, jlong handle, jint index)
{
	Catalog* c = findCatalog(handle);
	if (c == NULL)
		return false;
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	Entry* e = rowAt(c, index);
	struct statvfs st;
	if (e == NULL || statvfs(c->app->downloadFolder().c_str(), &st) != 0)
		return false;
	int64_t partial = partialSize(c, e);
	return (int64_t) (st.f_bavail * st.f_frsize) >= e->size - (partial > 0 ? partial : 0);
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeOnBackKey(JNIEnv* env, jobject, jlong handle)
{
	Catalog* c = findCatalog(handle);
	if (c == NULL)
		return false;
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	if (c->folder.empty())
		return false;
	goUp(env, c);
	return true;
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeOnItemClick(JNIEnv* env, jobject, jlong handle, jint index)
{
	Catalog* c = findCatalog(handle);
	if (c == NULL)
		return;
	std::lock_guard<std::recursive_mutex> guard(c->lock);
	Entry* e = rowAt(c, index);
	if (e != NULL)
		activate(env, c, e, index);
}

JNIEXPORT jstring JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeGetUserName(JNIEnv* env, jobject, jlong)
{
	// the licence stand-in registers nobody
	return toJString(env, "");
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeProceedWithRegistration(JNIEnv* env, jobject, jlong handle, jint pin)
{
	// -1: the user goes on unregistered
	Catalog* c = findCatalog(handle);
	if (c != NULL && pin != -1)
		startLicenceRequest(env, c, STATUS_ACTIVATING, "license/activate", "code=" + std::to_string(pin));
}

JNIEXPORT jint JNICALL Java_com_solvarex_ajlive_CatalogViewBase_nativeGetCellularDownloadPolicy(JNIEnv*, jclass)
{
	return g_app != NULL ? g_app->brand.getInt("CellularDownloadPolicy", 0) : 0;
}

}
