/*
 * JNI glue of card.mugeda.com.tools.MP3Encoder, built into libmp3lame.so against the system's LAME.
 * initEncoder keeps the settings; each encode opens its own LAME handle, since a handle cannot
 * encode again after it is flushed.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

static int g_channels, g_sample_rate, g_bitrate, g_mode, g_quality;
static int g_inited = 0;

static lame_global_flags *open_lame(void)
{
	lame_global_flags *gf = lame_init();
	if (gf == NULL)
		return NULL;
	if (lame_set_num_channels(gf, g_channels) < 0
			|| lame_set_in_samplerate(gf, g_sample_rate) < 0
			|| lame_set_out_samplerate(gf, g_sample_rate) < 0
			|| lame_set_brate(gf, g_bitrate) < 0
			|| lame_set_mode(gf, (MPEG_mode) g_mode) < 0
			|| lame_set_quality(gf, g_quality) < 0
			|| lame_init_params(gf) < 0) {
		lame_close(gf);
		return NULL;
	}
	return gf;
}

JNIEXPORT jint JNICALL Java_card_mugeda_com_tools_MP3Encoder_initEncoder(JNIEnv *env, jclass cls,
		jint channels, jint sampleRate, jint bitrate, jint mode, jint quality)
{
	lame_global_flags *gf;
	g_channels = channels;
	g_sample_rate = sampleRate;
	g_bitrate = bitrate;
	g_mode = mode;
	g_quality = quality;
	gf = open_lame();
	if (gf == NULL)
		return -1;
	lame_close(gf);
	g_inited = 1;
	return 0;
}

/* Reads 16-bit PCM in the given byte order and writes the MP3; 0 on success. */
static jint encode_file(JNIEnv *env, jstring jin, jstring jout, int big_endian)
{
	enum { SAMPLES = 8192 };
	unsigned char raw[SAMPLES * 2];
	short pcm[SAMPLES];
	unsigned char mp3[SAMPLES * 5 / 4 + 7200];
	const char *in_path, *out_path;
	FILE *in = NULL, *out = NULL;
	lame_global_flags *gf = NULL;
	jint result = 0;
	size_t n, i;
	int written;

	if (!g_inited)
		return -1;
	in_path = (*env)->GetStringUTFChars(env, jin, NULL);
	out_path = (*env)->GetStringUTFChars(env, jout, NULL);
	in = fopen(in_path, "rb");
	if (in == NULL) {
		result = -2;
		goto done;
	}
	out = fopen(out_path, "wb");
	if (out == NULL) {
		result = -3;
		goto done;
	}
	gf = open_lame();
	if (gf == NULL) {
		result = -4;
		goto done;
	}
	while ((n = fread(raw, 2, SAMPLES, in)) > 0) {
		for (i = 0; i < n; i++)
			pcm[i] = big_endian ? (short) (raw[2 * i] << 8 | raw[2 * i + 1])
					: (short) (raw[2 * i + 1] << 8 | raw[2 * i]);
		written = lame_encode_buffer(gf, pcm, pcm, (int) n, mp3, sizeof(mp3));
		if (written < 0 || fwrite(mp3, 1, written, out) != (size_t) written) {
			result = -5;
			goto done;
		}
	}
	if (ferror(in)) {
		result = -2;
		goto done;
	}
	written = lame_encode_flush(gf, mp3, sizeof(mp3));
	if (written < 0 || fwrite(mp3, 1, written, out) != (size_t) written)
		result = -5;
done:
	if (gf != NULL)
		lame_close(gf);
	if (out != NULL && fclose(out) != 0 && result == 0)
		result = -5;
	if (in != NULL)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, jin, in_path);
	(*env)->ReleaseStringUTFChars(env, jout, out_path);
	return result;
}

JNIEXPORT jint JNICALL Java_card_mugeda_com_tools_MP3Encoder_encodeRecordAudioFile(JNIEnv *env,
		jclass cls, jstring pcmPath, jstring mp3Path)
{
	return encode_file(env, pcmPath, mp3Path, 1);
}

JNIEXPORT jint JNICALL Java_card_mugeda_com_tools_MP3Encoder_encodeTTSAudioFile(JNIEnv *env,
		jclass cls, jstring pcmPath, jstring mp3Path)
{
	return encode_file(env, pcmPath, mp3Path, 0);
}

JNIEXPORT void JNICALL Java_card_mugeda_com_tools_MP3Encoder_destroyEncoder(JNIEnv *env, jclass cls)
{
	g_inited = 0;
}
