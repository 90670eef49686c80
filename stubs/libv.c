/*
 * Stand-in for libv, the native side (the runtime and the app that it runs), which can't be had
 * here. It is built for this machine and packed into the APK as lib/armeabi-v7a/libv.so.
 *
 * Every function logs its name and arguments through android.util.Log with the tag "libv".
 * setenv really sets the variable. A question (should..., textShouldChange, onLink) answers yes,
 * unless the variable LIBV_REFUSE names that method (names split by commas or spaces): then no.
 * nativeOnCreate hides the splash screen, as the native app does once it is up.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
    char buf[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(buf, sizeof buf, fmt, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "libv");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* a Java string as UTF-8 in buf; "null" for null */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

/* an object's toString() */
static const char *text(JNIEnv *env, jobject o, char *buf, size_t size)
{
    if (o == NULL)
        return "null";
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallObjectMethod(env, o, toString);
    str(env, s, buf, size);
    (*env)->DeleteLocalRef(env, s);
    return buf;
}

static jboolean answer(const char *method)
{
    const char *refuse = getenv("LIBV_REFUSE");
    char names[256];
    if (refuse == NULL)
        return JNI_TRUE;
    snprintf(names, sizeof names, "%s", refuse);
    char *rest = NULL;
    for (char *name = strtok_r(names, ", ", &rest); name != NULL; name = strtok_r(NULL, ", ", &rest)) {
        if (strcmp(name, method) == 0)
            return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* com.drarovex.LibraryLoader */

JNIEXPORT void JNICALL Java_com_drarovex_LibraryLoader_setenv(JNIEnv *env, jclass c, jstring name, jstring value)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(n, v, 1);
    say(env, "setenv(%s, %s)", n, v);
    (*env)->ReleaseStringUTFChars(env, value, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT void JNICALL Java_com_drarovex_LibraryLoader_debugWait(JNIEnv *env, jclass c)
{
    say(env, "debugWait");
}

JNIEXPORT void JNICALL Java_com_drarovex_LibraryLoader_init(JNIEnv *env, jclass c)
{
    say(env, "init");
}

/* com.drarovex.activity.VerdeActivity */

JNIEXPORT void JNICALL Java_com_drarovex_activity_VerdeActivity_nativeOnCreate(JNIEnv *env, jclass c)
{
    say(env, "nativeOnCreate");
    jclass splash = (*env)->FindClass(env, "com/drarovex/app/SplashScreen");
    (*env)->CallStaticVoidMethod(env, splash, (*env)->GetStaticMethodID(env, splash, "hide", "()V"));
}

#define LIFECYCLE(name) \
    JNIEXPORT void JNICALL Java_com_drarovex_activity_VerdeActivity_##name(JNIEnv *env, jclass c) \
    { \
        say(env, #name); \
    }

LIFECYCLE(nativeOnStart)
LIFECYCLE(nativeOnResume)
LIFECYCLE(nativeOnPause)
LIFECYCLE(nativeOnStop)
LIFECYCLE(nativeOnRestart)
LIFECYCLE(nativeOnDestroy)
LIFECYCLE(nativeOnLowMemory)

JNIEXPORT void JNICALL Java_com_drarovex_activity_VerdeActivity_nativeOnActivityResult(JNIEnv *env, jclass c,
        jint requestCode, jint resultCode, jobject data)
{
    char d[512];
    say(env, "nativeOnActivityResult(%d, %d, %s)", requestCode, resultCode, text(env, data, d, sizeof d));
}

JNIEXPORT void JNICALL Java_com_drarovex_activity_VerdeActivity_nativeHandleUri(JNIEnv *env, jclass c, jstring uri)
{
    char u[768];
    say(env, "nativeHandleUri(%s)", str(env, uri, u, sizeof u));
}

JNIEXPORT void JNICALL Java_com_drarovex_activity_VerdeActivity_nativeOnSoftKeyboardChanged(JNIEnv *env, jclass c,
        jint keyboardType, jint flag)
{
    say(env, "nativeOnSoftKeyboardChanged(%d, %d)", keyboardType, flag);
}

JNIEXPORT void JNICALL Java_com_drarovex_activity_VerdeActivity_nativeOnConfigurationChanged(JNIEnv *env, jclass c,
        jobject config)
{
    char d[768];
    say(env, "nativeOnConfigurationChanged(%s)", text(env, config, d, sizeof d));
}

JNIEXPORT void JNICALL Java_com_drarovex_activity_VerdeActivity_nativeRootGeometryChanged(JNIEnv *env, jobject activity)
{
    say(env, "nativeRootGeometryChanged");
}

/* com.drarovex.ui.TextField */

#define QUESTION(cls, name) \
    JNIEXPORT jboolean JNICALL Java_com_drarovex_ui_##cls##_##name(JNIEnv *env, jobject view, jint object) \
    { \
        jboolean yes = answer(#name); \
        say(env, #name "(%d) -> %s", object, yes ? "yes" : "no"); \
        return yes; \
    }

#define EVENT(cls, name) \
    JNIEXPORT void JNICALL Java_com_drarovex_ui_##cls##_##name(JNIEnv *env, jobject view, jint value) \
    { \
        say(env, #name "(%d)", value); \
    }

QUESTION(TextField, shouldBeginEditing)
QUESTION(TextField, shouldEndEditing)
QUESTION(TextField, shouldReturn)
EVENT(TextField, textWillChange)
EVENT(TextField, textDidChange)
EVENT(TextField, didBeginEditing)
EVENT(TextField, actionBarWillHide)
EVENT(TextField, actionBarWillShow)

JNIEXPORT jboolean JNICALL Java_com_drarovex_ui_TextField_shouldChangeCharactersInRange(JNIEnv *env, jobject view,
        jint object, jint location, jint length, jstring replacement)
{
    char r[256];
    jboolean yes = answer("shouldChangeCharactersInRange");
    say(env, "shouldChangeCharactersInRange(%d, %d, %d, %s) -> %s", object, location, length,
         str(env, replacement, r, sizeof r), yes ? "yes" : "no");
    return yes;
}

JNIEXPORT void JNICALL Java_com_drarovex_ui_TextField_didEndEditing(JNIEnv *env, jobject view, jint object,
        jboolean byReturn)
{
    say(env, "didEndEditing(%d, %s)", object, byReturn ? "true" : "false");
}

/* com.drarovex.ui.TextView */

JNIEXPORT void JNICALL Java_com_drarovex_ui_TextView_didBeginEditing(JNIEnv *env, jobject view)
{
    say(env, "didBeginEditing");
}

JNIEXPORT void JNICALL Java_com_drarovex_ui_TextView_textDidChange(JNIEnv *env, jobject view, jint object,
        jstring value)
{
    char t[512];
    say(env, "textDidChange(%d, %s)", object, str(env, value, t, sizeof t));
}

JNIEXPORT void JNICALL Java_com_drarovex_ui_TextView_textWillChange(JNIEnv *env, jobject view, jint object,
        jstring value, jint start, jint count, jint after)
{
    char t[512];
    say(env, "textWillChange(%d, %s, %d, %d, %d)", object, str(env, value, t, sizeof t), start, count, after);
}

JNIEXPORT void JNICALL Java_com_drarovex_ui_TextView_selectionChange(JNIEnv *env, jobject view, jint object,
        jint start, jint end)
{
    say(env, "selectionChange(%d, %d, %d)", object, start, end);
}

JNIEXPORT jboolean JNICALL Java_com_drarovex_ui_TextView_textShouldChange(JNIEnv *env, jobject view, jint object,
        jstring value, jint start, jint count)
{
    char t[512];
    jboolean yes = answer("textShouldChange");
    say(env, "textShouldChange(%d, %s, %d, %d) -> %s", object, str(env, value, t, sizeof t), start, count,
         yes ? "yes" : "no");
    return yes;
}

EVENT(TextView, actionBarWillHide)
EVENT(TextView, actionBarWillShow)

/* com.drarovex.ui.WebView */

JNIEXPORT void JNICALL Java_com_drarovex_ui_WebView_onPageStarted(JNIEnv *env, jobject view, jint object, jstring url)
{
    char u[768];
    say(env, "onPageStarted(%d, %s)", object, str(env, url, u, sizeof u));
}

JNIEXPORT void JNICALL Java_com_drarovex_ui_WebView_onPageFinished(JNIEnv *env, jobject view, jint object, jstring url)
{
    char u[768];
    say(env, "onPageFinished(%d, %s)", object, str(env, url, u, sizeof u));
}

JNIEXPORT void JNICALL Java_com_drarovex_ui_WebView_onReceivedError(JNIEnv *env, jobject view, jint object,
        jint errorCode, jstring description, jstring failingUrl)
{
    char d[256], u[512];
    say(env, "onReceivedError(%d, %d, %s, %s)", object, errorCode, str(env, description, d, sizeof d),
         str(env, failingUrl, u, sizeof u));
}

JNIEXPORT jboolean JNICALL Java_com_drarovex_ui_WebView_onLink(JNIEnv *env, jobject view, jint object, jstring url)
{
    char u[768];
    jboolean yes = answer("onLink");
    say(env, "onLink(%d, %s) -> %s", object, str(env, url, u, sizeof u), yes ? "yes" : "no");
    return yes;
}
