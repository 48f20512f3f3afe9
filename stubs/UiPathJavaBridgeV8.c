/*
 * Stand-in for UiPath's native bridge library UiPathJavaBridgeV8, which ships with the UiPath robot.
 * It gives UiPath.UiPathBridge's native methods a body so that the bridge can start here:
 * run() reports each product version's folder listed in UIPATH_JB_IMPL_PATH (':'-separated, in order)
 * to OnProductVersionChanged, then returns; javaShutdown() says that it was called.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_UiPath_UiPathBridge_run(JNIEnv *env, jobject bridge)
{
	const char *list = getenv("UIPATH_JB_IMPL_PATH");
	jmethodID changed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bridge), "OnProductVersionChanged", "(Ljava/lang/String;)V");
	char *paths, *path, *rest;

	if (list == NULL || changed == NULL)
		return;

	paths = strdup(list);
	for (path = strtok_r(paths, ":", &rest); path != NULL && !(*env)->ExceptionCheck(env); path = strtok_r(NULL, ":", &rest))
		(*env)->CallVoidMethod(env, bridge, changed, (*env)->NewStringUTF(env, path));
	free(paths);
}

JNIEXPORT void JNICALL Java_UiPath_UiPathBridge_javaShutdown(JNIEnv *env, jobject bridge)
{
	fprintf(stderr, "UiPathJavaBridgeV8 stand-in: javaShutdown called\n");
}
