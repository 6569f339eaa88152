/*
 * amrnb_jni.c - the JNI side of com.weldarix.osa.prm.amr.AMRNBEncDec, over Debian's
 * libopencore-amrnb (Encoder_Interface_* / Decoder_Interface_*), which does the real coding.
 *
 * Built as libopencore_amr.so, the name AMRNBEncDec passes to System.loadLibrary:
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -I/usr/include/opencore-amrnb stubs/amr/amrnb_jni.c -lopencore-amrnb \
 *       -o target/native/libopencore_amr.so
 *
 * How the Java side uses it:
 *  - Encoder_Interface_init(dtx) / Decoder_Interface_init() return an int handle that is handed
 *    back to pcm_to_amr / amr_to_pcm and finally to the matching *_exit. The codec states are
 *    pointers, so handles are small ints (1, 2, ...) into a table here; 0 means no state.
 *  - pcm_to_amr(h, mode, pcm, 160, frameSize, 0) (PcmToAmrTask): mode 0..7 is AMR475..AMR122
 *    (= enum Mode MR475..MR122). Every whole 160-sample frame of pcm is coded and the frames
 *    (each with its 1-byte header, 13..32 bytes) are returned back to back; trailing samples
 *    short of a frame are dropped. The last argument goes to the encoder as forceSpeech.
 *  - amr_to_pcm(h, amr, frameSize, 160, 0) (AmrDecoder): amr is a whole .amr file as read from
 *    disk, so a leading "#!AMR\n" magic is skipped; frames are then walked by each one's own
 *    frame type, and 160 samples per frame come back as one short[]. The last argument goes to
 *    the decoder as bfi.
 *  The two middle ints are the frame geometry (input unit, output unit); AMR-NB fixes it at
 *  160 samples per frame and the byte size is set by each frame's mode, so the codec's own
 *  values are used.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include <interf_enc.h>
#include <interf_dec.h>

#define SAMPLES_PER_FRAME 160
#define MAX_FRAME_BYTES   32   /* MR122: 1 header byte + 31 */
#define ENC_SCRATCH_BYTES 64

static const char AMR_MAGIC[] = "#!AMR\n";

/* Payload bytes after the header byte, by frame type (FT 0..15, RFC 4867 storage format). */
static const int payload_bytes[16] = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

/* ---- handle table: small int <-> codec state pointer ---- */

enum kind { KIND_FREE = 0, KIND_ENC, KIND_DEC };

struct slot {
    enum kind kind;
    void *state;
};

static struct slot *slots;      /* slots[i] is handle i + 1 */
static int slot_count;
static pthread_mutex_t slot_lock = PTHREAD_MUTEX_INITIALIZER;

static jint handle_add(enum kind kind, void *state)
{
    jint handle = 0;
    int i;

    pthread_mutex_lock(&slot_lock);
    for (i = 0; i < slot_count; i++) {
        if (slots[i].kind == KIND_FREE)
            break;
    }
    if (i == slot_count) {
        int grown = slot_count ? slot_count * 2 : 16;
        struct slot *p = realloc(slots, (size_t) grown * sizeof(*p));
        if (p != NULL) {
            memset(p + slot_count, 0, (size_t) (grown - slot_count) * sizeof(*p));
            slots = p;
            slot_count = grown;
        }
    }
    if (i < slot_count) {
        slots[i].kind = kind;
        slots[i].state = state;
        handle = i + 1;
    }
    pthread_mutex_unlock(&slot_lock);
    return handle;
}

static void *handle_get(jint handle, enum kind kind)
{
    void *state = NULL;

    pthread_mutex_lock(&slot_lock);
    if (handle >= 1 && handle <= slot_count && slots[handle - 1].kind == kind)
        state = slots[handle - 1].state;
    pthread_mutex_unlock(&slot_lock);
    return state;
}

static void *handle_remove(jint handle, enum kind kind)
{
    void *state = NULL;

    pthread_mutex_lock(&slot_lock);
    if (handle >= 1 && handle <= slot_count && slots[handle - 1].kind == kind) {
        state = slots[handle - 1].state;
        slots[handle - 1].kind = KIND_FREE;
        slots[handle - 1].state = NULL;
    }
    pthread_mutex_unlock(&slot_lock);
    return state;
}

/* ---- encoder ---- */

JNIEXPORT jint JNICALL
Java_com_weldarix_osa_prm_amr_AMRNBEncDec_Encoder_1Interface_1init(JNIEnv *env, jobject self,
                                                                  jint dtx)
{
    void *state = Encoder_Interface_init(dtx);
    jint handle;

    if (state == NULL)
        return 0;
    handle = handle_add(KIND_ENC, state);
    if (handle == 0)
        Encoder_Interface_exit(state);
    return handle;
}

JNIEXPORT void JNICALL
Java_com_weldarix_osa_prm_amr_AMRNBEncDec_Encoder_1Interface_1exit(JNIEnv *env, jobject self,
                                                                  jint st)
{
    void *state = handle_remove(st, KIND_ENC);

    if (state != NULL)
        Encoder_Interface_exit(state);
}

JNIEXPORT jbyteArray JNICALL
Java_com_weldarix_osa_prm_amr_AMRNBEncDec_pcm_1to_1amr(JNIEnv *env, jobject self, jint st,
                                                      jint mode, jshortArray pcm, jint start,
                                                      jint size, jint bfi)
{
    void *state = handle_get(st, KIND_ENC);
    jsize samples, frames, f;
    jshort *in;
    unsigned char *out;
    unsigned char frame[ENC_SCRATCH_BYTES];
    size_t used = 0;
    jbyteArray result = NULL;

    if (state == NULL || pcm == NULL || mode < MR475 || mode > MR122)
        return NULL;

    samples = (*env)->GetArrayLength(env, pcm);
    frames = samples / SAMPLES_PER_FRAME;

    out = malloc((size_t) frames * MAX_FRAME_BYTES + 1);
    if (out == NULL)
        return NULL;
    in = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (in == NULL) {
        free(out);
        return NULL;
    }

    for (f = 0; f < frames; f++) {
        int n = Encoder_Interface_Encode(state, (enum Mode) mode,
                                         in + (size_t) f * SAMPLES_PER_FRAME, frame, bfi);
        if (n > 0) {
            if (n > MAX_FRAME_BYTES)
                n = MAX_FRAME_BYTES;
            memcpy(out + used, frame, (size_t) n);
            used += (size_t) n;
        }
    }
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);

    result = (*env)->NewByteArray(env, (jsize) used);
    if (result != NULL && used > 0)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (const jbyte *) out);
    free(out);
    return result;
}

/* ---- decoder ---- */

JNIEXPORT jint JNICALL
Java_com_weldarix_osa_prm_amr_AMRNBEncDec_Decoder_1Interface_1init(JNIEnv *env, jobject self)
{
    void *state = Decoder_Interface_init();
    jint handle;

    if (state == NULL)
        return 0;
    handle = handle_add(KIND_DEC, state);
    if (handle == 0)
        Decoder_Interface_exit(state);
    return handle;
}

JNIEXPORT void JNICALL
Java_com_weldarix_osa_prm_amr_AMRNBEncDec_Decoder_1Interface_1exit(JNIEnv *env, jobject self,
                                                                  jint st)
{
    void *state = handle_remove(st, KIND_DEC);

    if (state != NULL)
        Decoder_Interface_exit(state);
}

JNIEXPORT jshortArray JNICALL
Java_com_weldarix_osa_prm_amr_AMRNBEncDec_amr_1to_1pcm(JNIEnv *env, jobject self, jint st,
                                                      jbyteArray amr, jint start, jint size,
                                                      jint bfi)
{
    void *state = handle_get(st, KIND_DEC);
    jsize len, pos, p;
    jsize frames = 0, f;
    jbyte *bytes;
    short *out;
    jshortArray result = NULL;

    if (state == NULL || amr == NULL)
        return NULL;

    len = (*env)->GetArrayLength(env, amr);
    bytes = (*env)->GetByteArrayElements(env, amr, NULL);
    if (bytes == NULL)
        return NULL;

    pos = 0;
    if (len >= (jsize) (sizeof(AMR_MAGIC) - 1)
            && memcmp(bytes, AMR_MAGIC, sizeof(AMR_MAGIC) - 1) == 0)
        pos = (jsize) (sizeof(AMR_MAGIC) - 1);

    /* count the whole frames first; a cut-off last frame is left out */
    for (p = pos; p < len; ) {
        int step = 1 + payload_bytes[((unsigned char) bytes[p] >> 3) & 0x0F];
        if (p + step > len)
            break;
        p += step;
        frames++;
    }

    out = malloc((size_t) frames * SAMPLES_PER_FRAME * sizeof(short) + 1);
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, amr, bytes, JNI_ABORT);
        return NULL;
    }

    for (f = 0, p = pos; f < frames; f++) {
        int step = 1 + payload_bytes[((unsigned char) bytes[p] >> 3) & 0x0F];
        Decoder_Interface_Decode(state, (const unsigned char *) bytes + p,
                                 out + (size_t) f * SAMPLES_PER_FRAME, bfi);
        p += step;
    }
    (*env)->ReleaseByteArrayElements(env, amr, bytes, JNI_ABORT);

    result = (*env)->NewShortArray(env, frames * SAMPLES_PER_FRAME);
    if (result != NULL && frames > 0)
        (*env)->SetShortArrayRegion(env, result, 0, frames * SAMPLES_PER_FRAME, out);
    free(out);
    return result;
}
