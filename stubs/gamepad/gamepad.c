/*
 * Stand-in for libgamepad, the gamepad vendor's native library (outside code): the JNI natives of
 * com.obvabex.gamepad.DeviceManager. They build the 32-byte commands for the dongle and parse its
 * 32-byte reports into DeviceMessageListener calls, to the packet format of ../shared/DESIGN.md.
 */
#include <jni.h>
#include <string.h>

#define PACKET_SIZE 32

/* A command packet: byte 0 command, byte 1 pad id, bytes 2-3 argument (little-endian). */
static jbyteArray command(JNIEnv *env, int cmd, int tid, int arg)
{
    jbyte buf[PACKET_SIZE];
    jbyteArray out = (*env)->NewByteArray(env, PACKET_SIZE);

    if (out == NULL) {
        return NULL;
    }
    memset(buf, 0, sizeof(buf));
    buf[0] = (jbyte) cmd;
    buf[1] = (jbyte) tid;
    buf[2] = (jbyte) (arg & 0xFF);
    buf[3] = (jbyte) ((arg >> 8) & 0xFF);
    (*env)->SetByteArrayRegion(env, out, 0, PACKET_SIZE, buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_obvabex_gamepad_DeviceManager_buildReadBatteryMessage(JNIEnv *env, jobject self, jint tid)
{
    return command(env, 0x01, tid, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_obvabex_gamepad_DeviceManager_buildReadModuleMessage(JNIEnv *env, jobject self, jint tid)
{
    return command(env, 0x02, tid, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_obvabex_gamepad_DeviceManager_buildReadRemoteVersionMessage(JNIEnv *env, jobject self, jint tid)
{
    return command(env, 0x03, tid, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_obvabex_gamepad_DeviceManager_buildReadDongleVersionMessage(JNIEnv *env, jobject self)
{
    return command(env, 0x04, 0, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_obvabex_gamepad_DeviceManager_buildReadDeviceState(JNIEnv *env, jobject self)
{
    return command(env, 0x05, 0, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_obvabex_gamepad_DeviceManager_buildWriteVibrationEnableMessage(JNIEnv *env, jobject self,
                                                                        jint tid, jboolean enable)
{
    return command(env, 0x06, tid, enable ? 1 : 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_obvabex_gamepad_DeviceManager_buildWriteSensorStatusMessage(JNIEnv *env, jobject self,
                                                                     jint tid, jboolean enable)
{
    return command(env, 0x07, tid, enable ? 1 : 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_obvabex_gamepad_DeviceManager_buildWriteSensorFpsMessage(JNIEnv *env, jobject self, jint hz)
{
    return command(env, 0x08, 0, hz);
}

/* Signed little-endian int16 at offset i. */
static int int16(const unsigned char *p, int i)
{
    return (short) (p[i] | (p[i + 1] << 8));
}

static jbyteArray pair(JNIEnv *env, const unsigned char *p)
{
    jbyteArray out = (*env)->NewByteArray(env, 2);

    if (out != NULL) {
        (*env)->SetByteArrayRegion(env, out, 0, 2, (const jbyte *) (p + 2));
    }
    return out;
}

/* Calls the listener method that the report's first byte names; nothing for other bytes. */
JNIEXPORT void JNICALL
Java_com_obvabex_gamepad_DeviceManager_parseMessage(JNIEnv *env, jobject self, jbyteArray payload,
                                                    jobject listener)
{
    unsigned char p[PACKET_SIZE];
    jclass cls;
    jmethodID m;
    jsize len;
    int id;

    if (payload == NULL || listener == NULL) {
        return;
    }
    /* A shorter payload reads as zero-filled. */
    memset(p, 0, sizeof(p));
    len = (*env)->GetArrayLength(env, payload);
    (*env)->GetByteArrayRegion(env, payload, 0, len < PACKET_SIZE ? len : PACKET_SIZE, (jbyte *) p);
    id = p[1];
    cls = (*env)->GetObjectClass(env, listener);

    switch (p[0]) {
    case 0x81:
        m = (*env)->GetMethodID(env, cls, "onReadBattery", "(II)V");
        (*env)->CallVoidMethod(env, listener, m, id, (jint) p[2]);
        break;
    case 0x82:
        m = (*env)->GetMethodID(env, cls, "onReadModule", "(II)V");
        (*env)->CallVoidMethod(env, listener, m, id, (jint) p[2]);
        break;
    case 0x83:
        m = (*env)->GetMethodID(env, cls, "onReadDeviceVersion", "(I[B)V");
        (*env)->CallVoidMethod(env, listener, m, id, pair(env, p));
        break;
    case 0x84:
        m = (*env)->GetMethodID(env, cls, "onReadDongleVersion", "([B)V");
        (*env)->CallVoidMethod(env, listener, m, pair(env, p));
        break;
    case 0x85:
        m = (*env)->GetMethodID(env, cls, "onReadDeviceState", "(II)V");
        (*env)->CallVoidMethod(env, listener, m, id, (jint) p[2]);
        break;
    case 0x90:
        m = (*env)->GetMethodID(env, cls, "onKeyEvent", "(IIZ)V");
        (*env)->CallVoidMethod(env, listener, m, id, (jint) p[2], (jboolean) (p[3] == 1));
        break;
    case 0x91:
        m = (*env)->GetMethodID(env, cls, "onTouchEvent", "(III)V");
        (*env)->CallVoidMethod(env, listener, m, id, (jint) int16(p, 2), (jint) int16(p, 4));
        break;
    case 0x92:
        m = (*env)->GetMethodID(env, cls, "onSensorEvent", "(IFFFFFF)V");
        (*env)->CallVoidMethod(env, listener, m, id,
                               (jdouble) (int16(p, 2) / 100.0f), (jdouble) (int16(p, 4) / 100.0f),
                               (jdouble) (int16(p, 6) / 100.0f), (jdouble) (int16(p, 8) / 100.0f),
                               (jdouble) (int16(p, 10) / 100.0f), (jdouble) (int16(p, 12) / 100.0f));
        break;
    default:
        break;
    }
    (*env)->DeleteLocalRef(env, cls);
}
