/* Stands in for libvector_utils.so (VectorUtils.cosineSimilarityNativeNeon): cosine similarity of
 * a float vector and a vector of little-endian 4-byte floats held as bytes, over dim values. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <string.h>

JNIEXPORT jfloat JNICALL
Java_com_oplus_oss_enginecore_storageengine_utils_VectorUtils_00024Companion_cosineSimilarityNativeNeon(
        JNIEnv *env, jobject thiz, jfloatArray x, jbyteArray y, jint dim) {
    jsize nx = (*env)->GetArrayLength(env, x), ny = (*env)->GetArrayLength(env, y) / 4;
    jsize n = dim < nx ? dim : nx;
    if (ny < n) n = ny;
    jfloat *a = (*env)->GetFloatArrayElements(env, x, NULL);
    jbyte *b = (*env)->GetByteArrayElements(env, y, NULL);
    double dot = 0, na = 0, nb = 0;
    for (jsize i = 0; i < n; i++) {
        const unsigned char *p = (const unsigned char *) b + 4 * i;
        uint32_t bits = (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
        float v;
        memcpy(&v, &bits, 4);
        dot += a[i] * v;
        na += a[i] * a[i];
        nb += v * v;
    }
    (*env)->ReleaseByteArrayElements(env, y, b, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, x, a, JNI_ABORT);
    if (na == 0 || nb == 0) return 0.0f;
    return (jfloat) (dot / (sqrt(na) * sqrt(nb)));
}
