/*
 * STAND-IN DECODER. The product's own clip format and its decryption are not rebuilt. In their
 * place this player reads uncompressed YUV4MPEG2 video with 4:2:0 frames (.y4m), turned into the
 * ARGB rows that Display.flip draws, and 16-bit PCM WAV sound (.wav), written to AudioOutput.
 * A clip is one or the other.
 */
// PlayerView.cpp - the native player: sources (file or HttpFile), the player thread, keys, events
#include "ajlive.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include <algorithm>
#include <chrono>
#include <memory>
#include <sstream>
#include <thread>

// PlayerView.ErrorCode ordinals; ERROR_NONE is the native side's own
enum
{
	ERROR_NONE = -1,
	ERROR_GENERIC,
	ERROR_SOURCE_OPENING_FAILED,
	ERROR_SOURCE_OPENING_TIMEOUT,
	ERROR_SYNC_TIMEOUT,
	ERROR_BUFFERING_TIMEOUT,
	ERROR_INIT_TIMEOUT,
	ERROR_UNEXPECTED_END_OF_SOURCE,
	ERROR_UNHANDLED_SOURCE_STATE,
	ERROR_UNSUPPORTED_FORMAT,
	ERROR_NO_NETWORK,
	ERROR_FROZEN
};

// the end of the clip, as a unit read reports it
static const int UNIT_END = -2;

// PlayerView.KeyCode and KeyResponse ordinals
enum { KEY_UNKNOWN, KEY_LEFT, KEY_RIGHT, KEY_UP, KEY_DOWN, KEY_PAUSE, KEY_STOP, KEY_VOLUME_UP, KEY_VOLUME_DOWN };
enum { KEY_IGNORED, KEY_CONSUMED };

// what holds the player paused
enum { PAUSE_USER = 1, PAUSE_BACKGROUND = 2, PAUSE_SCREEN = 4, PAUSE_CALL = 8 };

// results of a read
enum { FILL_OK, FILL_END, FILL_CUT, FILL_STALL, FILL_FAILED, FILL_STOP };

static const int OPENING_TIMEOUT = 5000;	// ms
static const int BUFFERING_TIMEOUT = 3000;	// ms
static const int SEEK_STEP = 10000;			// ms
static const int STREAM_MUSIC = 3;			// AudioManager.STREAM_MUSIC

// ---------------------------------------------------------------------------------------------
// Sources: the bytes of a clip

class Source
{
public:
	virtual ~Source() {}
	// read up to size bytes: the count, 0 at the end, -1 on failure or time-out
	virtual int read(void* buffer, int size, int timeoutMs) = 0;
	virtual void seek(int64_t offset) = 0;
	// the size in bytes, -1 when unknown
	virtual int64_t size() = 0;
};

// a local file
class FileSource : public Source
{
public:
	FileSource(FILE* file) : file(file) {}
	~FileSource() { fclose(file); }
	int read(void* buffer, int size, int) { return fread(buffer, 1, size, file); }
	void seek(int64_t offset) { fseeko(file, offset, SEEK_SET); }
	int64_t size()
	{
		struct stat s;
		return fstat(fileno(file), &s) == 0 ? s.st_size : -1;
	}

private:
	FILE* file;
};

// a stream, through HttpFile
class StreamSource : public Source
{
public:
	StreamSource(const std::string& url, int64_t offset) : http(url)
	{
		if (offset > 0)
			http.setRange(offset);
		http.start();
	}
	int read(void* buffer, int size, int timeoutMs) { return http.read(buffer, size, timeoutMs); }
	void seek(int64_t offset) { http.setPosition(offset); }
	int64_t size() { return http.fileSize(); }

private:
	HttpFile http;
};

// ---------------------------------------------------------------------------------------------
// Player

// positions of the clips stopped in the middle, by path or URL
static std::mutex g_positionsLock;
static std::map<std::string, int64_t> g_positions;

struct Player
{
	Player(JNIEnv* env, jobject view, jlong app, const std::string& key);
	~Player();

	void readSettings();
	std::string url();
	int fill(void* buffer, int size, int timeoutMs);
	int open(JNIEnv* env);
	int readVideoHeader();
	int readSoundHeader();
	int64_t units();
	int64_t start(int64_t unit) { return unit * unitNum / unitDen; }
	int64_t unitAt(int64_t ms) { return (ms * unitDen + unitNum - 1) / unitNum; }
	int readUnit(JNIEnv* env, int64_t unit);
	int play(JNIEnv* env);
	void hold(int cause, bool on);
	void togglePause();
	void seekBy(int64_t ms);
	void stepVolume(JNIEnv* env, int step);
	void stop();
	static void run(std::shared_ptr<Player> player);

	App* app;
	jobject view;					// global references
	jobject display;
	jobject audio;					// set under the lock
	DisplaySize displaySize;
	std::shared_ptr<Player> owner;	// the Java side's hold, dropped by nativeDestroy

	std::string key;				// the path or URL, which the position is saved by
	std::vector<std::string> qualities;	// streaming qualities, best first; empty for a plain source
	size_t quality;

	std::thread thread;
	std::mutex lock;
	std::condition_variable wake;
	std::atomic<bool> stopping;
	int paused;						// PAUSE_* causes
	int64_t seekTo;					// ms, -1 when no seek waits
	int64_t position;				// ms of the unit shown last
	bool ended;						// under g_positionsLock

	// settings, read at the start and when they change
	std::atomic<bool> loop, playInBgd, playWhenScreenOff;
	std::atomic<int> volume;

	// the clip, from its header: units are frames, or tenths of a second of sound
	Source* source;
	bool video;
	int width, height;				// video
	int rate, channels;				// sound
	int64_t dataStart, dataEnd;		// the first unit; the end of the sound data
	int unitSize;					// bytes
	int64_t unitNum, unitDen;		// a unit lasts unitNum / unitDen ms
	std::vector<uint8_t> data;		// the unit read last
	int bytes;
};

Player::Player(JNIEnv* env, jobject view, jlong app, const std::string& key)
	: app((App*) app), view(env->NewGlobalRef(view)), display(NULL), audio(NULL), key(key), quality(0),
	  stopping(false), paused(0), seekTo(-1), position(0), ended(false), source(NULL), video(false),
	  width(0), height(0), rate(0), channels(0), dataStart(0), dataEnd(0), unitSize(0), unitNum(1),
	  unitDen(1), bytes(0)
{
	displaySize.width = 0;
	displaySize.height = 0;
	readSettings();
}

Player::~Player()
{
	delete source;
	JNIEnv* env = getEnv();
	env->DeleteGlobalRef(view);
	if (display != NULL)
		env->DeleteGlobalRef(display);
	if (audio != NULL)
		env->DeleteGlobalRef(audio);
}

void Player::readSettings()
{
	loop = app->setting("PlayLoop", false);
	playInBgd = app->setting("PlayInBgd", false);
	playWhenScreenOff = app->setting("PlayWhenScreenOff", false);
	volume = app->setting("AudioVolume", 0);
}

// the source's address, with the streaming quality when there is one
std::string Player::url()
{
	if (qualities.empty())
		return key;
	return key + (key.find('?') == std::string::npos ? "?" : "&") + "quality=" + qualities[quality];
}

// read size bytes, in short waits so that a stop is seen soon
int Player::fill(void* buffer, int size, int timeoutMs)
{
	int done = 0;
	int64_t deadline = nowMs() + timeoutMs;
	while (done < size)
	{
		int64_t now = nowMs();
		if (stopping)
			return FILL_STOP;
		if (now >= deadline)
			return FILL_STALL;
		int wait = (int) std::min<int64_t>(deadline - now, 100);
		int n = source->read((char*) buffer + done, size - done, wait);
		if (n == 0)
			return done == 0 ? FILL_END : FILL_CUT;
		if (n > 0)
			done += n;
		else if (nowMs() - now < wait)
			return FILL_FAILED;		// failed before its time-out: an error or an answer other than 2xx
	}
	return FILL_OK;
}

// the error of a read that failed while opening
static int openingError(int fill)
{
	if (fill == FILL_STALL)
		return ERROR_SOURCE_OPENING_TIMEOUT;
	return fill == FILL_FAILED ? ERROR_SOURCE_OPENING_FAILED : ERROR_UNSUPPORTED_FORMAT;
}

// open the file or the stream and read the clip's header
int Player::open(JNIEnv* env)
{
	if (key.compare(0, 7, "http://") == 0 || key.compare(0, 8, "https://") == 0)
	{
		if (!app->isConnected(env))
			return ERROR_NO_NETWORK;
		source = new StreamSource(url(), 0);
	}
	else
	{
		FILE* file = fopen(key.c_str(), "rb");
		if (file == NULL)
			return ERROR_SOURCE_OPENING_FAILED;
		source = new FileSource(file);
	}

	char magic[4];
	int result = fill(magic, 4, OPENING_TIMEOUT);
	if (result != FILL_OK)
		return openingError(result);
	if (memcmp(magic, "YUV4", 4) == 0)
		return readVideoHeader();
	if (memcmp(magic, "RIFF", 4) == 0)
		return readSoundHeader();
	return ERROR_UNSUPPORTED_FORMAT;
}

// "YUV4MPEG2 W<width> H<height> F<num>:<den> [I.. A.. C420..]\n", then frames "FRAME\n" Y U V
int Player::readVideoHeader()
{
	std::string line;
	char c;
	int result;
	while ((result = fill(&c, 1, OPENING_TIMEOUT)) == FILL_OK && c != '\n')
		line += c;
	if (result != FILL_OK)
		return openingError(result);
	if (line.compare(0, 6, "MPEG2 ") != 0)
		return ERROR_UNSUPPORTED_FORMAT;

	int num = 0, den = 0;
	std::istringstream tokens(line.substr(6));
	std::string token;
	while (tokens >> token)
	{
		if (token[0] == 'W')
			width = atoi(token.c_str() + 1);
		else if (token[0] == 'H')
			height = atoi(token.c_str() + 1);
		else if (token[0] == 'F')
			sscanf(token.c_str() + 1, "%d:%d", &num, &den);
		else if (token[0] == 'C' && token.compare(1, 3, "420") != 0)
			return ERROR_UNSUPPORTED_FORMAT;
	}
	if (width <= 0 || height <= 0 || num <= 0 || den <= 0)
		return ERROR_UNSUPPORTED_FORMAT;

	video = true;
	dataStart = 4 + line.size() + 1;
	unitSize = 6 + width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
	unitNum = 1000LL * den;
	unitDen = num;
	data.resize(unitSize);
	return ERROR_NONE;
}

// "RIFF" <size> "WAVE", then chunks: "fmt " (PCM, channels, rate, 16 bits), ..., "data"
int Player::readSoundHeader()
{
	uint8_t head[8];
	int result = fill(head, 8, OPENING_TIMEOUT);
	if (result != FILL_OK)
		return openingError(result);
	if (memcmp(head + 4, "WAVE", 4) != 0)
		return ERROR_UNSUPPORTED_FORMAT;

	int format = 0, bits = 0;
	int64_t offset = 12;
	uint32_t size;
	for (;;)
	{
		result = fill(head, 8, OPENING_TIMEOUT);
		if (result != FILL_OK)
			return openingError(result);
		memcpy(&size, head + 4, 4);
		offset += 8;
		if (memcmp(head, "data", 4) == 0)
			break;
		std::vector<uint8_t> body(size + (size & 1));
		result = fill(body.data(), body.size(), OPENING_TIMEOUT);
		if (result != FILL_OK)
			return openingError(result);
		offset += body.size();
		if (memcmp(head, "fmt ", 4) == 0 && size >= 16)
		{
			format = body[0] | body[1] << 8;
			channels = body[2] | body[3] << 8;
			rate = body[4] | body[5] << 8 | body[6] << 16 | body[7] << 24;
			bits = body[14] | body[15] << 8;
		}
	}
	if (format != 1 || bits != 16 || channels < 1 || channels > 2 || rate < 10)
		return ERROR_UNSUPPORTED_FORMAT;

	dataStart = offset;
	dataEnd = offset + size;
	int samples = rate / 10;
	unitSize = samples * channels * 2;
	unitNum = samples * 1000LL;
	unitDen = rate;
	data.resize(unitSize);
	return ERROR_NONE;
}

// the count of units, -1 when unknown
int64_t Player::units()
{
	int64_t end = video ? source->size() : dataEnd;
	return end < 0 ? -1 : (end - dataStart + unitSize - 1) / unitSize;
}

// read a unit into data: ERROR_NONE, UNIT_END or an error
int Player::readUnit(JNIEnv* env, int64_t unit)
{
	int64_t offset = dataStart + unit * unitSize;
	int size = unitSize;
	if (!video)
	{
		if (offset >= dataEnd)
			return UNIT_END;
		size = (int) std::min<int64_t>(size, dataEnd - offset);
	}
	for (;;)
	{
		int result = fill(data.data(), size, BUFFERING_TIMEOUT);
		if (result == FILL_OK)
			break;
		if (result == FILL_END && video)
			return UNIT_END;
		if (result != FILL_STALL)
			return result == FILL_STOP ? ERROR_GENERIC : ERROR_UNEXPECTED_END_OF_SOURCE;
		// a stalled stream goes on at a lower quality when the user agrees
		if (quality + 1 >= qualities.size())
			return ERROR_BUFFERING_TIMEOUT;
		jmethodID query = env->GetMethodID(g_classes.playerView, "queryDowngradeQuality", "()Z");
		bool lower = env->CallBooleanMethod(view, query);
		if (checkException(env) || !lower)
			return ERROR_BUFFERING_TIMEOUT;
		++quality;
		delete source;
		source = new StreamSource(url(), offset);
	}
	if (video && memcmp(data.data(), "FRAME", 5) != 0)
		return ERROR_UNSUPPORTED_FORMAT;
	bytes = size;
	return ERROR_NONE;
}

// turn a 4:2:0 frame (Y, then U and V at half size) into ARGB pixels, ITU-R BT.601 full range
static void toArgb(const uint8_t* frame, int width, int height, jint* argb)
{
	int chromaWidth = (width + 1) / 2;
	const uint8_t* u = frame + width * height;
	const uint8_t* v = u + chromaWidth * ((height + 1) / 2);
	for (int y = 0; y < height; ++y)
	{
		for (int x = 0; x < width; ++x)
		{
			int c = frame[y * width + x];
			int d = u[(y / 2) * chromaWidth + x / 2] - 128;
			int e = v[(y / 2) * chromaWidth + x / 2] - 128;
			int r = std::min(std::max(c + ((359 * e) >> 8), 0), 255);
			int g = std::min(std::max(c - ((88 * d + 183 * e) >> 8), 0), 255);
			int b = std::min(std::max(c + ((454 * d) >> 8), 0), 255);
			argb[y * width + x] = 0xff000000 | r << 16 | g << 8 | b;
		}
	}
}

// play the clip to its end: ERROR_NONE, else the error
int Player::play(JNIEnv* env)
{
	int error = open(env);
	if (error != ERROR_NONE)
		return error;

	// the output and the Java array it takes
	jmethodID flip = env->GetMethodID(g_classes.display, "flip", "([IIIIZ)V");
	jmethodID write = env->GetMethodID(g_classes.audioOutput, "write", "([SI)J");
	jmethodID pause = env->GetMethodID(g_classes.audioOutput, "pause", "(Z)V");
	jmethodID flush = env->GetMethodID(g_classes.audioOutput, "flush", "()V");
	std::vector<jint> pixels(video ? width * height : 0);
	jarray buffer;
	if (video)
		buffer = env->NewIntArray(width * height);
	else
	{
		jmethodID ctor = env->GetMethodID(g_classes.audioOutput, "<init>", "(Lcom/solvarex/ajlive/PlayerView;JII)V");
		jobject output = env->NewObject(g_classes.audioOutput, ctor, view, (jlong) this, rate, channels);
		if (checkException(env))
			return ERROR_GENERIC;
		std::lock_guard<std::mutex> guard(lock);
		audio = env->NewGlobalRef(output);
		env->DeleteLocalRef(output);
		buffer = env->NewShortArray(unitSize / 2);
	}

	// a clip stopped in the middle asks whether to start where it stopped
	int64_t saved = 0;
	{
		std::lock_guard<std::mutex> guard(g_positionsLock);
		std::map<std::string, int64_t>::iterator i = g_positions.find(key);
		if (i != g_positions.end())
			saved = i->second;
	}
	jmethodID queryResume = env->GetMethodID(g_classes.playerView, "queryResume", "()Z");
	if (saved > 0 && env->CallBooleanMethod(view, queryResume) && !checkException(env))
		seekBy(saved);

	int64_t unit = 0;
	int64_t clock = nowMs();		// when unit 0 is, or would have been, due
	for (;;)
	{
		int64_t target;
		{
			std::unique_lock<std::mutex> guard(lock);
			if (paused != 0 && !stopping)
			{
				if (audio != NULL)
					env->CallVoidMethod(audio, pause, true);
				while (paused != 0 && !stopping)
					wake.wait(guard);
				if (audio != NULL)
					env->CallVoidMethod(audio, pause, false);
				clock = nowMs() - start(unit);
			}
			if (stopping)
				return ERROR_NONE;
			target = seekTo;
			seekTo = -1;
		}
		if (target >= 0)
		{
			unit = unitAt(target);
			int64_t count = units();
			if (count >= 0 && unit > count)
				unit = count;
			source->seek(dataStart + unit * unitSize);
			if (audio != NULL)
				env->CallVoidMethod(audio, flush);
			clock = nowMs() - start(unit);
		}

		int result = readUnit(env, unit);
		if (result == UNIT_END && loop)
		{
			unit = 0;
			source->seek(dataStart);
			clock = nowMs();
			continue;
		}
		if (result == UNIT_END)
		{
			std::lock_guard<std::mutex> guard(g_positionsLock);
			g_positions.erase(key);
			ended = true;
			return ERROR_NONE;
		}
		if (result != ERROR_NONE)
			return result;

		// a unit late by more than a second, as after a stall, restarts the clock
		if (nowMs() > clock + start(unit) + 1000)
			clock = nowMs() - start(unit);
		{
			// wait for its time; a stop or a seek ends the wait
			std::unique_lock<std::mutex> guard(lock);
			std::chrono::steady_clock::time_point due{std::chrono::milliseconds(clock + start(unit))};
			wake.wait_until(guard, due, [this] { return stopping || seekTo >= 0; });
			if (stopping || seekTo >= 0)
				continue;
			position = start(unit);
		}
		if (video)
		{
			toArgb(data.data() + 6, width, height, pixels.data());
			env->SetIntArrayRegion((jintArray) buffer, 0, pixels.size(), pixels.data());
			bool fullScreen = width == displaySize.width && height == displaySize.height;
			env->CallVoidMethod(display, flip, buffer, width * 4, width, height, fullScreen);
		}
		else
		{
			env->SetShortArrayRegion((jshortArray) buffer, 0, bytes / 2, (const jshort*) data.data());
			env->CallLongMethod(audio, write, buffer, bytes / 2);
		}
		checkException(env);
		++unit;
	}
}

void Player::hold(int cause, bool on)
{
	{
		std::lock_guard<std::mutex> guard(lock);
		paused = on ? paused | cause : paused & ~cause;
	}
	wake.notify_all();
}

void Player::togglePause()
{
	{
		std::lock_guard<std::mutex> guard(lock);
		paused ^= PAUSE_USER;
	}
	wake.notify_all();
}

// seek from the position shown, or from the seek still waiting
void Player::seekBy(int64_t ms)
{
	{
		std::lock_guard<std::mutex> guard(lock);
		int64_t from = seekTo >= 0 ? seekTo : position;
		seekTo = std::max<int64_t>(from + ms, 0);
	}
	wake.notify_all();
}

// step the audioVolume setting within the stream's maximum, and give it to the sound output
void Player::stepVolume(JNIEnv* env, int step)
{
	jobject manager = env->CallObjectMethod(view, env->GetMethodID(g_classes.playerView, "getAudioManager", "()Landroid/media/AudioManager;"));
	jclass managerClass = env->GetObjectClass(manager);
	int max = env->CallIntMethod(manager, env->GetMethodID(managerClass, "getStreamMaxVolume", "(I)I"), STREAM_MUSIC);
	env->DeleteLocalRef(managerClass);
	env->DeleteLocalRef(manager);

	int value = std::min(std::max(volume + step, 0), max);
	volume = value;
	app->saveSetting("AudioVolume", std::to_string(value));
	app->writeSettings();
	// AudioOutput takes 0..256 and rounds down to the stream's steps
	callVoid(env, audio, "setVolume", "(I)V", (value * 256 + max - 1) / max);
}

// stop the thread; a clip stopped in the middle keeps its position for the next play
void Player::stop()
{
	{
		std::lock_guard<std::mutex> guard(lock);
		std::lock_guard<std::mutex> positions(g_positionsLock);
		stopping = true;
		if (!ended && position > 0)
			g_positions[key] = position;
	}
	wake.notify_all();
	// the thread may wait for a dialog that needs the UI thread: it ends on its own
	if (thread.joinable())
		thread.detach();
}

void Player::run(std::shared_ptr<Player> player)
{
	JNIEnv* env = getEnv();
	ThreadAttachment attachment;
	setThreadNiceValue(env, -4);

	int error = player->play(env);
	checkException(env);
	if (player->audio != NULL)
	{
		callVoid(env, player->audio, "pause", "(Z)V", true);
		callVoid(env, player->audio, "flush", "()V");
		callVoid(env, player->audio, "release", "()V");
	}
	// an error is told, then the view closes, unless it was closed already
	if (error != ERROR_NONE && !player->stopping)
		callVoid(env, player->view, "notifyPlaybackError", "(I)V", error);
	if (!player->stopping)
		callVoid(env, player->view, "close", "()V");
	checkException(env);
	player.reset();
}

// a player on a path or URL, held by the Java side until nativeDestroy
static Player* createPlayer(JNIEnv* env, jobject view, jlong app, const std::string& key)
{
	Player* player = new Player(env, view, app, key);
	player->owner.reset(player);
	return player;
}

extern "C"
{

JNIEXPORT jlong JNICALL Java_com_solvarex_ajlive_PlayerView_nativeCreateFromItem(JNIEnv* env, jobject self, jlong app, jlong item, jlong catalog)
{
	// a clip gone from the catalog has no path: its opening fails
	ClipSource clip;
	getCatalogClip(catalog, item, clip);
	if (!clip.path.empty())
		return (jlong) createPlayer(env, self, app, clip.path);

	// streams start at the chosen quality; the lower ones follow it in the brand's list
	Player* player = createPlayer(env, self, app, clip.url);
	std::string chosen = player->app->setting("StreamingQuality", std::string());
	std::istringstream list(player->app->brand.get("VideoQualities", ""));
	std::string quality;
	while (std::getline(list, quality, ','))
	{
		if (quality.find("download") != std::string::npos)
			continue;
		if (quality == chosen)
			player->quality = player->qualities.size();
		player->qualities.push_back(quality);
	}
	return (jlong) player;
}

JNIEXPORT jlong JNICALL Java_com_solvarex_ajlive_PlayerView_nativeCreateFromPath(JNIEnv* env, jobject self, jlong app, jstring path)
{
	return (jlong) createPlayer(env, self, app, toString(env, path));
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_PlayerView_nativeCreatePlayer(JNIEnv* env, jobject, jlong handle)
{
	Player* player = (Player*) handle;
	jmethodID ctor = env->GetMethodID(g_classes.display, "<init>", "(Lcom/solvarex/ajlive/PlayerView;J)V");
	jobject display = env->NewObject(g_classes.display, ctor, player->view, (jlong) &player->displaySize);
	player->display = env->NewGlobalRef(display);

	// the view size, until Display.nativeOnChanged gives another
	jintArray size = (jintArray) env->CallObjectMethod(display, env->GetMethodID(g_classes.display, "getViewSize", "()[I"));
	jint values[2];
	env->GetIntArrayRegion(size, 0, 2, values);
	player->displaySize.width = values[0];
	player->displaySize.height = values[1];
	env->DeleteLocalRef(size);
	// a view not laid out yet has the size of its surface
	if (values[0] == 0 || values[1] == 0)
	{
		player->displaySize.width = env->CallIntMethod(player->view, env->GetMethodID(g_classes.playerView, "getSurfaceWidth", "()I"));
		player->displaySize.height = env->CallIntMethod(player->view, env->GetMethodID(g_classes.playerView, "getSurfaceHeight", "()I"));
	}
	env->DeleteLocalRef(display);

	player->thread = std::thread(Player::run, player->owner);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_PlayerView_nativeDestroy(JNIEnv* env, jobject self, jlong handle)
{
	Player* player = (Player*) handle;
	player->stop();
	callVoid(env, self, "setDisplay", "(Lcom/solvarex/ajlive/DisplayBase;)V", (jobject) NULL);
	// the player goes with the last hold, this one or the thread's
	std::shared_ptr<Player> last;
	last.swap(player->owner);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_PlayerView_nativeHandleCall(JNIEnv*, jobject, jlong handle, jboolean on)
{
	((Player*) handle)->hold(PAUSE_CALL, on);
}

JNIEXPORT jint JNICALL Java_com_solvarex_ajlive_PlayerView_nativeOnKeyEvent(JNIEnv* env, jobject self, jlong handle, jint key, jboolean down)
{
	Player* player = (Player*) handle;
	switch (key)
	{
	case KEY_PAUSE:
		if (down)
			player->togglePause();
		return KEY_CONSUMED;
	case KEY_STOP:
		// the view's close destroys the player
		if (down)
			callVoid(env, self, "close", "()V");
		return KEY_CONSUMED;
	case KEY_LEFT:
	case KEY_RIGHT:
		if (down)
			player->seekBy(key == KEY_LEFT ? -SEEK_STEP : SEEK_STEP);
		return KEY_CONSUMED;
	case KEY_VOLUME_UP:
	case KEY_VOLUME_DOWN:
	{
		// without sound the volume keys are the system's
		std::unique_lock<std::mutex> guard(player->lock);
		bool sound = player->audio != NULL;
		guard.unlock();
		if (!sound)
			return KEY_IGNORED;
		if (down)
			player->stepVolume(env, key == KEY_VOLUME_UP ? 1 : -1);
		return KEY_CONSUMED;
	}
	}
	return KEY_IGNORED;
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_PlayerView_nativeOnTouchEvent(JNIEnv*, jobject, jlong handle, jint action, jint, jint)
{
	// a tap, on its way up, toggles the pause
	if (action == 2)
		((Player*) handle)->togglePause();
	return true;
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_PlayerView_nativeOnManualSeekEvent(JNIEnv*, jobject, jlong handle, jint speed)
{
	// a trackball roll seeks by its speed, in ms
	((Player*) handle)->seekBy(speed);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_PlayerView_nativeOnForegroundGain(JNIEnv*, jobject, jlong handle)
{
	// the view calls this after its close too
	if (handle != 0)
		((Player*) handle)->hold(PAUSE_BACKGROUND, false);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_PlayerView_nativeOnForegroundLoss(JNIEnv*, jobject, jlong handle)
{
	Player* player = (Player*) handle;
	if (!player->playInBgd)
		player->hold(PAUSE_BACKGROUND, true);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_PlayerView_nativeOnScreenPowerChanged(JNIEnv*, jobject, jlong handle, jboolean on)
{
	Player* player = (Player*) handle;
	if (on || !player->playWhenScreenOff)
		player->hold(PAUSE_SCREEN, !on);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_PlayerView_nativeOnSettingsChanged(JNIEnv*, jobject, jlong handle)
{
	// the view calls this after its close too
	if (handle != 0)
		((Player*) handle)->readSettings();
}

}
