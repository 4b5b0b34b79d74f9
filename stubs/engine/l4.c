/*
 * Stand-in for the native game engine, a host these machines lack. Each native method that the
 * Java side calls writes one line, its name and the values it received, to standard output, or
 * to the file named by the system property l4.engine.log when that is set. No other logic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void line(JNIEnv *env, const char *format, ...)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring path = (*env)->CallStaticObjectMethod(env, system, get_property, (*env)->NewStringUTF(env, "l4.engine.log"));
	FILE *out = stdout;
	if (path != NULL)
	{
		const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
		out = fopen(chars, "a");
		(*env)->ReleaseStringUTFChars(env, path, chars);
		if (out == NULL)
			return;
	}
	va_list args;
	va_start(args, format);
	vfprintf(out, format, args);
	va_end(args);
	fputc('\n', out);
	if (out == stdout)
		fflush(out);
	else
		fclose(out);
}

/* one line with a single string value */
static void string_line(JNIEnv *env, const char *name, jstring value)
{
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	line(env, "%s %s", name, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_SystemAndroid_Set_1Device_1Caps(JNIEnv *env, jclass c, jboolean can_vibrate)
{
	line(env, "Set_Device_Caps %s", can_vibrate ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_norviren_l4_SystemAndroid_Set_1External_1Storage_1Directory(JNIEnv *env, jclass c,
	jboolean is_present, jint max_available_bytes, jstring folder, jstring extended_folder)
{
	const char *folder_chars = (*env)->GetStringUTFChars(env, folder, NULL);
	const char *extended_chars = (*env)->GetStringUTFChars(env, extended_folder, NULL);
	line(env, "Set_External_Storage_Directory %s %d %s %s", is_present ? "true" : "false", max_available_bytes,
		folder_chars, extended_chars);
	(*env)->ReleaseStringUTFChars(env, folder, folder_chars);
	(*env)->ReleaseStringUTFChars(env, extended_folder, extended_chars);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_SystemAndroid_Set_1Internal_1Storage_1Directory(JNIEnv *env, jclass c,
	jstring path, jint available_bytes)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	line(env, "Set_Internal_Storage_Directory %s %d", chars, available_bytes);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_SystemAndroid_Set_1Display_1Metrics(JNIEnv *env, jclass c,
	jfloat height, jfloat width, jint bit_depth, jfloat refresh_rate)
{
	line(env, "Set_Display_Metrics %g %g %d %g", height, width, bit_depth, refresh_rate);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_SystemAndroid_Set_1App_1Filename(JNIEnv *env, jclass c, jstring app_filename)
{
	string_line(env, "Set_App_Filename", app_filename);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_SystemAndroid_Set_1Language(JNIEnv *env, jclass c, jstring language)
{
	string_line(env, "Set_Language", language);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_L4Activity_On_1Orientation_1Changed(JNIEnv *env, jclass c, jint new_orientation)
{
	line(env, "On_Orientation_Changed %d", new_orientation);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_AndroidEngine_On_1Surface_1Created(JNIEnv *env, jclass c)
{
	line(env, "On_Surface_Created");
}

JNIEXPORT void JNICALL Java_com_norviren_l4_AndroidEngine_On_1Surface_1Changed(JNIEnv *env, jclass c, jint width, jint height)
{
	line(env, "On_Surface_Changed %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_AndroidEngine_On_1Draw_1Frame(JNIEnv *env, jclass c)
{
	line(env, "On_Draw_Frame");
}

JNIEXPORT void JNICALL Java_com_norviren_l4_AndroidEngine_On_1Virtual_1Key_1Pressed(JNIEnv *env, jclass c, jint virtual_key)
{
	line(env, "On_Virtual_Key_Pressed %d", virtual_key);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_AndroidEngine_On_1Key_1Pressed(JNIEnv *env, jclass c, jint unicode_char)
{
	line(env, "On_Key_Pressed %d", unicode_char);
}

JNIEXPORT void JNICALL Java_com_norviren_l4_AndroidEngine_On_1Acquire_1Focus(JNIEnv *env, jclass c)
{
	line(env, "On_Acquire_Focus");
}
