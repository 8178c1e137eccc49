/*
 * Stand-in for libamr-codec.so, the native library behind com.tencent.audio.AmrCodec
 * (System.loadLibrary("amr-codec")), which the project does not have.
 *
 * A small JNI glue that hands each of AmrCodec's seven native methods on to the real AMR-NB codec
 * from opencore-amrnb (Debian: libopencore-amrnb-dev): Encoder_Interface_init/Encode/exit and
 * Decoder_Interface_init/Decode/exit. AMR-NB, 8 kHz mono, 160 samples (20 ms) per frame; each
 * encoded frame is in the RFC 4867 storage format and starts with its ToC byte (MR122: 0x3C, then
 * 31 bytes), which is what AmrHelper's frame tables expect after the "#!AMR\n" header.
 *
 * One encoder and one decoder at a time, as the callers (AudioRecorder, AudioPlayer) use them;
 * a lock guards them because AudioRecorder inits and exits on its thread and encodes on another.
 * Built by the pom (antrun, gcc) into target/native/libamr-codec.so.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>

#define FRAME_SAMPLES 160
#define MAX_FRAME_BYTES 32   /* MR122: ToC byte + 31 bytes */

/* Bytes after the ToC byte for each frame type (RFC 4867, AMR-NB), as in AmrHelper. */
static const int frame_bytes[16] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static void *encoder = NULL;
static void *decoder = NULL;
static int encoder_dtx = 0;

/* void reset(): starts both codecs afresh, if they are open. */
JNIEXPORT void JNICALL Java_com_tencent_audio_AmrCodec_reset(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (encoder != NULL) {
        Encoder_Interface_exit(encoder);
        encoder = Encoder_Interface_init(encoder_dtx);
    }
    if (decoder != NULL) {
        Decoder_Interface_exit(decoder);
        decoder = Decoder_Interface_init();
    }
    pthread_mutex_unlock(&lock);
}

/* void encodeInit(int): the caller passes 0; opencore takes it as the DTX switch. */
JNIEXPORT void JNICALL Java_com_tencent_audio_AmrCodec_encodeInit(JNIEnv *env, jclass cls, jint dtx)
{
    pthread_mutex_lock(&lock);
    if (encoder != NULL) {
        Encoder_Interface_exit(encoder);
    }
    encoder_dtx = dtx;
    encoder = Encoder_Interface_init(dtx);
    pthread_mutex_unlock(&lock);
}

/*
 * int encode(int mode, short[] in, byte[] out): encodes one frame of up to 160 samples (fewer are
 * padded with silence) in the given mode (AmrCodec.Mode ordinal 0..7) and writes the frame, ToC
 * byte first, to out. Returns the number of bytes written, 0 when there is no encoder or the
 * arguments are unusable.
 */
JNIEXPORT jint JNICALL Java_com_tencent_audio_AmrCodec_encode(JNIEnv *env, jclass cls, jint mode,
                                                               jshortArray in, jbyteArray out)
{
    short speech[FRAME_SAMPLES];
    unsigned char frame[MAX_FRAME_BYTES + 8];
    jsize inLen, outLen;
    int n = 0;

    if (in == NULL || out == NULL || mode < MR475 || mode > MR122) {
        return 0;
    }
    inLen = (*env)->GetArrayLength(env, in);
    outLen = (*env)->GetArrayLength(env, out);
    memset(speech, 0, sizeof(speech));
    (*env)->GetShortArrayRegion(env, in, 0, inLen < FRAME_SAMPLES ? inLen : FRAME_SAMPLES, speech);

    pthread_mutex_lock(&lock);
    if (encoder != NULL) {
        n = Encoder_Interface_Encode(encoder, (enum Mode) mode, speech, frame, 0);
    }
    pthread_mutex_unlock(&lock);

    if (n <= 0) {
        return 0;
    }
    if (n > outLen) {
        n = outLen;
    }
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) frame);
    return n;
}

/* void encodeExit(): also called when no encoder was opened. */
JNIEXPORT void JNICALL Java_com_tencent_audio_AmrCodec_encodeExit(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (encoder != NULL) {
        Encoder_Interface_exit(encoder);
        encoder = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_tencent_audio_AmrCodec_decodeInit(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (decoder != NULL) {
        Decoder_Interface_exit(decoder);
    }
    decoder = Decoder_Interface_init();
    pthread_mutex_unlock(&lock);
}

/*
 * int decode(byte[] in, short[] out): decodes one frame (ToC byte first) into 160 samples and
 * copies as many as fit into out. A frame shorter than its ToC says is padded with zeros.
 * Returns the number of samples written, 0 when there is no decoder or the arguments are unusable.
 */
JNIEXPORT jint JNICALL Java_com_tencent_audio_AmrCodec_decode(JNIEnv *env, jclass cls,
                                                               jbyteArray in, jshortArray out)
{
    unsigned char frame[MAX_FRAME_BYTES + 8];
    short speech[FRAME_SAMPLES];
    jsize inLen, outLen, need, n;
    int decoded = 0;

    if (in == NULL || out == NULL) {
        return 0;
    }
    inLen = (*env)->GetArrayLength(env, in);
    outLen = (*env)->GetArrayLength(env, out);
    if (inLen < 1) {
        return 0;
    }
    memset(frame, 0, sizeof(frame));
    (*env)->GetByteArrayRegion(env, in, 0, 1, (jbyte *) frame);
    need = 1 + frame_bytes[(frame[0] >> 3) & 0x0f];
    (*env)->GetByteArrayRegion(env, in, 0, inLen < need ? inLen : need, (jbyte *) frame);

    pthread_mutex_lock(&lock);
    if (decoder != NULL) {
        Decoder_Interface_Decode(decoder, frame, speech, 0);
        decoded = 1;
    }
    pthread_mutex_unlock(&lock);

    if (!decoded) {
        return 0;
    }
    n = outLen < FRAME_SAMPLES ? outLen : FRAME_SAMPLES;
    (*env)->SetShortArrayRegion(env, out, 0, n, speech);
    return n;
}

JNIEXPORT void JNICALL Java_com_tencent_audio_AmrCodec_decodeExit(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (decoder != NULL) {
        Decoder_Interface_exit(decoder);
        decoder = NULL;
    }
    pthread_mutex_unlock(&lock);
}
