/* Stand-in for the app's native subject finder (MyKSImage.stringFromJNI): a plain border-colour test. */
#include <jni.h>
#include <stdlib.h>

#define THRESHOLD 60

/* Marks each pixel whose colour is far from the mean border colour as 255,255,255,255 and the
 * rest as 0. Colour distance sums the three colour bytes, so RGBA and BGRA give the same mask. */
JNIEXPORT jobject JNICALL
Java_com_lanlarix_faced_MyKSImage_stringFromJNI(JNIEnv *env, jobject thiz, jint w, jint h, jobject row)
{
    jclass cls = (*env)->FindClass(env, "com/lanlarix/faced/MyKSImage");
    jobject out = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    const unsigned char *src = (*env)->GetDirectBufferAddress(env, row);
    jlong n = (jlong) w * h;
    if (src == NULL || w <= 0 || h <= 0 || (*env)->GetDirectBufferCapacity(env, row) < n * 4)
        return out;

    double sum[3] = {0, 0, 0};
    long count = 0;
    for (jint y = 0; y < h; y++) {
        for (jint x = 0; x < w; x++) {
            if (y != 0 && y != h - 1 && x != 0 && x != w - 1)
                continue;
            const unsigned char *p = src + ((jlong) y * w + x) * 4;
            for (int c = 0; c < 3; c++)
                sum[c] += p[c];
            count++;
        }
    }

    unsigned char *dst = calloc(n, 4);
    if (dst == NULL)
        return out;
    for (jlong i = 0; i < n; i++) {
        const unsigned char *p = src + i * 4;
        double d = 0;
        for (int c = 0; c < 3; c++) {
            double v = p[c] - sum[c] / count;
            d += v < 0 ? -v : v;
        }
        if (d > THRESHOLD)
            dst[i * 4] = dst[i * 4 + 1] = dst[i * 4 + 2] = dst[i * 4 + 3] = 255;
    }

    jbyteArray buffer = (*env)->NewByteArray(env, (jsize) (n * 4));
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) (n * 4), (const jbyte *) dst);
    free(dst);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "width", "I"), w);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "height", "I"), h);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "channel", "I"), 4);
    (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, cls, "buffer", "[B"), buffer);
    return out;
}
