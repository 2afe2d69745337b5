// Display.cpp - the native side of Display: the view size the player centres its frames in
#include "ajlive.h"

extern "C"
{

JNIEXPORT void JNICALL Java_com_solvarex_ajlive_Display_nativeOnChanged(JNIEnv*, jobject, jlong display, jint width, jint height)
{
	DisplaySize* size = (DisplaySize*) display;
	size->width = width;
	size->height = height;
}

}
