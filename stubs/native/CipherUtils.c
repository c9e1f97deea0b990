/*
 * Stand-in for the natives of jp.co.renriza.onetimepassworda.utils.CipherUtils in the app's library
 * libCommonDao.so, which cannot be had. (DataMigrationUtils declares natives of the same library that
 * nothing calls; they are left out.)
 *
 * CipherUtils hands out the stand-in's own keys: build.sh generates stub_keys.h from
 * stubs/native/keys.properties, the one place the backend stand-in (stubs/server) reads them from
 * too.
 */
#include <jni.h>

#include "stub_keys.h"

#define CIPHER_UTILS(name) Java_jp_co_renriza_onetimepassworda_utils_CipherUtils_##name

/* A fresh array each call: the callers wipe the keys they are given. */
static jbyteArray to_java(JNIEnv *env, const unsigned char *bytes, jsize len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);

	if (a != NULL) {
		(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) bytes);
	}
	return a;
}

JNIEXPORT jbyteArray JNICALL CIPHER_UTILS(getByteDataForCheckCipherKey)(JNIEnv *env, jclass cls)
{
	return to_java(env, checkCipherKeyData, (jsize) sizeof checkCipherKeyData);
}

JNIEXPORT jbyteArray JNICALL CIPHER_UTILS(getInitParamCipherKey)(JNIEnv *env, jclass cls)
{
	return to_java(env, initParamCipherKey, (jsize) sizeof initParamCipherKey);
}

JNIEXPORT jbyteArray JNICALL CIPHER_UTILS(getTsInfoCipherKey)(JNIEnv *env, jclass cls)
{
	return to_java(env, tsInfoCipherKey, (jsize) sizeof tsInfoCipherKey);
}
