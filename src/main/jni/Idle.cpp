// Idle.cpp - the hand-over of UI work from the native threads to the main looper
#include "ajlive.h"

// delay between two runs of the queue, in milliseconds
static const int IDLE_PERIOD = 20;

void App::post(UiJob job)
{
	std::lock_guard<std::mutex> guard(lock);
	uiJobs.push_back(job);
}

int App::processUiJobs(JNIEnv* env)
{
	// jobs queued while running wait for the next run
	std::deque<UiJob> jobs;
	{
		std::lock_guard<std::mutex> guard(lock);
		jobs.swap(uiJobs);
	}
	for (size_t i = 0; i < jobs.size(); ++i)
	{
		jobs[i](env);
		if (env->ExceptionCheck())
			break;
	}
	return IDLE_PERIOD;
}

extern "C"
{

JNIEXPORT jint JNICALL Java_com_solvarex_ajlive_Idle_nativeProcess(JNIEnv* env, jobject, jlong app)
{
	return ((App*) app)->processUiJobs(env);
}

}
