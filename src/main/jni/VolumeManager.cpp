// VolumeManager.cpp - the list of mounted volumes, as VolumeManager reports them
#include "ajlive.h"

#include <sys/stat.h>

void App::addVolume(const std::string& path, bool readOnly)
{
	std::lock_guard<std::mutex> guard(lock);
	for (size_t i = 0; i < volumes.size(); ++i)
	{
		if (volumes[i].path == path)
		{
			volumes[i].readOnly = readOnly;
			return;
		}
	}
	Volume volume = { path, readOnly };
	volumes.push_back(volume);
}

void App::removeVolume(const std::string& path)
{
	std::map<int, std::function<void(const std::string&)> > listeners;
	{
		std::lock_guard<std::mutex> guard(lock);
		for (size_t i = 0; i < volumes.size(); ++i)
		{
			if (volumes[i].path == path)
			{
				volumes.erase(volumes.begin() + i);
				break;
			}
		}
		listeners = volumeListeners;
	}
	// listeners run outside the lock, they may read the volumes
	for (std::map<int, std::function<void(const std::string&)> >::iterator i = listeners.begin(); i != listeners.end(); ++i)
		i->second(path);
}

bool App::hasMountedMedia()
{
	std::lock_guard<std::mutex> guard(lock);
	return !volumes.empty();
}

std::string App::downloadFolder()
{
	// the first writable volume, else the private folder
	std::string folder = privatePath;
	{
		std::lock_guard<std::mutex> guard(lock);
		for (size_t i = 0; i < volumes.size(); ++i)
		{
			if (!volumes[i].readOnly)
			{
				folder = volumes[i].path + "/" AJLIVE_BRAND;
				break;
			}
		}
	}
	mkdir(folder.c_str(), 0755);
	return folder;
}

int App::addVolumeListener(std::function<void(const std::string&)> onRemoved)
{
	std::lock_guard<std::mutex> guard(lock);
	volumeListeners[nextListener] = onRemoved;
	return nextListener++;
}

void App::removeVolumeListener(int id)
{
	std::lock_guard<std::mutex> guard(lock);
	volumeListeners.erase(id);
}

extern "C"
{

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_VolumeManager_nativeHasMountedMedia(JNIEnv*, jobject, jlong app)
{
	return ((App*) app)->hasMountedMedia();
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_VolumeManager_nativeNotifyVolumeAdded(JNIEnv* env, jobject, jlong app, jstring path, jboolean readOnly)
{
	((App*) app)->addVolume(toString(env, path), readOnly);
}

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_VolumeManager_nativeNotifyVolumeRemoved(JNIEnv* env, jobject, jlong app, jstring path)
{
	((App*) app)->removeVolume(toString(env, path));
}

}
