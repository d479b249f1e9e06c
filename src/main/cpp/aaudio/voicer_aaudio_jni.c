/*
 * voiceraaudio-jni: the native side of com.minovo.cmpt.fireyer.voicer.aaudio.AAudioEngine.
 * Records an AAudio input stream into a raw PCM file and plays such a file through an AAudio
 * output stream, each from the stream's data callback.
 *
 * The format set from Java is a bit depth: 16 is PCM 16 bit, 32 is float. AAudio has no 8-bit
 * samples, so 8 records and plays 16-bit PCM as well.
 */
#include <jni.h>
#include <aaudio/AAudio.h>

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    AAudioStream *stream;
    FILE *file;
    int32_t frameSize;
} VoicerStream;

typedef struct {
    int32_t rate;
    int32_t channels;
    aaudio_format_t format;
    VoicerStream recorder;
    VoicerStream player;
    pthread_mutex_t lock;
} VoicerEngine;

static VoicerEngine *sEngine = NULL;

static aaudio_data_callback_result_t onRecord(AAudioStream *stream, void *userData,
        void *audioData, int32_t numFrames) {
    VoicerStream *s = userData;
    fwrite(audioData, (size_t) s->frameSize, (size_t) numFrames, s->file);
    return AAUDIO_CALLBACK_RESULT_CONTINUE;
}

static aaudio_data_callback_result_t onPlay(AAudioStream *stream, void *userData,
        void *audioData, int32_t numFrames) {
    VoicerStream *s = userData;
    size_t bytes = (size_t) s->frameSize * numFrames;
    size_t got = fread(audioData, 1, bytes, s->file);
    // silence after the end of the file
    memset((char *) audioData + got, 0, bytes - got);
    return AAUDIO_CALLBACK_RESULT_CONTINUE;
}

static void closeStream(VoicerStream *s) {
    if (s->stream != NULL) {
        AAudioStream_requestStop(s->stream);
        AAudioStream_close(s->stream);
        s->stream = NULL;
    }
    if (s->file != NULL) {
        fclose(s->file);
        s->file = NULL;
    }
}

static void openStream(JNIEnv *env, VoicerStream *s, jstring path, aaudio_direction_t direction) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    s->file = fopen(file, direction == AAUDIO_DIRECTION_INPUT ? "wb" : "rb");
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (s->file == NULL) {
        return;
    }
    AAudioStreamBuilder *builder = NULL;
    if (AAudio_createStreamBuilder(&builder) != AAUDIO_OK) {
        closeStream(s);
        return;
    }
    AAudioStreamBuilder_setDirection(builder, direction);
    AAudioStreamBuilder_setSampleRate(builder, sEngine->rate);
    AAudioStreamBuilder_setChannelCount(builder, sEngine->channels);
    AAudioStreamBuilder_setFormat(builder, sEngine->format);
    AAudioStreamBuilder_setDataCallback(builder, direction == AAUDIO_DIRECTION_INPUT ? onRecord : onPlay, s);
    aaudio_result_t result = AAudioStreamBuilder_openStream(builder, &s->stream);
    AAudioStreamBuilder_delete(builder);
    if (result != AAUDIO_OK) {
        s->stream = NULL;
        closeStream(s);
        return;
    }
    s->frameSize = AAudioStream_getChannelCount(s->stream)
            * (AAudioStream_getFormat(s->stream) == AAUDIO_FORMAT_PCM_FLOAT ? 4 : 2);
    if (AAudioStream_requestStart(s->stream) != AAUDIO_OK) {
        closeStream(s);
    }
}

/* Closes the recorder (input) or the player (output); with a path, opens it again on that file. */
static void switchStream(JNIEnv *env, aaudio_direction_t direction, jstring path) {
    if (sEngine == NULL) {
        return;
    }
    VoicerStream *s = direction == AAUDIO_DIRECTION_INPUT ? &sEngine->recorder : &sEngine->player;
    pthread_mutex_lock(&sEngine->lock);
    closeStream(s);
    if (path != NULL) {
        openStream(env, s, path, direction);
    }
    pthread_mutex_unlock(&sEngine->lock);
}

JNIEXPORT jboolean JNICALL
Java_com_minovo_cmpt_fireyer_voicer_aaudio_AAudioEngine_nativecreate(JNIEnv *env, jclass clazz) {
    if (sEngine == NULL) {
        sEngine = calloc(1, sizeof(VoicerEngine));
        if (sEngine == NULL) {
            return JNI_FALSE;
        }
        pthread_mutex_init(&sEngine->lock, NULL);
        sEngine->format = AAUDIO_FORMAT_PCM_I16;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_aaudio_AAudioEngine_nativedelete(JNIEnv *env, jclass clazz) {
    if (sEngine != NULL) {
        closeStream(&sEngine->recorder);
        closeStream(&sEngine->player);
        pthread_mutex_destroy(&sEngine->lock);
        free(sEngine);
        sEngine = NULL;
    }
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_aaudio_AAudioEngine_nativesetConfig(JNIEnv *env, jclass clazz,
        jint rate, jint channels, jint format) {
    if (sEngine == NULL) {
        return;
    }
    pthread_mutex_lock(&sEngine->lock);
    sEngine->rate = rate;
    sEngine->channels = channels;
    sEngine->format = format == 32 ? AAUDIO_FORMAT_PCM_FLOAT
            : (format == 8 || format == 16) ? AAUDIO_FORMAT_PCM_I16 : AAUDIO_FORMAT_UNSPECIFIED;
    pthread_mutex_unlock(&sEngine->lock);
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_aaudio_AAudioEngine_nativestartRecord(JNIEnv *env, jclass clazz,
        jstring path) {
    switchStream(env, AAUDIO_DIRECTION_INPUT, path);
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_aaudio_AAudioEngine_nativestopRecord(JNIEnv *env, jclass clazz) {
    switchStream(env, AAUDIO_DIRECTION_INPUT, NULL);
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_aaudio_AAudioEngine_nativestartPlayer(JNIEnv *env, jclass clazz,
        jstring path) {
    switchStream(env, AAUDIO_DIRECTION_OUTPUT, path);
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_aaudio_AAudioEngine_nativestopPlayer(JNIEnv *env, jclass clazz) {
    switchStream(env, AAUDIO_DIRECTION_OUTPUT, NULL);
}
