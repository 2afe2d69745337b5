// HttpFile.cpp - the native side of HttpFile: creation, the ring-buffer reader, session callbacks
#include "ajlive.h"

static const int VERB_GET = 0;
static const int VERB_POST = 1;

// a field of the Java file
static jobject getObject(JNIEnv* env, jobject file, const char* name, const char* sig)
{
	return env->GetObjectField(file, env->GetFieldID(g_classes.httpFile, name, sig));
}

HttpFile::HttpFile(const std::string& url, bool post, int bufferSize)
	: file(NULL), ringBuffer(NULL), state(STATE_NONE), size(-1)
{
	JNIEnv* env = getEnv();
	jbyteArray buffer = env->NewByteArray(bufferSize);
	ringBuffer = (jbyteArray) env->NewGlobalRef(buffer);
	jstring jurl = toJString(env, url);
	jmethodID ctor = env->GetMethodID(g_classes.httpFile, "<init>", "(Ljava/lang/String;I[BJ)V");
	jobject local = env->NewObject(g_classes.httpFile, ctor, jurl, post ? VERB_POST : VERB_GET, buffer, (jlong) this);
	if (!checkException(env))
		file = env->NewGlobalRef(local);
	env->DeleteLocalRef(local);
	env->DeleteLocalRef(jurl);
	env->DeleteLocalRef(buffer);
}

HttpFile::~HttpFile()
{
	close();
	JNIEnv* env = getEnv();
	env->DeleteGlobalRef(ringBuffer);
}

void HttpFile::setRange(int64_t start, int64_t end)
{
	if (file != NULL)
		callVoid(getEnv(), file, "setRange", "(JJ)V", (jlong) start, (jlong) end);
}

void HttpFile::setBody(const std::string& body)
{
	if (file == NULL)
		return;
	JNIEnv* env = getEnv();
	jbyteArray array = env->NewByteArray(body.size());
	env->SetByteArrayRegion(array, 0, body.size(), (const jbyte*) body.data());
	callVoid(env, file, "setBody", "([B)V", array);
	env->DeleteLocalRef(array);
}

void HttpFile::setContentType(const std::string& type)
{
	if (file == NULL)
		return;
	JNIEnv* env = getEnv();
	jstring jtype = toJString(env, type);
	callVoid(env, file, "setContentType", "(Ljava/lang/String;)V", jtype);
	env->DeleteLocalRef(jtype);
}

void HttpFile::start()
{
	state = STATE_NONE;
	if (file != NULL)
		callVoid(getEnv(), file, "start", "()V");
	else
		state = STATE_ERROR;
}

int HttpFile::read(void* buffer, int count, int timeoutMs)
{
	if (file == NULL)
		return -1;
	JNIEnv* env = getEnv();
	jobject lock = getObject(env, file, "lock", "Ljava/util/concurrent/locks/ReentrantLock;");
	jobject dataAvail = getObject(env, file, "dataAvailCond", "Ljava/util/concurrent/locks/Condition;");
	jobject roomAvail = getObject(env, file, "roomAvailCond", "Ljava/util/concurrent/locks/Condition;");
	jclass lockClass = env->GetObjectClass(lock);
	jclass condClass = env->GetObjectClass(dataAvail);
	jmethodID lockMethod = env->GetMethodID(lockClass, "lock", "()V");
	jmethodID unlockMethod = env->GetMethodID(lockClass, "unlock", "()V");
	jmethodID awaitNanos = env->GetMethodID(condClass, "awaitNanos", "(J)J");
	jmethodID signal = env->GetMethodID(condClass, "signal", "()V");
	jfieldID startField = env->GetFieldID(g_classes.httpFile, "dataStart", "I");
	jfieldID sizeField = env->GetFieldID(g_classes.httpFile, "dataSize", "I");
	jsize length = env->GetArrayLength(ringBuffer);

	int result = -1;
	int64_t deadline = nowMs() + timeoutMs;
	env->CallVoidMethod(lock, lockMethod);
	for (;;)
	{
		int dataStart = env->GetIntField(file, startField);
		int dataSize = env->GetIntField(file, sizeField);
		if (dataSize > 0)
		{
			// copy what lies before the end of the buffer; the rest comes with the next read
			int n = count < dataSize ? count : dataSize;
			if (n > length - dataStart)
				n = length - dataStart;
			env->GetByteArrayRegion(ringBuffer, dataStart, n, (jbyte*) buffer);
			dataStart += n;
			if (dataStart == length)
				dataStart = 0;
			env->SetIntField(file, startField, dataStart);
			env->SetIntField(file, sizeField, dataSize - n);
			if (dataSize == length)
				env->CallVoidMethod(roomAvail, signal);
			result = n;
			break;
		}
		if (state == STATE_COMPLETED)
		{
			result = 0;
			break;
		}
		if (state == STATE_ERROR || nowMs() >= deadline)
			break;
		env->CallLongMethod(dataAvail, awaitNanos, (jlong) 20000000);
		checkException(env);
	}
	env->CallVoidMethod(lock, unlockMethod);
	env->DeleteLocalRef(lockClass);
	env->DeleteLocalRef(condClass);
	env->DeleteLocalRef(lock);
	env->DeleteLocalRef(dataAvail);
	env->DeleteLocalRef(roomAvail);
	return result;
}

bool HttpFile::readAll(std::string& data, int timeoutMs)
{
	char buffer[16384];
	int n;
	while ((n = read(buffer, sizeof(buffer), timeoutMs)) > 0)
		data.append(buffer, n);
	return n == 0;
}

void HttpFile::setPosition(int64_t position)
{
	if (file == NULL)
		return;
	state = STATE_NONE;
	callVoid(getEnv(), file, "setPosition", "(J)V", (jlong) position);
}

void HttpFile::close()
{
	if (file == NULL)
		return;
	JNIEnv* env = getEnv();
	callVoid(env, file, "close", "()V");
	checkException(env);
	env->DeleteGlobalRef(file);
	file = NULL;
}

void HttpFile::onSessionState(int newState)
{
	// an error after completion does not undo it
	if (state != STATE_COMPLETED || newState != STATE_ERROR)
		state = newState;
}

void HttpFile::onFileSize(int64_t fileSize)
{
	size = fileSize;
}

extern "C"
{

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_HttpFile_nativeOnSessionState(JNIEnv*, jobject, jlong instance, jint state)
{
	((HttpFile*) instance)->onSessionState(state);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_HttpFile_nativeOnFileSize(JNIEnv*, jobject, jlong instance, jlong size)
{
	((HttpFile*) instance)->onFileSize(size);
}

}
