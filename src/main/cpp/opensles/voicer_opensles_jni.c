/*
 * voiceropensles-jni: the native side of com.minovo.cmpt.fireyer.voicer.opensles.OpenslesJni.
 * An OpenSL ES audio recorder fills two buffers in turn from the microphone through an Android
 * simple buffer queue, and each filled buffer is written to the file and enqueued again; an audio
 * player plays the file through a buffer queue into the output mix until the file's end. Samples
 * are 16-bit PCM; bufferSize is in frames.
 */
#include <jni.h>
#include <SLES/OpenSLES.h>
#include <SLES/OpenSLES_Android.h>

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    SLObjectItf object;
    SLAndroidSimpleBufferQueueItf queue;
    SLRecordItf record;
    SLPlayItf play;
    FILE *file;
    char *buffers[2];
    SLuint32 size;
    int next;
} VoicerStream;

static SLObjectItf sEngineObject = NULL;
static SLEngineItf sEngine = NULL;
static SLObjectItf sOutputMix = NULL;
static VoicerStream sRecorder;
static VoicerStream sPlayer;
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

static int createEngine(void) {
    if (sEngine != NULL) {
        return 1;
    }
    if (slCreateEngine(&sEngineObject, 0, NULL, 0, NULL, NULL) != SL_RESULT_SUCCESS) {
        return 0;
    }
    if ((*sEngineObject)->Realize(sEngineObject, SL_BOOLEAN_FALSE) != SL_RESULT_SUCCESS
            || (*sEngineObject)->GetInterface(sEngineObject, SL_IID_ENGINE, &sEngine) != SL_RESULT_SUCCESS
            || (*sEngine)->CreateOutputMix(sEngine, &sOutputMix, 0, NULL, NULL) != SL_RESULT_SUCCESS
            || (*sOutputMix)->Realize(sOutputMix, SL_BOOLEAN_FALSE) != SL_RESULT_SUCCESS) {
        (*sEngineObject)->Destroy(sEngineObject);
        sEngineObject = NULL;
        sEngine = NULL;
        sOutputMix = NULL;
        return 0;
    }
    return 1;
}

static void destroyStream(VoicerStream *s) {
    if (s->object != NULL) {
        if (s->record != NULL) {
            (*s->record)->SetRecordState(s->record, SL_RECORDSTATE_STOPPED);
        }
        if (s->play != NULL) {
            (*s->play)->SetPlayState(s->play, SL_PLAYSTATE_STOPPED);
        }
        if (s->queue != NULL) {
            (*s->queue)->Clear(s->queue);
        }
        (*s->object)->Destroy(s->object);
    }
    if (s->file != NULL) {
        fclose(s->file);
    }
    free(s->buffers[0]);
    free(s->buffers[1]);
    VoicerStream empty = {0};
    *s = empty;
}

static void onRecorded(SLAndroidSimpleBufferQueueItf queue, void *context) {
    VoicerStream *s = context;
    fwrite(s->buffers[s->next], 1, s->size, s->file);
    (*queue)->Enqueue(queue, s->buffers[s->next], s->size);
    s->next ^= 1;
}

/* Reads the file's next part into the next buffer and enqueues it; nothing at the file's end. */
static void feed(VoicerStream *s) {
    size_t got = fread(s->buffers[s->next], 1, s->size, s->file);
    if (got > 0) {
        (*s->queue)->Enqueue(s->queue, s->buffers[s->next], (SLuint32) got);
        s->next ^= 1;
    }
}

static void onPlayed(SLAndroidSimpleBufferQueueItf queue, void *context) {
    feed(context);
}

/* Opens the file and makes the buffers, then the recorder or player on a buffer queue. */
static void initStream(JNIEnv *env, VoicerStream *s, int record, jint rate, jint channels,
        jint bufferSize, jstring path) {
    destroyStream(s);
    if (!createEngine() || bufferSize <= 0) {
        return;
    }
    SLuint32 count = channels == 2 ? 2 : 1;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    s->file = fopen(file, record ? "wb" : "rb");
    (*env)->ReleaseStringUTFChars(env, path, file);
    s->size = (SLuint32) bufferSize * count * 2;
    s->buffers[0] = malloc(s->size);
    s->buffers[1] = malloc(s->size);
    if (s->file == NULL || s->buffers[0] == NULL || s->buffers[1] == NULL) {
        destroyStream(s);
        return;
    }

    SLDataLocator_AndroidSimpleBufferQueue queueLocator = {SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE, 2};
    SLDataFormat_PCM pcm = {SL_DATAFORMAT_PCM, count, (SLuint32) rate * 1000,
            SL_PCMSAMPLEFORMAT_FIXED_16, SL_PCMSAMPLEFORMAT_FIXED_16,
            count == 2 ? SL_SPEAKER_FRONT_LEFT | SL_SPEAKER_FRONT_RIGHT : SL_SPEAKER_FRONT_CENTER,
            SL_BYTEORDER_LITTLEENDIAN};
    const SLInterfaceID ids[1] = {SL_IID_ANDROIDSIMPLEBUFFERQUEUE};
    const SLboolean required[1] = {SL_BOOLEAN_TRUE};
    SLresult result;
    if (record) {
        SLDataLocator_IODevice device = {SL_DATALOCATOR_IODEVICE, SL_IODEVICE_AUDIOINPUT,
                SL_DEFAULTDEVICEID_AUDIOINPUT, NULL};
        SLDataSource source = {&device, NULL};
        SLDataSink sink = {&queueLocator, &pcm};
        result = (*sEngine)->CreateAudioRecorder(sEngine, &s->object, &source, &sink, 1, ids, required);
    } else {
        SLDataLocator_OutputMix mix = {SL_DATALOCATOR_OUTPUTMIX, sOutputMix};
        SLDataSource source = {&queueLocator, &pcm};
        SLDataSink sink = {&mix, NULL};
        result = (*sEngine)->CreateAudioPlayer(sEngine, &s->object, &source, &sink, 1, ids, required);
    }
    if (result != SL_RESULT_SUCCESS) {
        s->object = NULL;
        destroyStream(s);
        return;
    }
    if ((*s->object)->Realize(s->object, SL_BOOLEAN_FALSE) != SL_RESULT_SUCCESS
            || (*s->object)->GetInterface(s->object, SL_IID_ANDROIDSIMPLEBUFFERQUEUE, &s->queue) != SL_RESULT_SUCCESS
            || (*s->object)->GetInterface(s->object, record ? SL_IID_RECORD : SL_IID_PLAY,
                    record ? (void *) &s->record : (void *) &s->play) != SL_RESULT_SUCCESS
            || (*s->queue)->RegisterCallback(s->queue, record ? onRecorded : onPlayed, s) != SL_RESULT_SUCCESS) {
        destroyStream(s);
    }
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_opensles_OpenslesJni_nativeinitRecord(JNIEnv *env, jclass clazz,
        jint rate, jint channels, jint bufferSize, jstring path) {
    pthread_mutex_lock(&sLock);
    initStream(env, &sRecorder, 1, rate, channels, bufferSize, path);
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_opensles_OpenslesJni_nativestartRecord(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&sLock);
    if (sRecorder.record != NULL) {
        (*sRecorder.queue)->Enqueue(sRecorder.queue, sRecorder.buffers[0], sRecorder.size);
        (*sRecorder.queue)->Enqueue(sRecorder.queue, sRecorder.buffers[1], sRecorder.size);
        (*sRecorder.record)->SetRecordState(sRecorder.record, SL_RECORDSTATE_RECORDING);
    }
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_opensles_OpenslesJni_nativestopRecord(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&sLock);
    destroyStream(&sRecorder);
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_opensles_OpenslesJni_nativeinitPlay(JNIEnv *env, jclass clazz,
        jint rate, jint channels, jint bufferSize, jstring path) {
    pthread_mutex_lock(&sLock);
    initStream(env, &sPlayer, 0, rate, channels, bufferSize, path);
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_opensles_OpenslesJni_nativestartPlay(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&sLock);
    if (sPlayer.play != NULL) {
        feed(&sPlayer);
        feed(&sPlayer);
        (*sPlayer.play)->SetPlayState(sPlayer.play, SL_PLAYSTATE_PLAYING);
    }
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL
Java_com_minovo_cmpt_fireyer_voicer_opensles_OpenslesJni_nativestopPlay(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&sLock);
    destroyStream(&sPlayer);
    pthread_mutex_unlock(&sLock);
}
