/*
 * Stand-in for the native game engine (libTA.so), which is not part of this repository.
 * It implements every native method of com.evriren.AMTRoot. Each call prints one line to
 * Java's System.out: "engine: <method> <arguments>". Strings print as they are, arrays as
 * [a,b,c], byte arrays as their text. What only a game knows it reads from Java system
 * properties named after the method (unset means empty or 0). init returns true and reports
 * loading progress and completion through AMTRoot, as a game does. makeGSRequest returns a new
 * id and answers later, from its own thread, through AMTRoot.onGSRequestFinished, echoing the
 * request.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
    char *text;
    size_t len;
    size_t cap;
} Line;

static void add(Line *line, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    int n = vsnprintf(NULL, 0, fmt, args);
    va_end(args);
    if (line->len + n + 1 > line->cap) {
        line->cap = (line->len + n + 1) * 2;
        line->text = realloc(line->text, line->cap);
    }
    va_start(args, fmt);
    vsnprintf(line->text + line->len, n + 1, fmt, args);
    va_end(args);
    line->len += n;
}

static void addString(JNIEnv *env, Line *line, jstring s) {
    if (s == NULL) {
        add(line, " null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    add(line, " %s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void addBytes(JNIEnv *env, Line *line, jbyteArray a, jint size) {
    if (a == NULL) {
        add(line, " null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    if (size >= 0 && size < n) {
        n = size;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
    add(line, " %.*s", (int)n, (const char *)bytes);
    (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
}

static void addStrings(JNIEnv *env, Line *line, jobjectArray a) {
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    add(line, " [");
    for (jsize i = 0; i < n; ++i) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        const char *chars = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
        add(line, "%s%s", i ? "," : "", chars == NULL ? "null" : chars);
        if (chars != NULL) {
            (*env)->ReleaseStringUTFChars(env, s, chars);
        }
    }
    add(line, "]");
}

/* Defines name(env, line, array, count): the first count values (all when count < 0) as [a,b]. */
#define ADD_VALUES(name, arrayType, type, Kind, fmt, value) \
    static void name(JNIEnv *env, Line *line, arrayType a, jint count) { \
        jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a); \
        if (count >= 0 && count < n) { \
            n = count; \
        } \
        type *v = n > 0 ? (*env)->Get##Kind##ArrayElements(env, a, NULL) : NULL; \
        add(line, " ["); \
        for (jsize i = 0; i < n; ++i) { \
            add(line, fmt, i ? "," : "", value); \
        } \
        add(line, "]"); \
        if (v != NULL) { \
            (*env)->Release##Kind##ArrayElements(env, a, v, JNI_ABORT); \
        } \
    }

ADD_VALUES(addBooleans, jbooleanArray, jboolean, Boolean, "%s%s", v[i] ? "true" : "false")
ADD_VALUES(addInts, jintArray, jint, Int, "%s%d", v[i])
ADD_VALUES(addFloats, jfloatArray, jfloat, Float, "%s%g", v[i])
ADD_VALUES(addDoubles, jdoubleArray, jdouble, Double, "%s%g", v[i])

static void addByteArrays(JNIEnv *env, Line *line, jobjectArray a) {
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    add(line, " [");
    for (jsize i = 0; i < n; ++i) {
        add(line, "%s", i ? "," : "");
        Line item = {0};
        addBytes(env, &item, (*env)->GetObjectArrayElement(env, a, i), -1);
        add(line, "%s", item.text + 1);
        free(item.text);
    }
    add(line, "]");
}

/* Starts a line with the method's name. */
static Line begin(const char *method) {
    Line line = {0};
    add(&line, "engine: %s", method);
    return line;
}

/* Prints the line through System.out.println and frees it. */
static void say(JNIEnv *env, Line *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line->text);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    free(line->text);
}

/* System.getProperty(name), or "" when unset. The caller releases the result with free. */
static char *property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty, key, (*env)->NewStringUTF(env, ""));
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static jboolean answer(JNIEnv *env, const char *name) {
    char *value = property(env, name);
    jboolean result = strcmp(value, "false") != 0;
    free(value);
    return result;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_evriren_AMTRoot_##name

/* Prints a call whose only arguments are ints and booleans. */
#define SAY_INTS(name, fmt, ...) \
    do { Line line = begin(#name); add(&line, fmt, __VA_ARGS__); say(env, &line); } while (0)

static const char *flag(jboolean b) { return b ? "true" : "false"; }

NATIVE(jboolean, init)(JNIEnv *env, jclass root, jstring mainPath, jstring patchPath, jstring writePath,
        jstring documentsPath, jstring cachePath, jstring storagePath, jstring deviceId, jstring advertisingId,
        jstring androidDeviceId, jstring extra, jfloat scale, jboolean hd) {
    Line line = begin("init");
    jstring strings[] = {mainPath, patchPath, writePath, documentsPath, cachePath, storagePath, deviceId,
            advertisingId, androidDeviceId, extra};
    for (int i = 0; i < 10; ++i) {
        addString(env, &line, strings[i]);
    }
    add(&line, " %g %s", scale, flag(hd));
    say(env, &line);

    /* Loads its data, as a game does, and reports progress in hundredths of a percent. */
    jmethodID progress = (*env)->GetStaticMethodID(env, root, "onInitialLoadingProgress", "(I)V");
    jmethodID complete = (*env)->GetStaticMethodID(env, root, "onInitialLoadingComplete", "()V");
    for (jint p = 2500; p <= 10000; p += 2500) {
        (*env)->CallStaticVoidMethod(env, root, progress, p);
    }
    (*env)->CallStaticVoidMethod(env, root, complete);
    return JNI_TRUE;
}

NATIVE(void, process)(JNIEnv *env, jclass root) {
    Line line = begin("process");
    say(env, &line);
}

NATIVE(void, shutdown)(JNIEnv *env, jclass root) {
    Line line = begin("shutdown");
    say(env, &line);
}

NATIVE(void, onSurfaceChanged)(JNIEnv *env, jclass root, jint w, jint h) {
    SAY_INTS(onSurfaceChanged, " %d %d", w, h);
}

NATIVE(void, onTextEntered)(JNIEnv *env, jclass root, jstring text, jint destId, jboolean ended) {
    Line line = begin("onTextEntered");
    addString(env, &line, text);
    add(&line, " %d %s", destId, flag(ended));
    say(env, &line);
}

NATIVE(void, onInputEvent)(JNIEnv *env, jclass root, jfloatArray x, jint xCount, jfloatArray y, jint yCount,
        jint type) {
    Line line = begin("onInputEvent");
    addFloats(env, &line, x, xCount);
    add(&line, " %d", xCount);
    addFloats(env, &line, y, yCount);
    add(&line, " %d %d", yCount, type);
    say(env, &line);
}

NATIVE(void, onBackBtnPressed)(JNIEnv *env, jclass root) {
    Line line = begin("onBackBtnPressed");
    say(env, &line);
}

NATIVE(jint, multiplayerNeedRunInBg)(JNIEnv *env, jclass root) {
    char *value = property(env, "multiplayerNeedRunInBg");
    jint seconds = atoi(value);
    free(value);
    SAY_INTS(multiplayerNeedRunInBg, " -> %d", seconds);
    return seconds;
}

NATIVE(void, onMessageBoxClosed)(JNIEnv *env, jclass root, jint cb) {
    SAY_INTS(onMessageBoxClosed, " %d", cb);
}

NATIVE(jboolean, onDownloadProgress)(JNIEnv *env, jclass root, jstring url, jint cb, jint curr, jint total) {
    Line line = begin("onDownloadProgress");
    addString(env, &line, url);
    add(&line, " %d %d %d", cb, curr, total);
    say(env, &line);
    return answer(env, "onDownloadProgress");
}

NATIVE(jboolean, onDownloadStreaming)(JNIEnv *env, jclass root, jstring url, jint cb, jbyteArray data, jint size) {
    Line line = begin("onDownloadStreaming");
    addString(env, &line, url);
    add(&line, " %d", cb);
    addBytes(env, &line, data, size);
    add(&line, " %d", size);
    say(env, &line);
    return answer(env, "onDownloadStreaming");
}

NATIVE(void, onDownloadComplete)(JNIEnv *env, jclass root, jstring url, jint cb, jbyteArray data, jint size) {
    Line line = begin("onDownloadComplete");
    addString(env, &line, url);
    add(&line, " %d", cb);
    addBytes(env, &line, data, size);
    add(&line, " %d", size);
    say(env, &line);
}

NATIVE(void, onRequestDataSizeComplete)(JNIEnv *env, jclass root, jstring url, jint size, jint cb) {
    Line line = begin("onRequestDataSizeComplete");
    addString(env, &line, url);
    add(&line, " %d %d", size, cb);
    say(env, &line);
}

NATIVE(void, onSendComplete)(JNIEnv *env, jclass root, jbyteArray data, jint size, jint cb) {
    Line line = begin("onSendComplete");
    addBytes(env, &line, data, size);
    add(&line, " %d %d", size, cb);
    say(env, &line);
}

NATIVE(void, onFacebookResult)(JNIEnv *env, jclass root, jboolean success, jint cb, jbyteArray data, jint size) {
    Line line = begin("onFacebookResult");
    add(&line, " %s %d", flag(success), cb);
    addBytes(env, &line, data, size);
    add(&line, " %d", size);
    say(env, &line);
}

NATIVE(void, onPurchaseRequestProductInfoFinish)(JNIEnv *env, jclass root, jobjectArray ids, jobjectArray names,
        jobjectArray prices, jbooleanArray valid, jint cb) {
    Line line = begin("onPurchaseRequestProductInfoFinish");
    addStrings(env, &line, ids);
    addStrings(env, &line, names);
    addStrings(env, &line, prices);
    addBooleans(env, &line, valid, -1);
    add(&line, " %d", cb);
    say(env, &line);
}

NATIVE(void, onPurchaseFinish)(JNIEnv *env, jclass root, jobjectArray ids, jintArray codes, jobjectArray messages,
        jobjectArray receipts, jint cb) {
    Line line = begin("onPurchaseFinish");
    addStrings(env, &line, ids);
    addInts(env, &line, codes, -1);
    addStrings(env, &line, messages);
    addByteArrays(env, &line, receipts);
    add(&line, " %d", cb);
    say(env, &line);
}

NATIVE(void, onPurchaseConsumed)(JNIEnv *env, jclass root, jstring id, jboolean success, jstring message, jint cb) {
    Line line = begin("onPurchaseConsumed");
    addString(env, &line, id);
    add(&line, " %s", flag(success));
    addString(env, &line, message);
    add(&line, " %d", cb);
    say(env, &line);
}

NATIVE(void, onRegisterPushNotification)(JNIEnv *env, jclass root, jboolean success, jstring message, jint cb) {
    Line line = begin("onRegisterPushNotification");
    add(&line, " %s", flag(success));
    addString(env, &line, message);
    add(&line, " %d", cb);
    say(env, &line);
}

NATIVE(void, onReceivePushNotification)(JNIEnv *env, jclass root, jstring message) {
    Line line = begin("onReceivePushNotification");
    addString(env, &line, message);
    say(env, &line);
}

NATIVE(void, onReceiveLocalNotification)(JNIEnv *env, jclass root, jint id) {
    SAY_INTS(onReceiveLocalNotification, " %d", id);
}

NATIVE(void, onGameCenterLoggedInStatusChanged)(JNIEnv *env, jclass root, jboolean loggedIn, jboolean cancelled,
        jint cb) {
    SAY_INTS(onGameCenterLoggedInStatusChanged, " %s %s %d", flag(loggedIn), flag(cancelled), cb);
}

NATIVE(void, onGameCenterGetFriendsComplete)(JNIEnv *env, jclass root, jstring data, jint cb) {
    Line line = begin("onGameCenterGetFriendsComplete");
    addString(env, &line, data);
    add(&line, " %d", cb);
    say(env, &line);
}

NATIVE(void, onGameCenterLoadAchievementsComplete)(JNIEnv *env, jclass root, jboolean success, jobjectArray ids,
        jobjectArray titles, jobjectArray texts, jdoubleArray percentages, jbooleanArray completed,
        jbooleanArray hidden, jint cb) {
    Line line = begin("onGameCenterLoadAchievementsComplete");
    add(&line, " %s", flag(success));
    addStrings(env, &line, ids);
    addStrings(env, &line, titles);
    addStrings(env, &line, texts);
    addDoubles(env, &line, percentages, -1);
    addBooleans(env, &line, completed, -1);
    addBooleans(env, &line, hidden, -1);
    add(&line, " %d", cb);
    say(env, &line);
}

NATIVE(void, onGameCenterAchievementUpdated)(JNIEnv *env, jclass root, jboolean success, jstring id, jint cb) {
    Line line = begin("onGameCenterAchievementUpdated");
    add(&line, " %s", flag(success));
    addString(env, &line, id);
    add(&line, " %d", cb);
    say(env, &line);
}

NATIVE(void, onGameCenterLoadGameFinished)(JNIEnv *env, jclass root, jbyteArray data, jstring error, jint cb) {
    Line line = begin("onGameCenterLoadGameFinished");
    addBytes(env, &line, data, -1);
    addString(env, &line, error);
    add(&line, " %d", cb);
    say(env, &line);
}

NATIVE(void, onGameCenterSaveGameFinished)(JNIEnv *env, jclass root, jboolean success, jstring error, jint cb) {
    Line line = begin("onGameCenterSaveGameFinished");
    add(&line, " %s", flag(success));
    addString(env, &line, error);
    add(&line, " %d", cb);
    say(env, &line);
}

NATIVE(void, onRenderTextComplete)(JNIEnv *env, jclass root, jobject bitmap, jint w, jint h) {
    SAY_INTS(onRenderTextComplete, " %s %d %d", bitmap == NULL ? "null" : "bitmap", w, h);
}

NATIVE(jstring, getAdServiceParams)(JNIEnv *env, jclass root, jint type) {
    char name[64];
    snprintf(name, sizeof(name), "getAdServiceParams.%d", type);
    char *value = property(env, name);
    SAY_INTS(getAdServiceParams, " %d -> %s", type, value);
    jstring result = (*env)->NewStringUTF(env, value);
    free(value);
    return result;
}

NATIVE(void, onAdPrepared)(JNIEnv *env, jclass root, jint type, jboolean success, jint cb) {
    SAY_INTS(onAdPrepared, " %d %s %d", type, flag(success), cb);
}

NATIVE(void, onAdReward)(JNIEnv *env, jclass root, jint type, jint reward, jint cb) {
    SAY_INTS(onAdReward, " %d %d %d", type, reward, cb);
}

NATIVE(void, onActivate)(JNIEnv *env, jclass root) {
    Line line = begin("onActivate");
    say(env, &line);
}

NATIVE(void, onDeactivate)(JNIEnv *env, jclass root) {
    Line line = begin("onDeactivate");
    say(env, &line);
}

NATIVE(void, onEnterBackground)(JNIEnv *env, jclass root) {
    Line line = begin("onEnterBackground");
    say(env, &line);
}

NATIVE(void, onResumeForeground)(JNIEnv *env, jclass root) {
    Line line = begin("onResumeForeground");
    say(env, &line);
}

typedef struct {
    JavaVM *vm;
    jclass root;
    jint id;
    jstring xml;
} GSRequest;

static jint msNextGSRequestId = 0;

/* Answers a GS request from its own thread once makeGSRequest has returned. */
static void *answerGSRequest(void *arg) {
    GSRequest *request = arg;
    JNIEnv *env;
    usleep(50 * 1000);
    (*request->vm)->AttachCurrentThread(request->vm, (void **)&env, NULL);
    jmethodID finished = (*env)->GetStaticMethodID(env, request->root, "onGSRequestFinished",
            "(IZLjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, request->root, finished, request->id, JNI_TRUE, request->xml);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*env)->DeleteGlobalRef(env, request->xml);
    (*env)->DeleteGlobalRef(env, request->root);
    (*request->vm)->DetachCurrentThread(request->vm);
    free(request);
    return NULL;
}

NATIVE(jint, makeGSRequest)(JNIEnv *env, jclass root, jstring url, jstring xml) {
    GSRequest *request = calloc(1, sizeof(GSRequest));
    (*env)->GetJavaVM(env, &request->vm);
    request->root = (*env)->NewGlobalRef(env, root);
    request->id = __sync_add_and_fetch(&msNextGSRequestId, 1);
    request->xml = (*env)->NewGlobalRef(env, xml);
    Line line = begin("makeGSRequest");
    addString(env, &line, url);
    addString(env, &line, xml);
    add(&line, " -> %d", request->id);
    say(env, &line);
    jint id = request->id;
    pthread_t thread;
    pthread_create(&thread, NULL, answerGSRequest, request);
    pthread_detach(thread);
    return id;
}

NATIVE(void, cancelGSRequest)(JNIEnv *env, jclass root, jint id) {
    SAY_INTS(cancelGSRequest, " %d", id);
}

NATIVE(jboolean, isAmazonBuild)(JNIEnv *env, jclass root) {
    Line line = begin("isAmazonBuild");
    say(env, &line);
    return JNI_FALSE;
}
