/*
 * Stand-in for the native game engine (C/C++, not part of this repository). It implements each
 * native method of the Java side by writing the call and its arguments to the Android log, tag
 * "engine", through android.util.Log. It calls nothing back.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

static void engine_log(JNIEnv *env, const char *format, ...)
{
	char line[4096];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof(line), format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring message = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, d, tag, message);
	(*env)->DeleteLocalRef(env, message);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Holds a Java string's characters for one log call; null prints as "null". */
typedef struct { JNIEnv *env; jstring string; const char *chars; } text;

static text text_of(JNIEnv *env, jstring string)
{
	text t = { env, string, string ? (*env)->GetStringUTFChars(env, string, NULL) : "null" };
	return t;
}

static void text_release(text t)
{
	if (t.string)
		(*t.env)->ReleaseStringUTFChars(t.env, t.string, t.chars);
}

/* com.norrivik.payment.openiab.OpenIABPaymentSystem */

JNIEXPORT void JNICALL Java_com_norrivik_payment_openiab_OpenIABPaymentSystem_onCancel(JNIEnv *env, jobject self, jstring name)
{
	text n = text_of(env, name);
	engine_log(env, "onCancel(%s)", n.chars);
	text_release(n);
}

JNIEXPORT void JNICALL Java_com_norrivik_payment_openiab_OpenIABPaymentSystem_onError(JNIEnv *env, jobject self, jstring name, jint errorCode, jstring errorMessage)
{
	text n = text_of(env, name), m = text_of(env, errorMessage);
	engine_log(env, "onError(%s, %d, %s)", n.chars, (int) errorCode, m.chars);
	text_release(n);
	text_release(m);
}

JNIEXPORT void JNICALL Java_com_norrivik_payment_openiab_OpenIABPaymentSystem_onPurchase(JNIEnv *env, jobject self, jstring innerName, jint multiplier, jlong internalId, jstring signature, jstring json, jstring orderId)
{
	text n = text_of(env, innerName), s = text_of(env, signature), j = text_of(env, json), o = text_of(env, orderId);
	engine_log(env, "onPurchase(%s, %d, %lld, %s, %s, %s)", n.chars, (int) multiplier, (long long) internalId, s.chars, j.chars, o.chars);
	text_release(n);
	text_release(s);
	text_release(j);
	text_release(o);
}

JNIEXPORT void JNICALL Java_com_norrivik_payment_openiab_OpenIABPaymentSystem_onVerify(JNIEnv *env, jobject self, jstring innerName, jlong internalId, jstring signature, jstring json, jstring orderId)
{
	text n = text_of(env, innerName), s = text_of(env, signature), j = text_of(env, json), o = text_of(env, orderId);
	engine_log(env, "onVerify(%s, %lld, %s, %s, %s)", n.chars, (long long) internalId, s.chars, j.chars, o.chars);
	text_release(n);
	text_release(s);
	text_release(j);
	text_release(o);
}

JNIEXPORT void JNICALL Java_com_norrivik_payment_openiab_OpenIABPaymentSystem_updateSkuDetails(JNIEnv *env, jobject self, jstring innerName, jstring localizedPrice, jstring description, jstring priceCurrency, jdouble price)
{
	text n = text_of(env, innerName), l = text_of(env, localizedPrice), d = text_of(env, description), c = text_of(env, priceCurrency);
	engine_log(env, "updateSkuDetails(%s, %s, %s, %s, %.2f)", n.chars, l.chars, d.chars, c.chars, (double) price);
	text_release(n);
	text_release(l);
	text_release(d);
	text_release(c);
}

/* com.norrivik.engine.ads.AdManagerFairBid */

JNIEXPORT void JNICALL Java_com_norrivik_engine_ads_AdManagerFairBid_adLoaded(JNIEnv *env, jobject self)
{
	engine_log(env, "adLoaded()");
}

JNIEXPORT void JNICALL Java_com_norrivik_engine_ads_AdManagerFairBid_adNotLoaded(JNIEnv *env, jobject self)
{
	engine_log(env, "adNotLoaded()");
}

JNIEXPORT void JNICALL Java_com_norrivik_engine_ads_AdManagerFairBid_videoWatchComplete(JNIEnv *env, jobject self)
{
	engine_log(env, "videoWatchComplete()");
}

JNIEXPORT void JNICALL Java_com_norrivik_engine_ads_AdManagerFairBid_videoWatchInterrupt(JNIEnv *env, jobject self)
{
	engine_log(env, "videoWatchInterrupt()");
}

JNIEXPORT void JNICALL Java_com_norrivik_engine_ads_AdManagerFairBid_onErrorOccurred(JNIEnv *env, jobject self, jstring data)
{
	text d = text_of(env, data);
	engine_log(env, "onErrorOccurred(%s)", d.chars);
	text_release(d);
}

/* com.norrivik.engine.NativeEngineCallbacks */

JNIEXPORT void JNICALL Java_com_norrivik_engine_NativeEngineCallbacks_destroy(JNIEnv *env, jclass type)
{
	engine_log(env, "destroy()");
}
