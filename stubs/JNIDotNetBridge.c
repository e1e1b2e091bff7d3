/*
 * Stand-in for JNIDotNetBridge.dll, the native bridge of APDInterfaceApplet.
 * Not the real bridge: it opens ActivePaymentDevice.dll, with dlopen, from the folder that init() registers,
 * and hands each call of the applet's native methods on to the function of the same name there.
 * Built by mvn verify into target/codebase/JNIDotNetBridge.dll (a Linux shared object under that name).
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>

static void *device = NULL;
static int log_calls = 0;
static jobject (*device_submitTransaction)( JNIEnv *env, jobject applet, jobject request, int log );
static jint (*device_pinpadReset)( JNIEnv *env, jstring port, int log );


// Opens <dir>ActivePaymentDevice.dll: 0 when it opened, 1 when not
JNIEXPORT jint JNICALL Java_APDInterfaceApplet_registerAssemblyHandler( JNIEnv *env, jobject applet, jstring dir, jboolean log )
{
    const char *dir_chars = (*env)->GetStringUTFChars( env, dir, NULL );
    char path[4096];
    snprintf( path, sizeof( path ), "%sActivePaymentDevice.dll", dir_chars );
    (*env)->ReleaseStringUTFChars( env, dir, dir_chars );

    log_calls = log;
    device = dlopen( path, RTLD_NOW );
    if( device != NULL )
    {
        device_submitTransaction = dlsym( device, "submitTransaction" );
        device_pinpadReset = dlsym( device, "pinpadReset" );
        if( device_submitTransaction == NULL || device_pinpadReset == NULL ) device = NULL;
    }
    if( log_calls ) printf( "JNIDotNetBridge: %s %s\n", path, device != NULL ? "opened" : dlerror() );
    fflush( stdout );
    return device != NULL ? 0 : 1;
}


// Throws when no device library is open
static int deviceMissing( JNIEnv *env )
{
    if( device != NULL ) return 0;
    (*env)->ThrowNew( env, (*env)->FindClass( env, "java/lang/IllegalStateException" ), "ActivePaymentDevice.dll is not registered" );
    return 1;
}


JNIEXPORT jobject JNICALL Java_APDInterfaceApplet_submitTransaction( JNIEnv *env, jobject applet, jobject request )
{
    if( deviceMissing( env ) ) return NULL;
    return device_submitTransaction( env, applet, request, log_calls );
}


JNIEXPORT jint JNICALL Java_APDInterfaceApplet_pinpadReset( JNIEnv *env, jobject applet, jstring port )
{
    if( deviceMissing( env ) ) return 0;
    return device_pinpadReset( env, port, log_calls );
}
