/*
 * Stand-in for the app's native library libCommonDao.so, which cannot be had: the 31 native
 * methods of jp.co.renriza.onetimepassworda.dao.CommonDao, which keep the app's database
 * (dataDir/databases/otp.db), here in SQLite. The natives of CipherUtils, which live in the same
 * library, are in CipherUtils.c.
 *
 * Tables (one row per token in TokenInfo; the other tables hang off it by tokenInfoId):
 *   TokenInfo            the scalar fields of bean.TokenInfo (dates as epoch milliseconds)
 *   UiInfo               bean.UiInfo colours (the title background colour is not kept)
 *   PictureInfo          bean.PictureInfo entries in list order (seq), image bytes as a BLOB
 *   InquiryInfo          bean.InquiryInfo contact details
 *   UserIdsManagement    the user ID each token was added under (isTokenAddable looks it up)
 *   BiometricsMethodInfo the biometrics codes of a token in list order (seq)
 *   BiometricsUseInfo    the PIN kept for biometrics use
 *   CommonData           the single row holding the app lock code
 * Values always go into SQL as bound parameters. Database failures reach Java as
 * jp.co.renriza.onetimepassworda.common.OtpException, which the callers catch.
 */
#include <jni.h>
#include <sqlite3.h>
#include <pthread.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define DAO(name) Java_jp_co_renriza_onetimepassworda_dao_CommonDao_##name
#define BEAN "jp/co/renriza/onetimepassworda/bean/"
#define OTP_EXCEPTION "jp/co/renriza/onetimepassworda/common/OtpException"
#define MAX_TOKENS 10

static sqlite3 *db;
static pthread_mutex_t db_lock = PTHREAD_MUTEX_INITIALIZER;

static const char *SCHEMA =
	"CREATE TABLE IF NOT EXISTS TokenInfo ("
	" id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId TEXT, name TEXT, customName TEXT,"
	" serialNumber TEXT, serviceId TEXT, ctf TEXT, messageDisplayDate INTEGER, beginDate INTEGER,"
	" expirationDate INTEGER, rsats TEXT, pinMode TEXT, ctfFlg TEXT, useAuthMode TEXT,"
	" provideAuthMode TEXT, resynchAuthFlg TEXT, ctfUpdateCheckStartDate INTEGER,"
	" brokenDataFlg INTEGER NOT NULL DEFAULT 0);"
	"CREATE TABLE IF NOT EXISTS UiInfo (tokenInfoId INTEGER PRIMARY KEY, fontColor TEXT,"
	" titleFontColor TEXT, captionBgColor TEXT, captionFontColor TEXT);"
	"CREATE TABLE IF NOT EXISTS PictureInfo (tokenInfoId INTEGER NOT NULL, seq INTEGER NOT NULL,"
	" filename TEXT, url TEXT, imageDataForBytes BLOB, otpAddFlg TEXT, PRIMARY KEY (tokenInfoId, seq));"
	"CREATE TABLE IF NOT EXISTS InquiryInfo (tokenInfoId INTEGER PRIMARY KEY, inquiry TEXT,"
	" phoneNumber TEXT, mailAddress TEXT, webSiteUrl TEXT);"
	"CREATE TABLE IF NOT EXISTS CommonData (id INTEGER PRIMARY KEY CHECK (id = 1), appliLockCode TEXT);";
static const char *SCHEMA_USER_IDS =
	"CREATE TABLE IF NOT EXISTS UserIdsManagement (tokenInfoId INTEGER PRIMARY KEY, userId TEXT NOT NULL);";
static const char *SCHEMA_BIOMETRICS_METHOD =
	"CREATE TABLE IF NOT EXISTS BiometricsMethodInfo (tokenInfoId INTEGER NOT NULL, seq INTEGER NOT NULL,"
	" biometricsCode TEXT NOT NULL, PRIMARY KEY (tokenInfoId, seq));";
static const char *SCHEMA_BIOMETRICS_USE =
	"CREATE TABLE IF NOT EXISTS BiometricsUseInfo (tokenInfoId INTEGER PRIMARY KEY, pin TEXT);";

/* ---- errors ---- */

/* Throws OtpException(msg) unless a Java exception is already pending; always returns -1. */
static int throw_otp(JNIEnv *env, const char *msg)
{
	jclass cls;

	if ((*env)->ExceptionCheck(env)) {
		return -1;
	}
	cls = (*env)->FindClass(env, OTP_EXCEPTION);
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, msg);
	}
	return -1;
}

/* Throws OtpException telling what failed, with SQLite's message. */
static int fail(JNIEnv *env, const char *what)
{
	char msg[2048];

	snprintf(msg, sizeof msg, "%s: %s", what, db ? sqlite3_errmsg(db) : "database not open");
	return throw_otp(env, msg);
}

static int need_db(JNIEnv *env)
{
	return db ? 0 : throw_otp(env, "CommonDao: database not open");
}

static int exec_sql(JNIEnv *env, const char *sql)
{
	return sqlite3_exec(db, sql, NULL, NULL, NULL) == SQLITE_OK ? 0 : fail(env, sql);
}

static sqlite3_stmt *prepare(JNIEnv *env, const char *sql)
{
	sqlite3_stmt *st = NULL;

	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) {
		fail(env, sql);
		return NULL;
	}
	return st;
}

/* Steps a statement that returns no rows and finalizes it. */
static int run(JNIEnv *env, sqlite3_stmt *st)
{
	int rc = sqlite3_step(st);

	if (rc != SQLITE_DONE) {
		fail(env, sqlite3_sql(st));
		sqlite3_finalize(st);
		return -1;
	}
	sqlite3_finalize(st);
	return 0;
}

static int begin(JNIEnv *env)
{
	return exec_sql(env, "BEGIN IMMEDIATE");
}

static int end(JNIEnv *env, int rc)
{
	if (rc == 0) {
		return exec_sql(env, "COMMIT");
	}
	sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL);
	return -1;
}

/* ---- Java helpers ---- */

static jobject new_object(JNIEnv *env, const char *cls_name)
{
	jclass cls = (*env)->FindClass(env, cls_name);
	jmethodID init;
	jobject obj;

	if (cls == NULL) {
		return NULL;
	}
	init = (*env)->GetMethodID(env, cls, "<init>", "()V");
	obj = init ? (*env)->NewObject(env, cls, init) : NULL;
	return (*env)->ExceptionCheck(env) ? NULL : obj;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);

	(*env)->DeleteLocalRef(env, cls);
	return m;
}

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jmethodID m = method(env, obj, name, sig);
	jobject v = m ? (*env)->CallObjectMethod(env, obj, m) : NULL;

	return (*env)->ExceptionCheck(env) ? NULL : v;
}

static int call_setter(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value)
{
	jmethodID m = method(env, obj, name, sig);

	if (m == NULL) {
		return -1;
	}
	(*env)->CallVoidMethod(env, obj, m, value);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jobject box_long(JNIEnv *env, jlong v)
{
	jclass cls = (*env)->FindClass(env, "java/lang/Long");
	jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, "valueOf", "(J)Ljava/lang/Long;") : NULL;
	jobject boxed = m ? (*env)->CallStaticObjectMethod(env, cls, m, v) : NULL;

	return (*env)->ExceptionCheck(env) ? NULL : boxed;
}

static int unbox_long(JNIEnv *env, jobject boxed, jlong *out)
{
	jmethodID m = method(env, boxed, "longValue", "()J");

	if (m == NULL) {
		return -1;
	}
	*out = (*env)->CallLongMethod(env, boxed, m);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jobject new_date(JNIEnv *env, jlong millis)
{
	jclass cls = (*env)->FindClass(env, "java/util/Date");
	jmethodID init = cls ? (*env)->GetMethodID(env, cls, "<init>", "(J)V") : NULL;
	jobject date = init ? (*env)->NewObject(env, cls, init, millis) : NULL;

	return (*env)->ExceptionCheck(env) ? NULL : date;
}

static jint list_size(JNIEnv *env, jobject list)
{
	jclass cls = (*env)->FindClass(env, "java/util/List");
	jmethodID m = cls ? (*env)->GetMethodID(env, cls, "size", "()I") : NULL;
	jint size = m ? (*env)->CallIntMethod(env, list, m) : -1;

	return (*env)->ExceptionCheck(env) ? -1 : size;
}

static jobject list_get(JNIEnv *env, jobject list, jint i)
{
	jclass cls = (*env)->FindClass(env, "java/util/List");
	jmethodID m = cls ? (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;") : NULL;
	jobject item = m ? (*env)->CallObjectMethod(env, list, m, i) : NULL;

	return (*env)->ExceptionCheck(env) ? NULL : item;
}

static int list_add(JNIEnv *env, jobject list, jobject item)
{
	jclass cls = (*env)->FindClass(env, "java/util/List");
	jmethodID m = cls ? (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z") : NULL;

	if (m == NULL) {
		return -1;
	}
	(*env)->CallBooleanMethod(env, list, m, item);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* ---- binding and reading values ---- */

static int bind_rc(JNIEnv *env, sqlite3_stmt *st, int rc)
{
	return rc == SQLITE_OK ? 0 : fail(env, sqlite3_sql(st));
}

static int bind_string(JNIEnv *env, sqlite3_stmt *st, int idx, jstring s)
{
	const jchar *chars;
	int rc;

	if (s == NULL) {
		return bind_rc(env, st, sqlite3_bind_null(st, idx));
	}
	chars = (*env)->GetStringChars(env, s, NULL);
	if (chars == NULL) {
		return -1;
	}
	rc = sqlite3_bind_text16(st, idx, chars, (*env)->GetStringLength(env, s) * (int) sizeof(jchar),
			SQLITE_TRANSIENT);
	(*env)->ReleaseStringChars(env, s, chars);
	return bind_rc(env, st, rc);
}

static int bind_chars(JNIEnv *env, sqlite3_stmt *st, int idx, jcharArray a)
{
	jchar *chars;
	jsize len;
	int rc;

	if (a == NULL) {
		return bind_rc(env, st, sqlite3_bind_null(st, idx));
	}
	len = (*env)->GetArrayLength(env, a);
	chars = (*env)->GetCharArrayElements(env, a, NULL);
	if (chars == NULL) {
		return -1;
	}
	rc = sqlite3_bind_text16(st, idx, chars, len * (int) sizeof(jchar), SQLITE_TRANSIENT);
	(*env)->ReleaseCharArrayElements(env, a, chars, JNI_ABORT);
	return bind_rc(env, st, rc);
}

static int bind_bytes(JNIEnv *env, sqlite3_stmt *st, int idx, jbyteArray a)
{
	jbyte *bytes;
	int rc;

	if (a == NULL) {
		return bind_rc(env, st, sqlite3_bind_null(st, idx));
	}
	bytes = (*env)->GetByteArrayElements(env, a, NULL);
	if (bytes == NULL) {
		return -1;
	}
	rc = sqlite3_bind_blob(st, idx, bytes, (*env)->GetArrayLength(env, a), SQLITE_TRANSIENT);
	(*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
	return bind_rc(env, st, rc);
}

static int bind_date(JNIEnv *env, sqlite3_stmt *st, int idx, jobject date)
{
	jmethodID m;
	jlong millis;

	if (date == NULL) {
		return bind_rc(env, st, sqlite3_bind_null(st, idx));
	}
	m = method(env, date, "getTime", "()J");
	if (m == NULL) {
		return -1;
	}
	millis = (*env)->CallLongMethod(env, date, m);
	if ((*env)->ExceptionCheck(env)) {
		return -1;
	}
	return bind_rc(env, st, sqlite3_bind_int64(st, idx, millis));
}

/* Binds a java.lang.Long (null binds SQL NULL). */
static int bind_boxed_long(JNIEnv *env, sqlite3_stmt *st, int idx, jobject boxed)
{
	jlong v;

	if (boxed == NULL) {
		return bind_rc(env, st, sqlite3_bind_null(st, idx));
	}
	if (unbox_long(env, boxed, &v) != 0) {
		return -1;
	}
	return bind_rc(env, st, sqlite3_bind_int64(st, idx, v));
}

static jstring column_string(JNIEnv *env, sqlite3_stmt *st, int col)
{
	const void *text;

	if (sqlite3_column_type(st, col) == SQLITE_NULL) {
		return NULL;
	}
	text = sqlite3_column_text16(st, col);
	return (*env)->NewString(env, text, sqlite3_column_bytes16(st, col) / (int) sizeof(jchar));
}

static jcharArray column_chars(JNIEnv *env, sqlite3_stmt *st, int col)
{
	const void *text;
	jsize len;
	jcharArray a;

	if (sqlite3_column_type(st, col) == SQLITE_NULL) {
		return NULL;
	}
	text = sqlite3_column_text16(st, col);
	len = sqlite3_column_bytes16(st, col) / (int) sizeof(jchar);
	a = (*env)->NewCharArray(env, len);
	if (a != NULL) {
		(*env)->SetCharArrayRegion(env, a, 0, len, text);
	}
	return a;
}

static jbyteArray column_bytes(JNIEnv *env, sqlite3_stmt *st, int col)
{
	const void *blob;
	jsize len;
	jbyteArray a;

	if (sqlite3_column_type(st, col) == SQLITE_NULL) {
		return NULL;
	}
	blob = sqlite3_column_blob(st, col);
	len = sqlite3_column_bytes(st, col);
	a = (*env)->NewByteArray(env, len);
	if (a != NULL && len > 0) {
		(*env)->SetByteArrayRegion(env, a, 0, len, blob);
	}
	return a;
}

/* ---- bean fields, mapped one to one onto columns of the same name ---- */

enum kind { K_STRING, K_CHARS, K_DATE, K_BOOLEAN, K_BYTES };

struct field {
	const char *name;
	enum kind kind;
};

static const struct field TOKEN_FIELDS[] = {
	{ "deviceId", K_STRING }, { "name", K_STRING }, { "customName", K_STRING },
	{ "serialNumber", K_STRING }, { "serviceId", K_CHARS }, { "ctf", K_CHARS },
	{ "messageDisplayDate", K_DATE }, { "beginDate", K_DATE }, { "expirationDate", K_DATE },
	{ "rsats", K_CHARS }, { "pinMode", K_STRING }, { "ctfFlg", K_STRING },
	{ "useAuthMode", K_STRING }, { "provideAuthMode", K_STRING }, { "resynchAuthFlg", K_STRING },
	{ "ctfUpdateCheckStartDate", K_DATE }, { "brokenDataFlg", K_BOOLEAN },
};
static const struct field UI_FIELDS[] = {
	{ "fontColor", K_STRING }, { "titleFontColor", K_STRING },
	{ "captionBgColor", K_STRING }, { "captionFontColor", K_STRING },
};
static const struct field PICTURE_FIELDS[] = {
	{ "filename", K_STRING }, { "url", K_STRING }, { "imageDataForBytes", K_BYTES }, { "otpAddFlg", K_STRING },
};
static const struct field INQUIRY_FIELDS[] = {
	{ "inquiry", K_STRING }, { "phoneNumber", K_STRING }, { "mailAddress", K_STRING }, { "webSiteUrl", K_STRING },
};

#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

struct child {
	const char *table;
	const char *cls;
	const struct field *fields;
	int count;
	int ordered;	/* rows keep list order in a seq column */
};

static const struct child UI_INFO = { "UiInfo", BEAN "UiInfo", UI_FIELDS, COUNT(UI_FIELDS), 0 };
static const struct child PICTURE_INFO = { "PictureInfo", BEAN "PictureInfo", PICTURE_FIELDS, COUNT(PICTURE_FIELDS), 1 };
static const struct child INQUIRY_INFO = { "InquiryInfo", BEAN "InquiryInfo", INQUIRY_FIELDS, COUNT(INQUIRY_FIELDS), 0 };

static const char *type_sig(enum kind kind)
{
	switch (kind) {
	case K_CHARS: return "[C";
	case K_DATE: return "Ljava/util/Date;";
	case K_BOOLEAN: return "Z";
	case K_BYTES: return "[B";
	default: return "Ljava/lang/String;";
	}
}

/* Getter or setter name and signature of field f, e.g. getCtf ()[C or setCtf ([C)V. */
static void accessor(char *name, size_t name_size, char *sig, size_t sig_size, const struct field *f, int setter)
{
	snprintf(name, name_size, "%s%c%s", setter ? "set" : "get", f->name[0] - 'a' + 'A', f->name + 1);
	snprintf(sig, sig_size, setter ? "(%s)V" : "()%s", type_sig(f->kind));
}

/* Reads field f of bean obj with its getter and binds it to parameter idx. */
static int bind_field(JNIEnv *env, sqlite3_stmt *st, int idx, jobject obj, const struct field *f)
{
	char name[64], sig[64];
	jmethodID m;
	jobject v;
	int rc;

	accessor(name, sizeof name, sig, sizeof sig, f, 0);
	m = method(env, obj, name, sig);
	if (m == NULL) {
		return -1;
	}
	if (f->kind == K_BOOLEAN) {
		jboolean b = (*env)->CallBooleanMethod(env, obj, m);

		if ((*env)->ExceptionCheck(env)) {
			return -1;
		}
		return bind_rc(env, st, sqlite3_bind_int(st, idx, b ? 1 : 0));
	}
	v = (*env)->CallObjectMethod(env, obj, m);
	if ((*env)->ExceptionCheck(env)) {
		return -1;
	}
	switch (f->kind) {
	case K_CHARS: rc = bind_chars(env, st, idx, v); break;
	case K_DATE: rc = bind_date(env, st, idx, v); break;
	case K_BYTES: rc = bind_bytes(env, st, idx, v); break;
	default: rc = bind_string(env, st, idx, v); break;
	}
	if (v != NULL) {
		(*env)->DeleteLocalRef(env, v);
	}
	return rc;
}

/* Sets field f of bean obj from column col with its setter. */
static int load_field(JNIEnv *env, sqlite3_stmt *st, int col, jobject obj, const struct field *f)
{
	char name[64], sig[64];
	jmethodID m;
	jobject v = NULL;

	accessor(name, sizeof name, sig, sizeof sig, f, 1);
	m = method(env, obj, name, sig);
	if (m == NULL) {
		return -1;
	}
	if (f->kind == K_BOOLEAN) {
		(*env)->CallVoidMethod(env, obj, m, (jboolean) (sqlite3_column_int(st, col) != 0));
		return (*env)->ExceptionCheck(env) ? -1 : 0;
	}
	if (sqlite3_column_type(st, col) != SQLITE_NULL) {
		switch (f->kind) {
		case K_CHARS: v = column_chars(env, st, col); break;
		case K_DATE: v = new_date(env, sqlite3_column_int64(st, col)); break;
		case K_BYTES: v = column_bytes(env, st, col); break;
		default: v = column_string(env, st, col); break;
		}
		if (v == NULL) {
			return -1;
		}
	}
	(*env)->CallVoidMethod(env, obj, m, v);
	if (v != NULL) {
		(*env)->DeleteLocalRef(env, v);
	}
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int set_token_info_id(JNIEnv *env, jobject obj, jlong id)
{
	jobject boxed = box_long(env, id);
	int rc;

	if (boxed == NULL) {
		return -1;
	}
	rc = call_setter(env, obj, "setTokenInfoId", "(Ljava/lang/Long;)V", boxed);
	(*env)->DeleteLocalRef(env, boxed);
	return rc;
}

/* ---- child records ---- */

static int delete_rows(JNIEnv *env, const char *table, jlong token_id)
{
	char sql[128];
	sqlite3_stmt *st;

	snprintf(sql, sizeof sql, "DELETE FROM %s WHERE tokenInfoId = ?", table);
	st = prepare(env, sql);
	if (st == NULL) {
		return -1;
	}
	if (bind_rc(env, st, sqlite3_bind_int64(st, 1, token_id)) != 0) {
		sqlite3_finalize(st);
		return -1;
	}
	return run(env, st);
}

/* Writes one child bean (seq < 0 for tables without order). */
static int save_child(JNIEnv *env, const struct child *c, jlong token_id, int seq, jobject obj)
{
	char sql[512];
	size_t n;
	sqlite3_stmt *st;
	int i, idx = 1;

	n = (size_t) snprintf(sql, sizeof sql, "INSERT OR REPLACE INTO %s (tokenInfoId%s", c->table,
			c->ordered ? ", seq" : "");
	for (i = 0; i < c->count; i++) {
		n += (size_t) snprintf(sql + n, sizeof sql - n, ", %s", c->fields[i].name);
	}
	n += (size_t) snprintf(sql + n, sizeof sql - n, ") VALUES (?%s", c->ordered ? ", ?" : "");
	for (i = 0; i < c->count; i++) {
		n += (size_t) snprintf(sql + n, sizeof sql - n, ", ?");
	}
	snprintf(sql + n, sizeof sql - n, ")");

	st = prepare(env, sql);
	if (st == NULL) {
		return -1;
	}
	if (bind_rc(env, st, sqlite3_bind_int64(st, idx++, token_id)) != 0
			|| (c->ordered && bind_rc(env, st, sqlite3_bind_int(st, idx++, seq)) != 0)) {
		sqlite3_finalize(st);
		return -1;
	}
	for (i = 0; i < c->count; i++) {
		if (bind_field(env, st, idx++, obj, &c->fields[i]) != 0) {
			sqlite3_finalize(st);
			return -1;
		}
	}
	return run(env, st);
}

/* Replaces the ordered child rows of a token with the beans of list. */
static int save_child_list(JNIEnv *env, const struct child *c, jlong token_id, jobject list)
{
	jint i, size;

	if (delete_rows(env, c->table, token_id) != 0) {
		return -1;
	}
	size = list_size(env, list);
	if ((*env)->ExceptionCheck(env)) {
		return -1;
	}
	for (i = 0; i < size; i++) {
		jobject item = list_get(env, list, i);
		int rc;

		if ((*env)->ExceptionCheck(env)) {
			return -1;
		}
		if (item == NULL) {
			continue;
		}
		rc = save_child(env, c, token_id, i, item);
		(*env)->DeleteLocalRef(env, item);
		if (rc != 0) {
			return -1;
		}
	}
	return 0;
}

/*
 * Reads the child rows of a token. Unordered: one bean, or NULL (no exception) when there is no
 * row. Ordered: an ArrayList of beans in seq order.
 */
static jobject load_child(JNIEnv *env, const struct child *c, jlong token_id)
{
	char sql[512];
	size_t n;
	sqlite3_stmt *st;
	jobject result = NULL;
	int i, rc;

	n = (size_t) snprintf(sql, sizeof sql, "SELECT ");
	for (i = 0; i < c->count; i++) {
		n += (size_t) snprintf(sql + n, sizeof sql - n, "%s%s", i ? ", " : "", c->fields[i].name);
	}
	snprintf(sql + n, sizeof sql - n, " FROM %s WHERE tokenInfoId = ?%s", c->table,
			c->ordered ? " ORDER BY seq" : "");

	if (c->ordered) {
		result = new_object(env, "java/util/ArrayList");
		if (result == NULL) {
			return NULL;
		}
	}
	st = prepare(env, sql);
	if (st == NULL) {
		return NULL;
	}
	if (bind_rc(env, st, sqlite3_bind_int64(st, 1, token_id)) != 0) {
		sqlite3_finalize(st);
		return NULL;
	}
	while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
		jobject obj = new_object(env, c->cls);

		if (obj == NULL || set_token_info_id(env, obj, token_id) != 0) {
			sqlite3_finalize(st);
			return NULL;
		}
		for (i = 0; i < c->count; i++) {
			if (load_field(env, st, i, obj, &c->fields[i]) != 0) {
				sqlite3_finalize(st);
				return NULL;
			}
		}
		if (!c->ordered) {
			result = obj;
			break;
		}
		if (list_add(env, result, obj) != 0) {
			sqlite3_finalize(st);
			return NULL;
		}
		(*env)->DeleteLocalRef(env, obj);
	}
	if (rc != SQLITE_ROW && rc != SQLITE_DONE) {
		fail(env, sql);
		sqlite3_finalize(st);
		return NULL;
	}
	sqlite3_finalize(st);
	return result;
}

/* ---- biometrics ---- */

static int save_biometrics(JNIEnv *env, jlong token_id, jobject info)
{
	jobject codes, use_info;
	sqlite3_stmt *st;
	jint i, size = 0;

	codes = call_object(env, info, "getBiometricsCodeList", "()Ljava/util/List;");
	if ((*env)->ExceptionCheck(env) || delete_rows(env, "BiometricsMethodInfo", token_id) != 0) {
		return -1;
	}
	if (codes != NULL) {
		size = list_size(env, codes);
		if ((*env)->ExceptionCheck(env)) {
			return -1;
		}
	}
	for (i = 0; i < size; i++) {
		jobject code = list_get(env, codes, i);

		if ((*env)->ExceptionCheck(env)) {
			return -1;
		}
		if (code == NULL) {
			continue;
		}
		st = prepare(env, "INSERT INTO BiometricsMethodInfo (tokenInfoId, seq, biometricsCode) VALUES (?, ?, ?)");
		if (st == NULL) {
			return -1;
		}
		if (bind_rc(env, st, sqlite3_bind_int64(st, 1, token_id)) != 0
				|| bind_rc(env, st, sqlite3_bind_int(st, 2, i)) != 0
				|| bind_string(env, st, 3, code) != 0) {
			sqlite3_finalize(st);
			return -1;
		}
		if (run(env, st) != 0) {
			return -1;
		}
		(*env)->DeleteLocalRef(env, code);
	}

	use_info = call_object(env, info, "getBiometricsUseInfo", "()L" BEAN "BiometricsUseInfo;");
	if ((*env)->ExceptionCheck(env)) {
		return -1;
	}
	if (use_info == NULL) {
		/* Nothing given: keep the stored PIN, or start with none. */
		st = prepare(env, "INSERT OR IGNORE INTO BiometricsUseInfo (tokenInfoId, pin) VALUES (?, '')");
		if (st == NULL) {
			return -1;
		}
		if (bind_rc(env, st, sqlite3_bind_int64(st, 1, token_id)) != 0) {
			sqlite3_finalize(st);
			return -1;
		}
		return run(env, st);
	}
	st = prepare(env, "INSERT OR REPLACE INTO BiometricsUseInfo (tokenInfoId, pin) VALUES (?, ?)");
	if (st == NULL) {
		return -1;
	}
	{
		jobject pin = call_object(env, use_info, "getPin", "()Ljava/lang/String;");

		if ((*env)->ExceptionCheck(env)
				|| bind_rc(env, st, sqlite3_bind_int64(st, 1, token_id)) != 0
				|| bind_string(env, st, 2, pin) != 0) {
			sqlite3_finalize(st);
			return -1;
		}
	}
	return run(env, st);
}

/* A token's biometrics record; the use info is set only when a PIN row exists. */
static jobject load_biometrics(JNIEnv *env, jlong token_id)
{
	jobject info, codes;
	sqlite3_stmt *st;
	int rc;

	info = new_object(env, BEAN "BiometricsInfo");
	codes = new_object(env, "java/util/ArrayList");
	if (info == NULL || codes == NULL || set_token_info_id(env, info, token_id) != 0) {
		return NULL;
	}
	st = prepare(env, "SELECT biometricsCode FROM BiometricsMethodInfo WHERE tokenInfoId = ? ORDER BY seq");
	if (st == NULL) {
		return NULL;
	}
	if (bind_rc(env, st, sqlite3_bind_int64(st, 1, token_id)) != 0) {
		sqlite3_finalize(st);
		return NULL;
	}
	while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
		jstring code = column_string(env, st, 0);

		if (code == NULL || list_add(env, codes, code) != 0) {
			sqlite3_finalize(st);
			return NULL;
		}
		(*env)->DeleteLocalRef(env, code);
	}
	sqlite3_finalize(st);
	if (rc != SQLITE_DONE) {
		fail(env, "BiometricsMethodInfo");
		return NULL;
	}
	if (call_setter(env, info, "setBiometricsCodeList", "(Ljava/util/List;)V", codes) != 0) {
		return NULL;
	}

	st = prepare(env, "SELECT pin FROM BiometricsUseInfo WHERE tokenInfoId = ?");
	if (st == NULL) {
		return NULL;
	}
	if (bind_rc(env, st, sqlite3_bind_int64(st, 1, token_id)) != 0) {
		sqlite3_finalize(st);
		return NULL;
	}
	rc = sqlite3_step(st);
	if (rc == SQLITE_ROW) {
		jobject use_info = new_object(env, BEAN "BiometricsUseInfo");
		jstring pin = column_string(env, st, 0);

		if (use_info == NULL || (*env)->ExceptionCheck(env)
				|| call_setter(env, use_info, "setPin", "(Ljava/lang/String;)V", pin) != 0
				|| call_setter(env, info, "setBiometricsUseInfo", "(L" BEAN "BiometricsUseInfo;)V", use_info) != 0) {
			sqlite3_finalize(st);
			return NULL;
		}
	} else if (rc != SQLITE_DONE) {
		fail(env, "BiometricsUseInfo");
		sqlite3_finalize(st);
		return NULL;
	}
	sqlite3_finalize(st);
	return info;
}

/* ---- tokens ---- */

static int token_exists(JNIEnv *env, jlong id, int *exists)
{
	sqlite3_stmt *st = prepare(env, "SELECT 1 FROM TokenInfo WHERE id = ?");
	int rc;

	if (st == NULL) {
		return -1;
	}
	if (bind_rc(env, st, sqlite3_bind_int64(st, 1, id)) != 0) {
		sqlite3_finalize(st);
		return -1;
	}
	rc = sqlite3_step(st);
	sqlite3_finalize(st);
	if (rc != SQLITE_ROW && rc != SQLITE_DONE) {
		return fail(env, "TokenInfo");
	}
	*exists = rc == SQLITE_ROW;
	return 0;
}

/*
 * Writes a token and its child records; a token with an id replaces the stored one. user_id, when
 * given and not empty, is recorded as the user ID of the token; service_id, when given, is stored
 * in place of the token's own service ID. Runs inside the caller's transaction.
 */
static int save_token(JNIEnv *env, jobject token, jstring user_id, jstring service_id, jlong *out_id)
{
	char sql[1024];
	size_t n;
	sqlite3_stmt *st;
	jobject boxed_id, child;
	jlong id = 0;
	int i, idx, exists = 0, count = COUNT(TOKEN_FIELDS);

	boxed_id = call_object(env, token, "getId", "()Ljava/lang/Long;");
	if ((*env)->ExceptionCheck(env)) {
		return -1;
	}
	if (boxed_id != NULL && (unbox_long(env, boxed_id, &id) != 0 || token_exists(env, id, &exists) != 0)) {
		return -1;
	}

	if (exists) {
		n = (size_t) snprintf(sql, sizeof sql, "UPDATE TokenInfo SET ");
		for (i = 0; i < count; i++) {
			n += (size_t) snprintf(sql + n, sizeof sql - n, "%s%s = ?", i ? ", " : "", TOKEN_FIELDS[i].name);
		}
		snprintf(sql + n, sizeof sql - n, " WHERE id = ?");
	} else {
		/* A new token, or one whose id is not stored (it keeps that id). */
		n = (size_t) snprintf(sql, sizeof sql, "INSERT INTO TokenInfo (id");
		for (i = 0; i < count; i++) {
			n += (size_t) snprintf(sql + n, sizeof sql - n, ", %s", TOKEN_FIELDS[i].name);
		}
		n += (size_t) snprintf(sql + n, sizeof sql - n, ") VALUES (?");
		for (i = 0; i < count; i++) {
			n += (size_t) snprintf(sql + n, sizeof sql - n, ", ?");
		}
		snprintf(sql + n, sizeof sql - n, ")");
	}
	st = prepare(env, sql);
	if (st == NULL) {
		return -1;
	}
	idx = 1;
	if (!exists && bind_boxed_long(env, st, idx++, boxed_id) != 0) {
		sqlite3_finalize(st);
		return -1;
	}
	for (i = 0; i < count; i++, idx++) {
		int rc;

		if (service_id != NULL && strcmp(TOKEN_FIELDS[i].name, "serviceId") == 0) {
			rc = bind_string(env, st, idx, service_id);
		} else {
			rc = bind_field(env, st, idx, token, &TOKEN_FIELDS[i]);
		}
		if (rc != 0) {
			sqlite3_finalize(st);
			return -1;
		}
	}
	if (exists && bind_rc(env, st, sqlite3_bind_int64(st, idx, id)) != 0) {
		sqlite3_finalize(st);
		return -1;
	}
	if (run(env, st) != 0) {
		return -1;
	}
	if (!exists) {
		id = sqlite3_last_insert_rowid(db);
	}

	/* Child records: the ones the bean holds replace the stored ones; absent ones stay. */
	child = call_object(env, token, "getUiInfo", "()L" BEAN "UiInfo;");
	if ((*env)->ExceptionCheck(env) || (child != NULL && save_child(env, &UI_INFO, id, -1, child) != 0)) {
		return -1;
	}
	child = call_object(env, token, "getInquiryInfo", "()L" BEAN "InquiryInfo;");
	if ((*env)->ExceptionCheck(env) || (child != NULL && save_child(env, &INQUIRY_INFO, id, -1, child) != 0)) {
		return -1;
	}
	child = call_object(env, token, "getPicList", "()Ljava/util/List;");
	if ((*env)->ExceptionCheck(env) || (child != NULL && save_child_list(env, &PICTURE_INFO, id, child) != 0)) {
		return -1;
	}
	child = call_object(env, token, "getBiometricsInfo", "()L" BEAN "BiometricsInfo;");
	if ((*env)->ExceptionCheck(env)) {
		return -1;
	}
	if (child != NULL) {
		if (save_biometrics(env, id, child) != 0) {
			return -1;
		}
	} else {
		/* Every token has a biometrics record; a new one starts with no codes and no PIN. */
		st = prepare(env, "INSERT OR IGNORE INTO BiometricsUseInfo (tokenInfoId, pin) VALUES (?, '')");
		if (st == NULL) {
			return -1;
		}
		if (bind_rc(env, st, sqlite3_bind_int64(st, 1, id)) != 0) {
			sqlite3_finalize(st);
			return -1;
		}
		if (run(env, st) != 0) {
			return -1;
		}
	}

	if (user_id != NULL && (*env)->GetStringLength(env, user_id) > 0) {
		st = prepare(env, "INSERT OR REPLACE INTO UserIdsManagement (tokenInfoId, userId) VALUES (?, ?)");
		if (st == NULL) {
			return -1;
		}
		if (bind_rc(env, st, sqlite3_bind_int64(st, 1, id)) != 0 || bind_string(env, st, 2, user_id) != 0) {
			sqlite3_finalize(st);
			return -1;
		}
		if (run(env, st) != 0) {
			return -1;
		}
	}
	*out_id = id;
	return 0;
}

/* A token with all its child records, or NULL (no exception) when the id is not stored. */
static jobject load_token(JNIEnv *env, jlong id)
{
	char sql[1024];
	size_t n;
	sqlite3_stmt *st;
	jobject token, boxed, child;
	int i, rc, count = COUNT(TOKEN_FIELDS);

	n = (size_t) snprintf(sql, sizeof sql, "SELECT ");
	for (i = 0; i < count; i++) {
		n += (size_t) snprintf(sql + n, sizeof sql - n, "%s%s", i ? ", " : "", TOKEN_FIELDS[i].name);
	}
	snprintf(sql + n, sizeof sql - n, " FROM TokenInfo WHERE id = ?");
	st = prepare(env, sql);
	if (st == NULL) {
		return NULL;
	}
	if (bind_rc(env, st, sqlite3_bind_int64(st, 1, id)) != 0) {
		sqlite3_finalize(st);
		return NULL;
	}
	rc = sqlite3_step(st);
	if (rc != SQLITE_ROW) {
		if (rc != SQLITE_DONE) {
			fail(env, sql);
		}
		sqlite3_finalize(st);
		return NULL;
	}
	token = new_object(env, BEAN "TokenInfo");
	boxed = box_long(env, id);
	if (token == NULL || boxed == NULL
			|| call_setter(env, token, "setId", "(Ljava/lang/Long;)V", boxed) != 0) {
		sqlite3_finalize(st);
		return NULL;
	}
	for (i = 0; i < count; i++) {
		if (load_field(env, st, i, token, &TOKEN_FIELDS[i]) != 0) {
			sqlite3_finalize(st);
			return NULL;
		}
	}
	sqlite3_finalize(st);

	child = load_child(env, &UI_INFO, id);
	if ((*env)->ExceptionCheck(env) || call_setter(env, token, "setUiInfo", "(L" BEAN "UiInfo;)V", child) != 0) {
		return NULL;
	}
	child = load_child(env, &INQUIRY_INFO, id);
	if ((*env)->ExceptionCheck(env)
			|| call_setter(env, token, "setInquiryInfo", "(L" BEAN "InquiryInfo;)V", child) != 0) {
		return NULL;
	}
	child = load_child(env, &PICTURE_INFO, id);
	if (child == NULL || call_setter(env, token, "setPicList", "(Ljava/util/List;)V", child) != 0) {
		return NULL;
	}
	child = load_biometrics(env, id);
	if (child == NULL
			|| call_setter(env, token, "setBiometricsInfo", "(L" BEAN "BiometricsInfo;)V", child) != 0) {
		return NULL;
	}
	return token;
}

/* All stored tokens in the order they were added, as an ArrayList of TokenInfo. */
static jobject load_token_list(JNIEnv *env)
{
	jobject list;
	sqlite3_stmt *st;
	jlong ids[256];
	int i, rc, count = 0;

	st = prepare(env, "SELECT id FROM TokenInfo ORDER BY id");
	if (st == NULL) {
		return NULL;
	}
	while ((rc = sqlite3_step(st)) == SQLITE_ROW && count < COUNT(ids)) {
		ids[count++] = sqlite3_column_int64(st, 0);
	}
	sqlite3_finalize(st);
	if (rc != SQLITE_ROW && rc != SQLITE_DONE) {
		fail(env, "TokenInfo");
		return NULL;
	}
	list = new_object(env, "java/util/ArrayList");
	if (list == NULL) {
		return NULL;
	}
	for (i = 0; i < count; i++) {
		jobject token = load_token(env, ids[i]);

		if (token == NULL || list_add(env, list, token) != 0) {
			if (!(*env)->ExceptionCheck(env)) {
				fail(env, "TokenInfo");
			}
			return NULL;
		}
		(*env)->DeleteLocalRef(env, token);
	}
	return list;
}

static int delete_token(JNIEnv *env, jlong id)
{
	static const char *const TABLES[] = {
		"UiInfo", "PictureInfo", "InquiryInfo", "UserIdsManagement", "BiometricsMethodInfo", "BiometricsUseInfo",
	};
	sqlite3_stmt *st;
	int i;

	for (i = 0; i < COUNT(TABLES); i++) {
		if (delete_rows(env, TABLES[i], id) != 0) {
			return -1;
		}
	}
	st = prepare(env, "DELETE FROM TokenInfo WHERE id = ?");
	if (st == NULL) {
		return -1;
	}
	if (bind_rc(env, st, sqlite3_bind_int64(st, 1, id)) != 0) {
		sqlite3_finalize(st);
		return -1;
	}
	return run(env, st);
}

static int create_tables(JNIEnv *env)
{
	if (exec_sql(env, SCHEMA) != 0 || exec_sql(env, SCHEMA_USER_IDS) != 0
			|| exec_sql(env, SCHEMA_BIOMETRICS_METHOD) != 0 || exec_sql(env, SCHEMA_BIOMETRICS_USE) != 0) {
		return -1;
	}
	return exec_sql(env, "INSERT OR IGNORE INTO CommonData (id) VALUES (1)");
}

/* Opens (creating when absent) the database file at path, closing any open one first. */
static int open_db(JNIEnv *env, jstring path)
{
	const char *p;
	char dir[4096];
	char *slash;
	int rc;

	if (db != NULL) {
		sqlite3_close_v2(db);
		db = NULL;
	}
	if (path == NULL) {
		return throw_otp(env, "openDatabase: no path");
	}
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL) {
		return -1;
	}
	/* Like Android's database helpers, create the databases folder when it is missing. */
	snprintf(dir, sizeof dir, "%s", p);
	slash = strrchr(dir, '/');
	if (slash != NULL && slash != dir) {
		*slash = '\0';
		if (mkdir(dir, 0700) != 0 && errno != EEXIST) {
			char msg[4200];

			snprintf(msg, sizeof msg, "openDatabase: %s: %s", dir, strerror(errno));
			(*env)->ReleaseStringUTFChars(env, path, p);
			return throw_otp(env, msg);
		}
	}
	rc = sqlite3_open_v2(p, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (rc != SQLITE_OK) {
		fail(env, "openDatabase");
		sqlite3_close_v2(db);
		db = NULL;
		return -1;
	}
	if (create_tables(env) != 0) {
		sqlite3_close_v2(db);
		db = NULL;
		return -1;
	}
	return 0;
}

/* Runs one statement with an optional text parameter and an optional id parameter. */
static int update_column(JNIEnv *env, const char *sql, jobject id, int (*bind)(JNIEnv *, sqlite3_stmt *, int, jobject),
		jobject value)
{
	sqlite3_stmt *st;

	if (need_db(env) != 0) {
		return -1;
	}
	st = prepare(env, sql);
	if (st == NULL) {
		return -1;
	}
	if (bind(env, st, 1, value) != 0 || (id != NULL && bind_boxed_long(env, st, 2, id) != 0)) {
		sqlite3_finalize(st);
		return -1;
	}
	return run(env, st);
}

static int bind_string_obj(JNIEnv *env, sqlite3_stmt *st, int idx, jobject s)
{
	return bind_string(env, st, idx, (jstring) s);
}

/* Single value of the first column of the first row, as a string, or NULL. */
static jstring query_string(JNIEnv *env, const char *sql, jobject id_or_null, jstring text_or_null)
{
	sqlite3_stmt *st;
	jstring result = NULL;
	int rc;

	if (need_db(env) != 0) {
		return NULL;
	}
	st = prepare(env, sql);
	if (st == NULL) {
		return NULL;
	}
	if ((id_or_null != NULL && bind_boxed_long(env, st, 1, id_or_null) != 0)
			|| (text_or_null != NULL && bind_string(env, st, 1, text_or_null) != 0)) {
		sqlite3_finalize(st);
		return NULL;
	}
	rc = sqlite3_step(st);
	if (rc == SQLITE_ROW) {
		result = column_string(env, st, 0);
	} else if (rc != SQLITE_DONE) {
		fail(env, sql);
	}
	sqlite3_finalize(st);
	return result;
}

static jlong query_count(JNIEnv *env, sqlite3_stmt *st)
{
	jlong count = -1;

	if (sqlite3_step(st) == SQLITE_ROW) {
		count = sqlite3_column_int64(st, 0);
	} else {
		fail(env, sqlite3_sql(st));
	}
	sqlite3_finalize(st);
	return count;
}

#define LOCK() pthread_mutex_lock(&db_lock)
#define UNLOCK() pthread_mutex_unlock(&db_lock)

/* ---- the natives ---- */

JNIEXPORT void JNICALL DAO(openDatabase)(JNIEnv *env, jobject self, jstring path)
{
	LOCK();
	open_db(env, path);
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(closeDatabase)(JNIEnv *env, jobject self)
{
	LOCK();
	if (db != NULL) {
		sqlite3_close_v2(db);
		db = NULL;
	}
	UNLOCK();
}

/* Called with the database path (AppSessionUtils.resetAppData): opens a fresh database there. */
JNIEXPORT void JNICALL DAO(initCommonData)(JNIEnv *env, jobject self, jstring db_path)
{
	LOCK();
	open_db(env, db_path);
	UNLOCK();
}

/* Makes sure the open database holds every table and the common-data row; stored data stays. */
JNIEXPORT void JNICALL DAO(initCommonDataForAfterServiceId)(JNIEnv *env, jobject self)
{
	LOCK();
	if (need_db(env) == 0) {
		create_tables(env);
	}
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(createUserIdsManagementTable)(JNIEnv *env, jobject self)
{
	LOCK();
	if (need_db(env) == 0) {
		exec_sql(env, SCHEMA_USER_IDS);
	}
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(createBiometricsMethodInfoTable)(JNIEnv *env, jobject self)
{
	LOCK();
	if (need_db(env) == 0) {
		exec_sql(env, SCHEMA_BIOMETRICS_METHOD);
	}
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(createBiometricsUseInfoTable)(JNIEnv *env, jobject self)
{
	LOCK();
	if (need_db(env) == 0) {
		exec_sql(env, SCHEMA_BIOMETRICS_USE);
	}
	UNLOCK();
}

/* Gives every stored token a user-ID row; tokens from before the table get an empty user ID. */
JNIEXPORT void JNICALL DAO(Migrate_1UserIdsManagement)(JNIEnv *env, jobject self)
{
	LOCK();
	if (need_db(env) == 0 && exec_sql(env, SCHEMA_USER_IDS) == 0) {
		exec_sql(env, "INSERT INTO UserIdsManagement (tokenInfoId, userId) SELECT id, '' FROM TokenInfo"
				" WHERE id NOT IN (SELECT tokenInfoId FROM UserIdsManagement)");
	}
	UNLOCK();
}

/* Whether the user-name table of the old database layout exists. */
JNIEXPORT jboolean JNICALL DAO(isExistCustomNameManagement)(JNIEnv *env, jobject self)
{
	sqlite3_stmt *st;
	jlong count = 0;

	LOCK();
	if (need_db(env) == 0) {
		st = prepare(env, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'CustomNameManagement'");
		if (st != NULL) {
			count = query_count(env, st);
		}
	}
	UNLOCK();
	return count > 0;
}

/* The user name the old layout kept for a service ID, or null. */
JNIEXPORT jstring JNICALL DAO(loadCustomNameFromOldDb)(JNIEnv *env, jobject self, jstring before_service_id)
{
	jstring result = NULL;

	if (DAO(isExistCustomNameManagement)(env, self) && !(*env)->ExceptionCheck(env) && before_service_id != NULL) {
		LOCK();
		result = query_string(env, "SELECT customName FROM CustomNameManagement WHERE serviceId = ?", NULL,
				before_service_id);
		UNLOCK();
	}
	return result;
}

/* 1: a token of this service ID and user ID is stored; 2: MAX_TOKENS tokens are stored; else 0. */
JNIEXPORT jint JNICALL DAO(isTokenAddable)(JNIEnv *env, jobject self, jcharArray service_id, jcharArray user_id)
{
	sqlite3_stmt *st;
	jlong count;
	jint result = -1;

	LOCK();
	if (need_db(env) != 0) {
		goto out;
	}
	if (service_id != NULL && user_id != NULL) {
		st = prepare(env, "SELECT COUNT(*) FROM TokenInfo t JOIN UserIdsManagement u ON u.tokenInfoId = t.id"
				" WHERE t.serviceId = ? AND u.userId = ?");
		if (st == NULL) {
			goto out;
		}
		if (bind_chars(env, st, 1, service_id) != 0 || bind_chars(env, st, 2, user_id) != 0) {
			sqlite3_finalize(st);
			goto out;
		}
		count = query_count(env, st);
		if (count < 0) {
			goto out;
		}
		if (count > 0) {
			result = 1;
			goto out;
		}
	}
	st = prepare(env, "SELECT COUNT(*) FROM TokenInfo");
	if (st == NULL) {
		goto out;
	}
	count = query_count(env, st);
	if (count >= 0) {
		result = count >= MAX_TOKENS ? 2 : 0;
	}
out:
	UNLOCK();
	return result;
}

JNIEXPORT jobject JNICALL DAO(saveToken)(JNIEnv *env, jobject self, jobject token_info, jstring user_id)
{
	jlong id = 0;
	jobject result = NULL;

	LOCK();
	if (need_db(env) == 0 && token_info != NULL && begin(env) == 0
			&& end(env, save_token(env, token_info, user_id, NULL, &id)) == 0) {
		result = box_long(env, id);
	} else if (token_info == NULL) {
		throw_otp(env, "saveToken: no token");
	}
	UNLOCK();
	return result;
}

/* Saves each TokenInfo of the list, stored under the given service ID when one is given. */
static void save_token_list(JNIEnv *env, jobject tokens, jstring service_id)
{
	jint i, size;
	int rc = 0;

	LOCK();
	if (need_db(env) != 0 || tokens == NULL || begin(env) != 0) {
		UNLOCK();
		return;
	}
	size = list_size(env, tokens);
	for (i = 0; rc == 0 && i < size && !(*env)->ExceptionCheck(env); i++) {
		jobject token = list_get(env, tokens, i);
		jlong id;

		if (token == NULL) {
			continue;
		}
		rc = save_token(env, token, NULL, service_id, &id);
		if (rc == 0) {
			jobject boxed = box_long(env, id);

			rc = boxed ? call_setter(env, token, "setId", "(Ljava/lang/Long;)V", boxed) : -1;
		}
		(*env)->DeleteLocalRef(env, token);
	}
	end(env, (*env)->ExceptionCheck(env) ? -1 : rc);
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(saveTokenListForBeforeServiceId)(JNIEnv *env, jobject self, jobject tokens, jstring service_id)
{
	save_token_list(env, tokens, service_id);
}

JNIEXPORT void JNICALL DAO(saveTokenListForAfterServiceId)(JNIEnv *env, jobject self, jobject tokens, jstring service_id)
{
	save_token_list(env, tokens, service_id);
}

JNIEXPORT jobject JNICALL DAO(loadTokenList)(JNIEnv *env, jobject self)
{
	jobject result = NULL;

	LOCK();
	if (need_db(env) == 0) {
		result = load_token_list(env);
	}
	UNLOCK();
	return result;
}

JNIEXPORT jobject JNICALL DAO(loadTokenDetailList)(JNIEnv *env, jobject self)
{
	return DAO(loadTokenList)(env, self);
}

JNIEXPORT jobject JNICALL DAO(loadTokenDetail)(JNIEnv *env, jobject self, jobject token_id)
{
	jobject result = NULL;
	jlong id;

	LOCK();
	if (need_db(env) == 0 && token_id != NULL && unbox_long(env, token_id, &id) == 0) {
		result = load_token(env, id);
	}
	UNLOCK();
	return result;
}

JNIEXPORT jstring JNICALL DAO(loadTokenSerialNumber)(JNIEnv *env, jobject self, jobject token_id)
{
	jstring result = NULL;

	LOCK();
	if (token_id != NULL) {
		result = query_string(env, "SELECT serialNumber FROM TokenInfo WHERE id = ?", token_id, NULL);
	}
	UNLOCK();
	return result;
}

JNIEXPORT void JNICALL DAO(deleteToken)(JNIEnv *env, jobject self, jobject token_id)
{
	jlong id;

	LOCK();
	if (need_db(env) == 0 && token_id != NULL && unbox_long(env, token_id, &id) == 0 && begin(env) == 0) {
		end(env, delete_token(env, id));
	}
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(saveBiometricsInfo)(JNIEnv *env, jobject self, jobject info)
{
	jobject boxed;
	jlong id;
	int exists = 0;

	LOCK();
	if (need_db(env) != 0) {
		goto out;
	}
	boxed = info ? call_object(env, info, "getTokenInfoId", "()Ljava/lang/Long;") : NULL;
	if ((*env)->ExceptionCheck(env)) {
		goto out;
	}
	if (boxed == NULL || unbox_long(env, boxed, &id) != 0 || token_exists(env, id, &exists) != 0 || !exists) {
		throw_otp(env, "saveBiometricsInfo: no such token");
		goto out;
	}
	if (begin(env) == 0) {
		end(env, save_biometrics(env, id, info));
	}
out:
	UNLOCK();
}

JNIEXPORT jobject JNICALL DAO(loadBiometricsInfo)(JNIEnv *env, jobject self, jobject token_id)
{
	jobject result = NULL;
	jlong id;
	int exists = 0;

	LOCK();
	if (need_db(env) == 0 && token_id != NULL && unbox_long(env, token_id, &id) == 0
			&& token_exists(env, id, &exists) == 0 && exists) {
		result = load_biometrics(env, id);
	}
	UNLOCK();
	return result;
}

/*
 * Turns a biometrics method (code, e.g. "01") off for every token. A token left with no method
 * keeps no PIN for biometrics use either.
 */
JNIEXPORT void JNICALL DAO(disableBiometricsInfo)(JNIEnv *env, jobject self, jstring code)
{
	int rc;

	LOCK();
	if (need_db(env) == 0 && begin(env) == 0) {
		rc = update_column(env, "DELETE FROM BiometricsMethodInfo WHERE biometricsCode = ?", NULL,
				bind_string_obj, code);
		if (rc == 0) {
			rc = exec_sql(env, "UPDATE BiometricsUseInfo SET pin = '' WHERE tokenInfoId NOT IN"
					" (SELECT tokenInfoId FROM BiometricsMethodInfo)");
		}
		end(env, rc);
	}
	UNLOCK();
}

JNIEXPORT jstring JNICALL DAO(loadAppliLockCode)(JNIEnv *env, jobject self)
{
	jstring result;

	LOCK();
	result = query_string(env, "SELECT appliLockCode FROM CommonData WHERE id = 1", NULL, NULL);
	UNLOCK();
	return result;
}

JNIEXPORT void JNICALL DAO(updateAppliLockCode)(JNIEnv *env, jobject self, jstring code)
{
	LOCK();
	update_column(env, "INSERT OR REPLACE INTO CommonData (id, appliLockCode) VALUES (1, ?)", NULL,
			bind_string_obj, code);
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(deleteAppliLockCode)(JNIEnv *env, jobject self)
{
	LOCK();
	if (need_db(env) == 0) {
		exec_sql(env, "INSERT OR REPLACE INTO CommonData (id, appliLockCode) VALUES (1, NULL)");
	}
	UNLOCK();
}

static int bind_date_obj(JNIEnv *env, sqlite3_stmt *st, int idx, jobject date)
{
	return bind_date(env, st, idx, date);
}

JNIEXPORT void JNICALL DAO(updateCtfUpdateCheckStartDate)(JNIEnv *env, jobject self, jobject id, jobject date)
{
	LOCK();
	update_column(env, "UPDATE TokenInfo SET ctfUpdateCheckStartDate = ? WHERE id = ?", id, bind_date_obj, date);
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(updateMessageDisplayDate)(JNIEnv *env, jobject self, jobject id, jobject date)
{
	LOCK();
	update_column(env, "UPDATE TokenInfo SET messageDisplayDate = ? WHERE id = ?", id, bind_date_obj, date);
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(updateUseAuthMode)(JNIEnv *env, jobject self, jobject id, jstring mode)
{
	LOCK();
	update_column(env, "UPDATE TokenInfo SET useAuthMode = ? WHERE id = ?", id, bind_string_obj, mode);
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(updateDeviceId)(JNIEnv *env, jobject self, jobject id, jstring device_id)
{
	LOCK();
	update_column(env, "UPDATE TokenInfo SET deviceId = ? WHERE id = ?", id, bind_string_obj, device_id);
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(updateCustomName)(JNIEnv *env, jobject self, jobject id, jstring custom_name)
{
	LOCK();
	update_column(env, "UPDATE TokenInfo SET customName = ? WHERE id = ?", id, bind_string_obj, custom_name);
	UNLOCK();
}

JNIEXPORT void JNICALL DAO(updateBrokenDataFlg)(JNIEnv *env, jobject self, jobject id, jboolean flg)
{
	sqlite3_stmt *st;

	LOCK();
	if (need_db(env) == 0 && (st = prepare(env, "UPDATE TokenInfo SET brokenDataFlg = ? WHERE id = ?")) != NULL) {
		if (bind_rc(env, st, sqlite3_bind_int(st, 1, flg ? 1 : 0)) != 0 || bind_boxed_long(env, st, 2, id) != 0) {
			sqlite3_finalize(st);
		} else {
			run(env, st);
		}
	}
	UNLOCK();
}
