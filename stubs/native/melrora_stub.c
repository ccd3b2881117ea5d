/*
 * A plain stand-in for the native voice engine (libnewaudio), so that the Java side of the SDK
 * runs without it. It is NOT an engine: nothing is captured, encoded, sent, received or played.
 *
 * It carries only the JNI functions that the Java code calls. Each call writes one line to
 * stderr with its name and arguments. It keeps the MelroRaJniProxy from melrora_createSdkIns and
 * calls back only where an engine's result follows from the input: melrora_start reports the
 * media server connected, start_karaoke reports whether the file opened, stop_karaoke a stop
 * when one was playing; set_record_path checks the directory; AudioParams' pushed values are
 * kept in a table and read back. libmjcommonlib.so and libmjutil.so are built empty beside it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <ctype.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define PROXY(ret, name) JNIEXPORT ret JNICALL Java_com_melrora_mediasdk_MelroRaJniProxy_##name
#define B(v) ((v) ? "true" : "false")
#define OR_NULL(s) ((s) ? (s) : "null")
/* AudioParams holds 50 values; larger indices are ignored. */
#define TABLE_SIZE 64

/* The MelroRaJniProxy of the live instance (a global reference), for callbacks. */
static jobject proxy;
static int karaoke_playing;
/* AudioParams values pushed by setAudioParams, and which indices have been pushed. */
static jint table[TABLE_SIZE];
static char held[TABLE_SIZE];

/* Writes one whole line, so that lines from several threads do not mix. */
static void say(const char *fmt, ...)
{
	char line[8192];
	va_list ap;

	va_start(ap, fmt);
	vsnprintf(line, sizeof(line), fmt, ap);
	va_end(ap);
	fprintf(stderr, "[melrora-stub] %s\n", line);
}

/* Appends to the text in buf, dropping what does not fit. */
static void put(char *buf, size_t size, const char *fmt, ...)
{
	size_t len = strlen(buf);
	va_list ap;

	va_start(ap, fmt);
	vsnprintf(buf + len, size - len, fmt, ap);
	va_end(ap);
}

/* Copies a Java string into buf; NULL for a null string. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;

	if (s == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

/* Bytes as text, with '.' for what cannot be printed. */
static const char *bytes(JNIEnv *env, jbyteArray a, char *buf, size_t size)
{
	jsize n, i;
	jbyte *b;

	if (a == NULL)
		return "null";
	n = (*env)->GetArrayLength(env, a);
	b = (*env)->GetByteArrayElements(env, a, NULL);
	buf[0] = '\0';
	put(buf, size, "\"");
	for (i = 0; i < n; i++)
		put(buf, size, "%c", isprint((unsigned char)b[i]) ? b[i] : '.');
	put(buf, size, "\"");
	(*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
	return buf;
}

static const char *ints(JNIEnv *env, jintArray a, char *buf, size_t size)
{
	jsize n, i;
	jint *v;

	if (a == NULL)
		return "null";
	n = (*env)->GetArrayLength(env, a);
	v = (*env)->GetIntArrayElements(env, a, NULL);
	buf[0] = '\0';
	put(buf, size, "{");
	for (i = 0; i < n; i++)
		put(buf, size, i ? ",%d" : "%d", v[i]);
	put(buf, size, "}");
	(*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
	return buf;
}

static const char *shorts2(JNIEnv *env, jobjectArray a, char *buf, size_t size)
{
	jsize n, m, i, j;
	jshortArray row;
	jshort *v;

	if (a == NULL)
		return "null";
	n = (*env)->GetArrayLength(env, a);
	buf[0] = '\0';
	put(buf, size, "{");
	for (i = 0; i < n; i++) {
		row = (jshortArray)(*env)->GetObjectArrayElement(env, a, i);
		put(buf, size, i ? ",{" : "{");
		if (row != NULL) {
			m = (*env)->GetArrayLength(env, row);
			v = (*env)->GetShortArrayElements(env, row, NULL);
			for (j = 0; j < m; j++)
				put(buf, size, j ? ",%d" : "%d", v[j]);
			(*env)->ReleaseShortArrayElements(env, row, v, JNI_ABORT);
			(*env)->DeleteLocalRef(env, row);
		}
		put(buf, size, "}");
	}
	put(buf, size, "}");
	return buf;
}

/* Calls void method(int) on the kept MelroRaJniProxy, if there is one. */
static void callback(JNIEnv *env, const char *method, jint arg)
{
	jclass cls;

	if (proxy == NULL)
		return;
	cls = (*env)->GetObjectClass(env, proxy);
	(*env)->CallVoidMethod(env, proxy, (*env)->GetMethodID(env, cls, method, "(I)V"), arg);
	(*env)->DeleteLocalRef(env, cls);
}

/* ---- MelroRaJniProxy: the SDK instance ---- */

PROXY(void, melrora_1createSdkIns)(JNIEnv *env, jobject thiz)
{
	say("melrora_createSdkIns()");
	if (proxy != NULL)
		(*env)->DeleteGlobalRef(env, proxy);
	proxy = (*env)->NewGlobalRef(env, thiz);
}

PROXY(void, melrora_1releaseSdkIns)(JNIEnv *env, jobject thiz)
{
	say("melrora_releaseSdkIns()");
	if (proxy != NULL)
		(*env)->DeleteGlobalRef(env, proxy);
	proxy = NULL;
	karaoke_playing = 0;
}

PROXY(void, melrora_1set_1build_1info)(JNIEnv *env, jclass cls, jint versionCode, jstring versionName,
		jstring srcroot, jboolean isQgbSdk, jstring extParams)
{
	char n[256], s[256], e[256];

	say("melrora_set_build_info(%d, %s, %s, %s, %s)", versionCode, OR_NULL(str(env, versionName, n, sizeof(n))),
			OR_NULL(str(env, srcroot, s, sizeof(s))), B(isQgbSdk), OR_NULL(str(env, extParams, e, sizeof(e))));
}

PROXY(void, melrora_1log_1write)(JNIEnv *env, jclass cls, jstring msg)
{
	char m[4096];

	say("melrora_log_write(%s)", OR_NULL(str(env, msg, m, sizeof(m))));
}

PROXY(void, melrora_1set_1machine_1info)(JNIEnv *env, jobject thiz, jbyteArray info, jbyteArray info2)
{
	char a[256], b[256];

	say("melrora_set_machine_info(%s, %s)", bytes(env, info, a, sizeof(a)), bytes(env, info2, b, sizeof(b)));
}

PROXY(void, melrora_1prepare)(JNIEnv *env, jobject thiz, jint appId, jint userId, jint session,
		jbyteArray ip3List, jbyteArray ipBuf, jint version, jint ipType, jbyte audioPlayerType,
		jintArray ip2List, jobjectArray ssrcList, jobjectArray playerSsrcList)
{
	char a[256], b[256], c[256], d[256], e[256];

	say("melrora_prepare(%d, %d, %d, %s, %s, %d, %d, %d, %s, %s, %s)", appId, userId, session,
			bytes(env, ip3List, a, sizeof(a)), bytes(env, ipBuf, b, sizeof(b)), version, ipType,
			audioPlayerType, ints(env, ip2List, c, sizeof(c)), shorts2(env, ssrcList, d, sizeof(d)),
			shorts2(env, playerSsrcList, e, sizeof(e)));
}

PROXY(void, melrora_1start)(JNIEnv *env, jobject thiz)
{
	say("melrora_start()");
	/* Type 0: connected to the media server. */
	callback(env, "onMsgCallBack", 0);
}

PROXY(void, melrora_1stop)(JNIEnv *env, jobject thiz)
{
	say("melrora_stop()");
}

PROXY(jboolean, melrora_1set_1record_1path)(JNIEnv *env, jobject thiz, jstring dir, jstring entry)
{
	char d[4096], e[1024];
	struct stat st;
	const char *path = str(env, dir, d, sizeof(d));
	jboolean ok = path != NULL && stat(path, &st) == 0 && S_ISDIR(st.st_mode) && access(path, W_OK) == 0;

	say("melrora_set_record_path(%s, %s) = %s", OR_NULL(path), OR_NULL(str(env, entry, e, sizeof(e))), B(ok));
	return ok;
}

PROXY(void, melrora_1start_1capture)(JNIEnv *env, jobject thiz)
{
	say("melrora_start_capture()");
}

PROXY(void, melrora_1stop_1capture)(JNIEnv *env, jobject thiz)
{
	say("melrora_stop_capture()");
}

PROXY(void, melrora_1start_1send)(JNIEnv *env, jobject thiz, jint udpType)
{
	say("melrora_start_send(%d)", udpType);
}

PROXY(void, melrora_1stop_1send)(JNIEnv *env, jobject thiz, jint udpType)
{
	say("melrora_stop_send(%d)", udpType);
}

PROXY(void, melrora_1start_1recv)(JNIEnv *env, jobject thiz)
{
	say("melrora_start_recv()");
}

PROXY(void, melrora_1stop_1recv)(JNIEnv *env, jobject thiz)
{
	say("melrora_stop_recv()");
}

/* ---- karaoke ---- */

PROXY(void, melrora_1start_1karaoke)(JNIEnv *env, jobject thiz, jstring path)
{
	char p[4096];
	const char *file = str(env, path, p, sizeof(p));
	FILE *f = file != NULL ? fopen(file, "rb") : NULL;

	say("melrora_start_karaoke(%s)", OR_NULL(file));
	karaoke_playing = f != NULL;
	if (f != NULL) {
		fclose(f);
		callback(env, "onKaraokePlayerStart", 0);
	}
	else {
		/* -1: the file cannot be played. */
		callback(env, "onKaraokePlayerStop", -1);
	}
}

PROXY(void, melrora_1stop_1karaoke)(JNIEnv *env, jobject thiz)
{
	say("melrora_stop_karaoke()");
	if (karaoke_playing) {
		karaoke_playing = 0;
		/* 1: stopped because stop was called. */
		callback(env, "onKaraokePlayerStop", 1);
	}
}

PROXY(void, melrora_1pause_1karaoke)(JNIEnv *env, jobject thiz)
{
	say("melrora_pause_karaoke()");
}

PROXY(void, melrora_1resume_1karaoke)(JNIEnv *env, jobject thiz)
{
	say("melrora_resume_karaoke()");
}

PROXY(void, melrora_1set_1karaoke_1volume)(JNIEnv *env, jobject thiz, jint volume)
{
	say("melrora_set_karaoke_volume(%d)", volume);
}

/* ---- settings that are only recorded ---- */

PROXY(void, melrora_1set_1vad_1config)(JNIEnv *env, jobject thiz, jint vadType, jint vadLevel)
{
	say("melrora_set_vad_config(%d, %d)", vadType, vadLevel);
}

PROXY(void, melrora_1set_1local_1vad_1config)(JNIEnv *env, jobject thiz, jint vadType, jint vadLevel)
{
	say("melrora_set_local_vad_config(%d, %d)", vadType, vadLevel);
}

PROXY(void, melrora_1switch_1to_1speaker)(JNIEnv *env, jobject thiz, jboolean toDefault)
{
	say("melrora_switch_to_speaker(%s)", B(toDefault));
}

PROXY(void, melrora_1set_1new_1encoder_1type)(JNIEnv *env, jobject thiz, jint type)
{
	say("melrora_set_new_encoder_type(%d)", type);
}

PROXY(void, melrora_1set_1use_1stereo_1player)(JNIEnv *env, jobject thiz, jboolean isStereo)
{
	say("melrora_set_use_stereo_player(%s)", B(isStereo));
}

PROXY(void, melrora_1set_1is_1group_1call)(JNIEnv *env, jobject thiz, jboolean isGroupCall)
{
	say("melrora_set_is_group_call(%s)", B(isGroupCall));
}

PROXY(void, melrora_1enable_1compact_1voice_1header)(JNIEnv *env, jobject thiz, jboolean headerCompact)
{
	say("melrora_enable_compact_voice_header(%s)", B(headerCompact));
}

PROXY(void, melrora_1set_1is_1caller)(JNIEnv *env, jobject thiz, jboolean isCaller)
{
	say("melrora_set_is_caller(%s)", B(isCaller));
}

PROXY(void, melrora_1mute_1me)(JNIEnv *env, jobject thiz, jboolean mute)
{
	say("melrora_mute_me(%s)", B(mute));
}

PROXY(void, melrora_1mute_1player)(JNIEnv *env, jobject thiz, jboolean mute)
{
	say("melrora_mute_player(%s)", B(mute));
}

PROXY(void, melrora_1enable_1send_1double_1voice)(JNIEnv *env, jobject thiz, jboolean doubleVoice)
{
	say("melrora_enable_send_double_voice(%s)", B(doubleVoice));
}

PROXY(void, melrora_1enable_1app_1rs)(JNIEnv *env, jobject thiz, jboolean enable)
{
	say("melrora_enable_app_rs(%s)", B(enable));
}

PROXY(void, melrora_1enable_1new_1rs)(JNIEnv *env, jobject thiz, jboolean enable)
{
	say("melrora_enable_new_rs(%s)", B(enable));
}

PROXY(jint, melrora_1enable_1audio_1loop)(JNIEnv *env, jobject thiz, jboolean flag)
{
	say("melrora_enable_audio_loop(%s)", B(flag));
	return 0;
}

PROXY(void, melrora_1set_1max_1player_1count)(JNIEnv *env, jobject thiz, jint count)
{
	say("melrora_set_max_player_count(%d)", count);
}

PROXY(void, melrora_1enable_1peer_1alive_1check)(JNIEnv *env, jobject thiz, jboolean enable, jint timeout)
{
	say("melrora_enable_peer_alive_check(%s, %d)", B(enable), timeout);
}

PROXY(void, melrora_1update_1peers_1network_1type)(JNIEnv *env, jobject thiz, jint type, jint natType)
{
	say("melrora_update_peers_network_type(%d, %d)", type, natType);
}

PROXY(void, melrora_1update_1localIp)(JNIEnv *env, jobject thiz, jint ip)
{
	say("melrora_update_localIp(%d)", ip);
}

/* ---- AudioParams ---- */

/*
 * For each index marked in changedParamIndices[0..changedParamNum), copies params[i] into the
 * table (toTable) or the table's value back into params[i] when the table holds one.
 */
static void exchange_params(JNIEnv *env, jobject thiz, int toTable)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jintArray pa = (jintArray)(*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "params", "[I"));
	jintArray ia = (jintArray)(*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, cls, "changedParamIndices", "[I"));
	jint num = (*env)->GetIntField(env, thiz, (*env)->GetFieldID(env, cls, "changedParamNum", "I"));
	jsize plen = (*env)->GetArrayLength(env, pa), ilen = (*env)->GetArrayLength(env, ia);
	jint *p = (*env)->GetIntArrayElements(env, pa, NULL);
	jint *idx = (*env)->GetIntArrayElements(env, ia, NULL);
	char done[2048] = "";
	jint i, k;

	for (i = 0; i < num && i < ilen; i++) {
		k = idx[i];
		if (k < 0 || k >= plen || k >= TABLE_SIZE || (!toTable && !held[k]))
			continue;
		if (toTable) {
			table[k] = p[k];
			held[k] = 1;
		}
		else {
			p[k] = table[k];
		}
		put(done, sizeof(done), done[0] ? ", %d:%d" : "%d:%d", k, p[k]);
	}
	(*env)->ReleaseIntArrayElements(env, ia, idx, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, pa, p, toTable ? JNI_ABORT : 0);
	(*env)->DeleteLocalRef(env, cls);
	say("AudioParams.%s({%s})", toTable ? "setAudioParams" : "getAudioParams", done);
}

JNIEXPORT void JNICALL Java_com_melrora_audio_cap_AudioParams_setAudioParams(JNIEnv *env, jobject thiz)
{
	exchange_params(env, thiz, 1);
}

JNIEXPORT void JNICALL Java_com_melrora_audio_cap_AudioParams_getAudioParams(JNIEnv *env, jobject thiz)
{
	exchange_params(env, thiz, 0);
}

JNIEXPORT void JNICALL Java_com_melrora_audio_cap_AudioParams_enableLowVoiceSuppression(JNIEnv *env, jobject thiz)
{
	say("AudioParams.enableLowVoiceSuppression()");
}

JNIEXPORT void JNICALL Java_com_melrora_audio_cap_AudioParams_disableLowVoiceSuppression(JNIEnv *env, jobject thiz)
{
	say("AudioParams.disableLowVoiceSuppression()");
}

/* The AEC delay is params index 1. */
JNIEXPORT jint JNICALL Java_com_melrora_audio_cap_AudioParams_fetchAecInitDelay(JNIEnv *env, jobject thiz)
{
	jint delay = held[1] ? table[1] : -1;

	say("AudioParams.fetchAecInitDelay() = %d", delay);
	return delay;
}

/* ---- AudioProcessConfig, NativeCrashLogger, hardware codecs ---- */

JNIEXPORT void JNICALL Java_com_melrora_audio_cap_AudioProcessConfig_enableAGC(JNIEnv *env, jclass cls, jboolean enable)
{
	say("AudioProcessConfig.enableAGC(%s)", B(enable));
}

JNIEXPORT void JNICALL Java_com_melrora_audio_cap_AudioProcessConfig_enableAecm(JNIEnv *env, jclass cls, jboolean enable)
{
	say("AudioProcessConfig.enableAecm(%s)", B(enable));
}

JNIEXPORT void JNICALL Java_com_melrora_audio_cap_AudioProcessConfig_setAecmRoutingMode(JNIEnv *env, jclass cls, jint mode)
{
	say("AudioProcessConfig.setAecmRoutingMode(%d)", mode);
}

JNIEXPORT void JNICALL Java_com_melrora_util_NativeCrashLogger_nativeInit(JNIEnv *env, jclass cls, jstring crashLogDir)
{
	char d[4096];

	say("NativeCrashLogger.nativeInit(%s)", OR_NULL(str(env, crashLogDir, d, sizeof(d))));
}
