/*
 * Stand-in for the app's bundled library libsqlite.so, which cannot be had: MyApplication loads it
 * by name ("sqlite") before libCommonDao.so. It is linked against the system SQLite (libsqlite3),
 * which it initializes when the JVM loads it; libCommonDao.so keeps the app's database with it.
 */
#include <jni.h>
#include <sqlite3.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return sqlite3_initialize() == SQLITE_OK ? JNI_VERSION_1_6 : JNI_ERR;
}
