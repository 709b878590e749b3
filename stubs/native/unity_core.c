/* Stand-in for the game engine's native library libunity-core.so (host program, not rebuilt):
 * the three hooks SmoSdkApplication declares, doing nothing, so the app's own code can run. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_ss_fire_SmoSdkApplication_SetConfig(JNIEnv *env, jobject self, jint value) {}
JNIEXPORT void JNICALL Java_com_ss_fire_SmoSdkApplication_attachBContext(JNIEnv *env, jobject self, jobject context) {}
JNIEXPORT void JNICALL Java_com_ss_fire_SmoSdkApplication_onCreate(JNIEnv *env, jobject self, jobject app, jobject assets) {}
