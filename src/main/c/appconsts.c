/*
 * The "appconsts" native library behind AppConsts.getAppLicenseKey. The store's licence key is
 * not part of this source, so none is made: the key returned is empty.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_tw_ralvaza_aga_AppConsts_getAppLicenseKey(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "");
}
