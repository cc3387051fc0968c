/*
 * Stands in for the app's native library "speex" (libspeex.so, not in the sources) that
 * com.branotec.android.support.Speex loads: a JNI shim over Debian's libspeex (narrow-band codec)
 * and libspeexdsp (echo canceller, preprocessor). Audio is 8 kHz mono 16-bit PCM in frames of
 * 160 samples (320 bytes). The Java side passes no handle, so one codec state serves the whole
 * process; Start/Stop pairs are counted and the last Stop frees it.
 * Call path (IpPhone.JNI): five frames make one packet; silence encodes as DTX frames of 5 bits.
 * Voicemail (VoicemailRecorder, SpeexPlayer): frames are packed into chunks of one bit-stream.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define FN(name) JNICALL Java_com_branotec_android_support_Speex_##name
#define FRAME 160
#define FRAME_BYTES 320
#define FRAMES_IN_PACKET 5

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int users;
static void *enc, *dec;
static SpeexBits callOut, callIn, chunk;
static char chunkBytes[4096];               /* a chunk is at most 3100 bytes */
static jweak lastPacket;                    /* the received packet callIn holds */
static SpeexEchoState *echo;
static SpeexPreprocessState *pre;
static spx_int16_t *farEnd;                 /* delay line of played frames, the echo reference */
static int farFrames, farPos;

JNIEXPORT jint FN(init)(JNIEnv *env, jobject self, jint quality, jint tail, jint delayFrames)
{
	pthread_mutex_lock(&lock);
	if (users++ == 0) {
		int on = 1, rate = 8000;
		enc = speex_encoder_init(&speex_nb_mode);
		dec = speex_decoder_init(&speex_nb_mode);
		speex_encoder_ctl(enc, SPEEX_SET_VAD, &on);
		speex_encoder_ctl(enc, SPEEX_SET_DTX, &on);
		speex_bits_init(&callOut);
		speex_bits_init(&callIn);
		speex_bits_init_buffer(&chunk, chunkBytes, sizeof chunkBytes);
		echo = speex_echo_state_init(FRAME, tail > 0 ? tail : 800);
		speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
		pre = speex_preprocess_state_init(FRAME, rate);
		speex_preprocess_ctl(pre, SPEEX_PREPROCESS_SET_ECHO_STATE, echo);
		farFrames = delayFrames > 0 ? delayFrames : 1;
		farPos = 0;
		farEnd = calloc((size_t)farFrames * FRAME, sizeof(spx_int16_t));
	}
	speex_encoder_ctl(enc, SPEEX_SET_QUALITY, &quality);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint FN(destroy)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (users > 0 && --users == 0) {
		speex_encoder_destroy(enc);
		speex_decoder_destroy(dec);
		enc = dec = NULL;
		speex_bits_destroy(&callOut);
		speex_bits_destroy(&callIn);
		speex_bits_destroy(&chunk);
		speex_echo_state_destroy(echo);
		speex_preprocess_state_destroy(pre);
		free(farEnd);
		farEnd = NULL;
		if (lastPacket)
			(*env)->DeleteWeakGlobalRef(env, lastPacket);
		lastPacket = NULL;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jfloat FN(setQuality)(JNIEnv *env, jobject self, jint quality)
{
	pthread_mutex_lock(&lock);
	if (enc)
		speex_encoder_ctl(enc, SPEEX_SET_QUALITY, &quality);
	pthread_mutex_unlock(&lock);
	return (jfloat)quality;
}

/*
 * One 20 ms step of a call, with IpPhone.JNI's arguments: mic frame, head received packet (or
 * null), outgoing packet, five decoded frames, position of this mic frame in the outgoing packet,
 * frame of the head packet to decode, echo-cancelled frame, echo cancel on, nothing to play,
 * mic muted. Returns the outgoing packet's length once its fifth frame is encoded, else 0.
 */
JNIEXPORT jint FN(appJNI)(JNIEnv *env, jobject self, jbyteArray mic, jbyteArray packet,
		jbyteArray out, jbyteArray decoded, jint encodedCount, jint decodeIndex,
		jbyteArray cancelled, jboolean echoCancel, jboolean noPlayback, jboolean muted)
{
	spx_int16_t frame[FRAME], played[FRAME], clean[FRAME];
	char bytes[512];
	int n = 0;

	pthread_mutex_lock(&lock);
	if (!enc) {
		pthread_mutex_unlock(&lock);
		return 0;
	}
	memset(frame, 0, sizeof frame);
	memset(played, 0, sizeof played);
	if (!muted)
		(*env)->GetByteArrayRegion(env, mic, 0, FRAME_BYTES, (jbyte *)frame);

	if (!noPlayback && packet) {
		/* A new head packet is loaded whole; its frames are then decoded one per step */
		if (!lastPacket || !(*env)->IsSameObject(env, packet, lastPacket)) {
			n = (*env)->GetArrayLength(env, packet);
			if (n > (int)sizeof bytes)
				n = sizeof bytes;
			(*env)->GetByteArrayRegion(env, packet, 0, n, (jbyte *)bytes);
			speex_bits_read_from(&callIn, bytes, n);
			if (lastPacket)
				(*env)->DeleteWeakGlobalRef(env, lastPacket);
			lastPacket = (*env)->NewWeakGlobalRef(env, packet);
			n = 0;
		}
		if (speex_decode_int(dec, &callIn, played) != 0)
			memset(played, 0, sizeof played);
		/* IpPhone advances its index before it plays, and plays the slot decoded last */
		(*env)->SetByteArrayRegion(env, decoded, ((decodeIndex + 1) % FRAMES_IN_PACKET) * FRAME_BYTES,
				FRAME_BYTES, (jbyte *)played);
	}

	if (echoCancel) {
		speex_echo_cancellation(echo, frame, farEnd + farPos * FRAME, clean);
		speex_preprocess_run(pre, clean);
		memcpy(frame, clean, sizeof frame);
		(*env)->SetByteArrayRegion(env, cancelled, 0, FRAME_BYTES, (jbyte *)frame);
	}
	memcpy(farEnd + farPos * FRAME, played, sizeof played);
	farPos = (farPos + 1) % farFrames;

	if (encodedCount == 0)
		speex_bits_reset(&callOut);
	speex_encode_int(enc, frame, &callOut);
	if (encodedCount == FRAMES_IN_PACKET - 1) {
		int max = (*env)->GetArrayLength(env, out);
		n = speex_bits_write(&callOut, bytes, max < (int)sizeof bytes ? max : (int)sizeof bytes);
		(*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)bytes);
	}
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT void FN(startChunk)(JNIEnv *env, jobject self, jbyteArray buffer)
{
	pthread_mutex_lock(&lock);
	if (enc)
		speex_bits_reset(&chunk);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(encodeChunkPacket)(JNIEnv *env, jobject self, jbyteArray pcm)
{
	spx_int16_t frame[FRAME];

	(*env)->GetByteArrayRegion(env, pcm, 0, FRAME_BYTES, (jbyte *)frame);
	pthread_mutex_lock(&lock);
	if (enc)
		speex_encode_int(enc, frame, &chunk);
	pthread_mutex_unlock(&lock);
}

/* Byte and bit position in the chunk: written so far when recording, read so far when playing */
JNIEXPORT jint FN(chunkCharPtr)(JNIEnv *env, jobject self)
{
	return chunk.charPtr;
}

JNIEXPORT jint FN(chunkBitPtr)(JNIEnv *env, jobject self)
{
	return chunk.bitPtr;
}

JNIEXPORT void FN(finishChunk)(JNIEnv *env, jobject self, jbyteArray buffer)
{
	jbyte *p = (*env)->GetByteArrayElements(env, buffer, NULL);

	pthread_mutex_lock(&lock);
	if (enc) {
		speex_bits_insert_terminator(&chunk);
		speex_bits_write(&chunk, (char *)p, (*env)->GetArrayLength(env, buffer));
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, buffer, p, 0);
}

JNIEXPORT jint FN(setDecodeBuffer)(JNIEnv *env, jobject self, jbyteArray buffer, jint count)
{
	jbyte *p = (*env)->GetByteArrayElements(env, buffer, NULL);

	pthread_mutex_lock(&lock);
	if (enc)
		speex_bits_read_from(&chunk, (char *)p, count);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, buffer, p, JNI_ABORT);
	return enc ? 0 : -1;
}

/* Decodes the chunk's next frame; below zero at its end or on a bad frame */
JNIEXPORT jint FN(decodeChunk)(JNIEnv *env, jobject self, jbyteArray pcm)
{
	spx_int16_t frame[FRAME];
	int r = -1;

	pthread_mutex_lock(&lock);
	if (dec && speex_bits_remaining(&chunk) > 0)
		r = speex_decode_int(dec, &chunk, frame);
	pthread_mutex_unlock(&lock);
	if (r == 0)
		(*env)->SetByteArrayRegion(env, pcm, 0, FRAME_BYTES, (jbyte *)frame);
	return r;
}

JNIEXPORT void FN(releaseDecodeBuffer)(JNIEnv *env, jobject self, jbyteArray buffer)
{
	pthread_mutex_lock(&lock);
	if (enc)
		speex_bits_reset(&chunk);
	pthread_mutex_unlock(&lock);
}
