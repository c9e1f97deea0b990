/*
 * Stand-in for the natives of jp.co.renriza.onetimepassworda.utils.CipherUtils and
 * jp.co.renriza.onetimepassworda.utils.DataMigrationUtils in the app's library libCommonDao.so,
 * which cannot be had.
 *
 * CipherUtils hands out the stand-in's own keys: build.sh generates stub_keys.h from
 * stubs/native/keys.properties, the one place the backend stand-in (stubs/server) reads them from
 * too. DataMigrationUtils decrypts values of the stand-in's own legacy format (the app never calls
 * it): the hex of AES/ECB/PKCS5Padding under the key MD5(seed || initialCipher), worked out by the
 * JDK's MessageDigest and Cipher.
 */
#include <jni.h>
#include <string.h>

#include "stub_keys.h"

#define CIPHER_UTILS(name) Java_jp_co_renriza_onetimepassworda_utils_CipherUtils_##name
#define MIGRATION_UTILS(name) Java_jp_co_renriza_onetimepassworda_utils_DataMigrationUtils_##name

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

static int hex_value(jchar c)
{
	if (c >= '0' && c <= '9') {
		return c - '0';
	}
	if (c >= 'a' && c <= 'f') {
		return c - 'a' + 10;
	}
	if (c >= 'A' && c <= 'F') {
		return c - 'A' + 10;
	}
	return -1;
}

static jbyteArray hex_to_java(JNIEnv *env, jstring hex)
{
	jsize len = (*env)->GetStringLength(env, hex), i;
	const jchar *chars;
	jbyteArray out;
	jbyte b;

	if (len == 0 || len % 2 != 0) {
		return NULL;
	}
	out = (*env)->NewByteArray(env, len / 2);
	chars = out ? (*env)->GetStringChars(env, hex, NULL) : NULL;
	if (chars == NULL) {
		return NULL;
	}
	for (i = 0; i < len; i += 2) {
		int hi = hex_value(chars[i]), lo = hex_value(chars[i + 1]);

		if (hi < 0 || lo < 0) {
			(*env)->ReleaseStringChars(env, hex, chars);
			return NULL;
		}
		b = (jbyte) (hi << 4 | lo);
		(*env)->SetByteArrayRegion(env, out, i / 2, 1, &b);
	}
	(*env)->ReleaseStringChars(env, hex, chars);
	return out;
}

/* AES/ECB/PKCS5Padding decryption of hex text under MD5(seed || initial_cipher); null on failure. */
static jbyteArray legacy_decrypt(JNIEnv *env, jbyteArray seed, jbyteArray initial_cipher, jstring hex)
{
	jclass md_cls, spec_cls, cipher_cls;
	jmethodID m;
	jobject md, spec, cipher;
	jbyteArray data, key, plain;

	if (seed == NULL || initial_cipher == NULL || hex == NULL || (data = hex_to_java(env, hex)) == NULL) {
		return NULL;
	}
	md_cls = (*env)->FindClass(env, "java/security/MessageDigest");
	if (md_cls == NULL) {
		goto error;
	}
	m = (*env)->GetStaticMethodID(env, md_cls, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
	md = (*env)->CallStaticObjectMethod(env, md_cls, m, (*env)->NewStringUTF(env, "MD5"));
	if ((*env)->ExceptionCheck(env)) {
		goto error;
	}
	m = (*env)->GetMethodID(env, md_cls, "update", "([B)V");
	(*env)->CallVoidMethod(env, md, m, seed);
	if ((*env)->ExceptionCheck(env)) {
		goto error;
	}
	(*env)->CallVoidMethod(env, md, m, initial_cipher);
	if ((*env)->ExceptionCheck(env)) {
		goto error;
	}
	m = (*env)->GetMethodID(env, md_cls, "digest", "()[B");
	key = (*env)->CallObjectMethod(env, md, m);
	if ((*env)->ExceptionCheck(env)) {
		goto error;
	}

	spec_cls = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
	if (spec_cls == NULL) {
		goto error;
	}
	m = (*env)->GetMethodID(env, spec_cls, "<init>", "([BLjava/lang/String;)V");
	spec = (*env)->NewObject(env, spec_cls, m, key, (*env)->NewStringUTF(env, "AES"));
	if ((*env)->ExceptionCheck(env)) {
		goto error;
	}
	cipher_cls = (*env)->FindClass(env, "javax/crypto/Cipher");
	if (cipher_cls == NULL) {
		goto error;
	}
	m = (*env)->GetStaticMethodID(env, cipher_cls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;");
	cipher = (*env)->CallStaticObjectMethod(env, cipher_cls, m, (*env)->NewStringUTF(env, "AES/ECB/PKCS5Padding"));
	if ((*env)->ExceptionCheck(env)) {
		goto error;
	}
	m = (*env)->GetMethodID(env, cipher_cls, "init", "(ILjava/security/Key;)V");
	(*env)->CallVoidMethod(env, cipher, m, (jint) 2 /* Cipher.DECRYPT_MODE */, spec);
	if ((*env)->ExceptionCheck(env)) {
		goto error;
	}
	m = (*env)->GetMethodID(env, cipher_cls, "doFinal", "([B)[B");
	plain = (*env)->CallObjectMethod(env, cipher, m, data);
	if ((*env)->ExceptionCheck(env)) {
		goto error;
	}
	return plain;
error:
	(*env)->ExceptionClear(env);
	return NULL;
}

JNIEXPORT jbyteArray JNICALL MIGRATION_UTILS(decrypt)(JNIEnv *env, jclass cls, jbyteArray seed,
		jbyteArray initial_cipher_web, jstring old_encrypt_db)
{
	return legacy_decrypt(env, seed, initial_cipher_web, old_encrypt_db);
}

JNIEXPORT jbyteArray JNICALL MIGRATION_UTILS(decryptAppLockCode)(JNIEnv *env, jclass cls, jbyteArray seed,
		jbyteArray initial_cipher_db, jstring app_lock_code_encrypted)
{
	return legacy_decrypt(env, seed, initial_cipher_db, app_lock_code_encrypted);
}
