// SettingsFile.cpp - ini files (Key=Value lines) and the SettingsFile natives
#include "ajlive.h"

#include <stdio.h>
#include <stdlib.h>
#include <strings.h>

// strip spaces and line ends at both sides
static std::string trim(const std::string& s)
{
	size_t start = s.find_first_not_of(" \t\r\n");
	if (start == std::string::npos)
		return std::string();
	size_t end = s.find_last_not_of(" \t\r\n");
	return s.substr(start, end - start + 1);
}

bool IniFile::load(const std::string& path)
{
	FILE* file = fopen(path.c_str(), "r");
	if (file == NULL)
		return false;
	char line[4096];
	while (fgets(line, sizeof(line), file) != NULL)
	{
		// comments start with ';' or '#'
		std::string s = trim(line);
		size_t equal = s.find('=');
		if (s.empty() || s[0] == ';' || s[0] == '#' || equal == std::string::npos)
			continue;
		values[trim(s.substr(0, equal))] = trim(s.substr(equal + 1));
	}
	fclose(file);
	return true;
}

bool IniFile::save(const std::string& path) const
{
	FILE* file = fopen(path.c_str(), "w");
	if (file == NULL)
		return false;
	for (std::map<std::string, std::string>::const_iterator i = values.begin(); i != values.end(); ++i)
		fprintf(file, "%s=%s\n", i->first.c_str(), i->second.c_str());
	return fclose(file) == 0;
}

bool IniFile::get(const std::string& key, std::string& value) const
{
	std::map<std::string, std::string>::const_iterator i = values.find(key);
	if (i == values.end())
		return false;
	value = i->second;
	return true;
}

std::string IniFile::get(const std::string& key, const std::string& def) const
{
	std::string value;
	return get(key, value) ? value : def;
}

int IniFile::getInt(const std::string& key, int def) const
{
	std::string value;
	return get(key, value) ? atoi(value.c_str()) : def;
}

bool IniFile::getBool(const std::string& key, bool def) const
{
	std::string value;
	return get(key, value) ? parseBool(value) : def;
}

void IniFile::set(const std::string& key, const std::string& value)
{
	values[key] = value;
}

bool IniFile::parseBool(const std::string& value)
{
	return strcasecmp(value.c_str(), "true") == 0 || strcasecmp(value.c_str(), "yes") == 0 || atoi(value.c_str()) != 0;
}

// ---------------------------------------------------------------------------------------------
// natives: reset* writes the file's value and returns true only when the key is in the file

extern "C"
{

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_SettingsFile_nativeClose(JNIEnv*, jobject, jlong file)
{
	delete (IniFile*) file;
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_SettingsFile_nativeResetBoolean(JNIEnv* env, jobject, jlong file, jstring key, jbooleanArray value)
{
	std::string s;
	if (!((IniFile*) file)->get(toString(env, key), s))
		return false;
	jboolean b = IniFile::parseBool(s);
	env->SetBooleanArrayRegion(value, 0, 1, &b);
	return true;
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_SettingsFile_nativeResetInteger(JNIEnv* env, jobject, jlong file, jstring key, jintArray value)
{
	std::string s;
	if (!((IniFile*) file)->get(toString(env, key), s))
		return false;
	jint i = atoi(s.c_str());
	env->SetIntArrayRegion(value, 0, 1, &i);
	return true;
}

JNIEXPORT jboolean JNICALL Java_com_solvarex_ajlive_SettingsFile_nativeResetString(JNIEnv* env, jobject, jlong file, jstring key, jobjectArray value)
{
	std::string s;
	if (!((IniFile*) file)->get(toString(env, key), s))
		return false;
	jstring js = toJString(env, s);
	env->SetObjectArrayElement(value, 0, js);
	env->DeleteLocalRef(js);
	return true;
}

}
