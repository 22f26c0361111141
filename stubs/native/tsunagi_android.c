/*
 * Stand-in for libtsunagi_android, the app's native UI renderer and mesh VPN engine, which this
 * repository does not hold. It renders nothing and runs no VPN. Each call of Native appends one
 * line, its name and arguments (objects by class name, strings quoted), to the file named by the
 * environment variable TSUNAGI_NATIVE_LOG, or prints it to standard output when that is unset.
 * Beyond that it keeps the instance handles that start hands out and makes the engine's and the
 * UI's calls back into MeshVpn and MeshSurface.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define MAX_INSTANCES 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* The service of each running handle; handles count up from 1, and 0 means that start failed. */
static jobject services[MAX_INSTANCES];
static jlong last_handle;
/* A touch, key, input or back arrived since the last draw. */
static int dirty;

static void record(const char *format, ...) {
  const char *path = getenv("TSUNAGI_NATIVE_LOG");
  pthread_mutex_lock(&lock);
  FILE *out = path ? fopen(path, "a") : stdout;
  if (out) {
    va_list args;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (path) fclose(out); else fflush(out);
  }
  pthread_mutex_unlock(&lock);
}

/* A Java string as UTF-8, quoted or not, in a buffer that the caller frees. */
static char *text(JNIEnv *env, jstring s, int quoted) {
  jsize n = (*env)->GetStringUTFLength(env, s);
  char *t = malloc(n + 3), *p = t;
  if (quoted) *p++ = '"';
  (*env)->GetStringUTFRegion(env, s, 0, (*env)->GetStringLength(env, s), p);
  p += n;
  if (quoted) *p++ = '"';
  *p = 0;
  return t;
}

/* The simple name of an object's class, such as MeshVpn. */
static char *class_name(JNIEnv *env, jobject o) {
  jclass type = (*env)->GetObjectClass(env, o);
  jstring name = (*env)->CallObjectMethod(env, type, (*env)->GetMethodID(
      env, (*env)->GetObjectClass(env, type), "getSimpleName", "()Ljava/lang/String;"));
  return text(env, name, 0);
}

static int running(jlong h) {
  return h > 0 && h < MAX_INSTANCES && services[h] != NULL;
}

JNIEXPORT void JNICALL Java_cy_hexor_tsunagi_Native_trust(JNIEnv *env, jobject self, jobject context) {
  char *c = class_name(env, context);
  record("trust %s", c);
  free(c);
}

JNIEXPORT jlong JNICALL Java_cy_hexor_tsunagi_Native_start(JNIEnv *env, jobject self, jobject service,
    jobject context, jstring state, jstring cache, jstring addresses) {
  char *s = class_name(env, service), *c = class_name(env, context);
  char *a = text(env, state, 1), *b = text(env, cache, 1), *d = text(env, addresses, 1);
  pthread_mutex_lock(&lock);
  jlong h = last_handle + 1 < MAX_INSTANCES ? ++last_handle : 0;
  if (h != 0) services[h] = (*env)->NewGlobalRef(env, service);
  pthread_mutex_unlock(&lock);
  record("start %s %s %s %s %s -> %lld", s, c, a, b, d, (long long) h);
  free(s); free(c); free(a); free(b); free(d);
  return h;
}

JNIEXPORT void JNICALL Java_cy_hexor_tsunagi_Native_stop(JNIEnv *env, jobject self, jlong h) {
  record("stop %lld", (long long) h);
  pthread_mutex_lock(&lock);
  if (running(h)) {
    (*env)->DeleteGlobalRef(env, services[h]);
    services[h] = NULL;
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cy_hexor_tsunagi_Native_networkChanged(JNIEnv *env, jobject self, jlong h,
    jstring addresses) {
  char *a = text(env, addresses, 1);
  record("networkChanged %lld %s", (long long) h, a);
  free(a);
}

JNIEXPORT jboolean JNICALL Java_cy_hexor_tsunagi_Native_failed(JNIEnv *env, jobject self, jlong h) {
  pthread_mutex_lock(&lock);
  int failed = !running(h);
  pthread_mutex_unlock(&lock);
  record("failed %lld -> %s", (long long) h, failed ? "true" : "false");
  return failed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cy_hexor_tsunagi_Native_disconnectExit(JNIEnv *env, jobject self, jlong h,
    jstring network, jstring peer) {
  char *n = text(env, network, 1), *p = text(env, peer, 1);
  pthread_mutex_lock(&lock);
  jobject service = running(h) ? (*env)->NewLocalRef(env, services[h]) : NULL;
  pthread_mutex_unlock(&lock);
  record("disconnectExit %lld %s %s -> %s", (long long) h, n, p, service ? "true" : "false");
  free(n); free(p);
  if (service == NULL) return JNI_FALSE;
  /* The exit is gone: the engine clears the exit-node notification. */
  jstring empty = (*env)->NewStringUTF(env, "");
  (*env)->CallVoidMethod(env, service, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service),
      "updateExitNotification", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
      h, network, empty, empty, empty);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_cy_hexor_tsunagi_Native_surface(JNIEnv *env, jobject self) {
  record("surface");
}

JNIEXPORT jlong JNICALL Java_cy_hexor_tsunagi_Native_draw(JNIEnv *env, jobject self, jobject host, jint width,
    jint height, jfloat density) {
  pthread_mutex_lock(&lock);
  jlong next = dirty ? 0 : 1000;
  dirty = 0;
  pthread_mutex_unlock(&lock);
  char *c = class_name(env, host);
  record("draw %s %d %d %g -> %lld", c, width, height, density, (long long) next);
  free(c);
  return next;
}

static void changed(void) {
  pthread_mutex_lock(&lock);
  dirty = 1;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cy_hexor_tsunagi_Native_touch(JNIEnv *env, jobject self, jint action, jint id,
    jfloat x, jfloat y) {
  changed();
  record("touch %d %d %g %g", action, id, x, y);
}

JNIEXPORT void JNICALL Java_cy_hexor_tsunagi_Native_key(JNIEnv *env, jobject self, jint key) {
  changed();
  record("key %d", key);
}

JNIEXPORT void JNICALL Java_cy_hexor_tsunagi_Native_input(JNIEnv *env, jobject self, jint kind, jstring value) {
  char *v = text(env, value, 1);
  changed();
  record("input %d %s", kind, v);
  free(v);
}

JNIEXPORT void JNICALL Java_cy_hexor_tsunagi_Native_back(JNIEnv *env, jobject self, jobject host) {
  char *c = class_name(env, host);
  changed();
  /* A UI with one root view closes the screen on Back. */
  (*env)->CallVoidMethod(env, host, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, host),
      "closeScreen", "()V"));
  record("back %s", c);
  free(c);
}
