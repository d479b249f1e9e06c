/*
 * Stand-in for the Android device's OpenSL ES (see SLES/OpenSLES.h beside it): an engine, an
 * output mix, and audio recorders and players on Android simple buffer queues. A recording
 * recorder fills each enqueued buffer from the microphone, a playing player sends each enqueued
 * buffer to the speaker (stubs/device); both from their own thread, paced at the stream's rate,
 * calling the buffer queue callback as each buffer is done. Only 16-bit PCM is taken.
 */
#include <SLES/OpenSLES.h>
#include <SLES/OpenSLES_Android.h>

#include <pthread.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>

#include "voicer_device.h"

static const struct SLInterfaceID_ sIdEngine = {"engine"};
static const struct SLInterfaceID_ sIdRecord = {"record"};
static const struct SLInterfaceID_ sIdPlay = {"play"};
static const struct SLInterfaceID_ sIdQueue = {"androidsimplebufferqueue"};
const SLInterfaceID SL_IID_ENGINE = &sIdEngine;
const SLInterfaceID SL_IID_RECORD = &sIdRecord;
const SLInterfaceID SL_IID_PLAY = &sIdPlay;
const SLInterfaceID SL_IID_ANDROIDSIMPLEBUFFERQUEUE = &sIdQueue;

#define MAX_QUEUED 16

enum { KIND_ENGINE, KIND_MIX, KIND_RECORDER, KIND_PLAYER };

typedef struct {
    const void *buffer;
    SLuint32 size;
} Queued;

/* One object; each SL...Itf handed out points at one of the first members. */
typedef struct {
    const struct SLObjectItf_ *object;
    const struct SLEngineItf_ *engine;
    const struct SLRecordItf_ *record;
    const struct SLPlayItf_ *play;
    const struct SLAndroidSimpleBufferQueueItf_ *queue;
    int kind;
    int realized;
    int rate;
    int frameSize;
    slAndroidSimpleBufferQueueCallback callback;
    void *context;
    Queued queued[MAX_QUEUED];
    int count;
    pthread_mutex_t lock;
    pthread_cond_t changed;
    pthread_t thread;
    int started;
    int running;
} Stub;

#define STUB_OF(itf, member) ((Stub *) ((char *) (itf) - offsetof(Stub, member)))

static SLresult stubRealize(SLObjectItf self, SLboolean async) {
    STUB_OF(self, object)->realized = 1;
    return SL_RESULT_SUCCESS;
}

static SLresult stubGetInterface(SLObjectItf self, const SLInterfaceID iid, void *pInterface) {
    Stub *s = STUB_OF(self, object);
    const void *itf = NULL;
    if (!s->realized) {
        return SL_RESULT_PRECONDITIONS_VIOLATED;
    }
    if (iid == SL_IID_ENGINE && s->kind == KIND_ENGINE) {
        itf = &s->engine;
    } else if (iid == SL_IID_RECORD && s->kind == KIND_RECORDER) {
        itf = &s->record;
    } else if (iid == SL_IID_PLAY && s->kind == KIND_PLAYER) {
        itf = &s->play;
    } else if (iid == SL_IID_ANDROIDSIMPLEBUFFERQUEUE && (s->kind == KIND_RECORDER || s->kind == KIND_PLAYER)) {
        itf = &s->queue;
    } else {
        return SL_RESULT_FEATURE_UNSUPPORTED;
    }
    *(const void **) pInterface = itf;
    return SL_RESULT_SUCCESS;
}

static void stopThread(Stub *s) {
    pthread_mutex_lock(&s->lock);
    s->running = 0;
    pthread_cond_broadcast(&s->changed);
    pthread_mutex_unlock(&s->lock);
    if (s->started && !pthread_equal(s->thread, pthread_self())) {
        pthread_join(s->thread, NULL);
        s->started = 0;
    }
}

static void stubDestroy(SLObjectItf self) {
    Stub *s = STUB_OF(self, object);
    stopThread(s);
    pthread_mutex_destroy(&s->lock);
    pthread_cond_destroy(&s->changed);
    free(s);
}

/* Takes the head buffer, waiting while none is queued; false once stopped. */
static int takeBuffer(Stub *s, Queued *q) {
    pthread_mutex_lock(&s->lock);
    while (s->running && s->count == 0) {
        pthread_cond_wait(&s->changed, &s->lock);
    }
    int ok = s->running;
    if (ok) {
        *q = s->queued[0];
        memmove(s->queued, s->queued + 1, sizeof(Queued) * --s->count);
    }
    pthread_mutex_unlock(&s->lock);
    return ok;
}

static void *runStream(void *arg) {
    Stub *s = arg;
    int input = s->kind == KIND_RECORDER;
    FILE *device = voicer_device_open(input);
    struct timespec start;
    long long frames = 0;
    Queued q;
    clock_gettime(CLOCK_MONOTONIC, &start);
    while (takeBuffer(s, &q)) {
        if (input) {
            voicer_device_read(device, (void *) q.buffer, q.size);
        } else {
            voicer_device_write(device, q.buffer, q.size);
        }
        frames += q.size / s->frameSize;
        voicer_device_pace(&start, frames, s->rate);
        if (s->callback != NULL) {
            s->callback((SLAndroidSimpleBufferQueueItf) &s->queue, s->context);
        }
    }
    voicer_device_close(device);
    return NULL;
}

static SLresult setState(Stub *s, int run) {
    if (!run) {
        stopThread(s);
        return SL_RESULT_SUCCESS;
    }
    if (s->started) {
        return SL_RESULT_SUCCESS;
    }
    s->running = 1;
    if (pthread_create(&s->thread, NULL, runStream, s) != 0) {
        s->running = 0;
        return SL_RESULT_MEMORY_FAILURE;
    }
    s->started = 1;
    return SL_RESULT_SUCCESS;
}

static SLresult stubSetRecordState(SLRecordItf self, SLuint32 state) {
    return setState(STUB_OF(self, record), state == SL_RECORDSTATE_RECORDING);
}

static SLresult stubSetPlayState(SLPlayItf self, SLuint32 state) {
    return setState(STUB_OF(self, play), state == SL_PLAYSTATE_PLAYING);
}

static SLresult stubEnqueue(SLAndroidSimpleBufferQueueItf self, const void *pBuffer, SLuint32 size) {
    Stub *s = STUB_OF(self, queue);
    SLresult result = SL_RESULT_SUCCESS;
    if (pBuffer == NULL || size == 0) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    pthread_mutex_lock(&s->lock);
    if (s->count == MAX_QUEUED) {
        result = SL_RESULT_BUFFER_INSUFFICIENT;
    } else {
        s->queued[s->count].buffer = pBuffer;
        s->queued[s->count++].size = size;
        pthread_cond_broadcast(&s->changed);
    }
    pthread_mutex_unlock(&s->lock);
    return result;
}

static SLresult stubClear(SLAndroidSimpleBufferQueueItf self) {
    Stub *s = STUB_OF(self, queue);
    pthread_mutex_lock(&s->lock);
    s->count = 0;
    pthread_mutex_unlock(&s->lock);
    return SL_RESULT_SUCCESS;
}

static SLresult stubRegisterCallback(SLAndroidSimpleBufferQueueItf self,
        slAndroidSimpleBufferQueueCallback callback, void *pContext) {
    Stub *s = STUB_OF(self, queue);
    s->callback = callback;
    s->context = pContext;
    return SL_RESULT_SUCCESS;
}

static const struct SLObjectItf_ sObjectItf = {stubRealize, stubGetInterface, stubDestroy};
static const struct SLRecordItf_ sRecordItf = {stubSetRecordState};
static const struct SLPlayItf_ sPlayItf = {stubSetPlayState};
static const struct SLAndroidSimpleBufferQueueItf_ sQueueItf = {stubEnqueue, stubClear, stubRegisterCallback};
static const struct SLEngineItf_ sEngineItf;

static SLresult newStub(int kind, SLObjectItf *out) {
    Stub *s = calloc(1, sizeof(Stub));
    if (s == NULL) {
        return SL_RESULT_MEMORY_FAILURE;
    }
    s->object = &sObjectItf;
    s->engine = &sEngineItf;
    s->record = &sRecordItf;
    s->play = &sPlayItf;
    s->queue = &sQueueItf;
    s->kind = kind;
    pthread_mutex_init(&s->lock, NULL);
    pthread_cond_init(&s->changed, NULL);
    *out = (SLObjectItf) &s->object;
    return SL_RESULT_SUCCESS;
}

/* The stream side must be a simple buffer queue of 16-bit PCM. */
static SLresult newStream(int kind, SLObjectItf *out, const SLuint32 *queueLocator, const SLDataFormat_PCM *pcm) {
    if (queueLocator == NULL || *queueLocator != SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE || pcm == NULL
            || pcm->formatType != SL_DATAFORMAT_PCM || pcm->bitsPerSample != SL_PCMSAMPLEFORMAT_FIXED_16
            || pcm->numChannels < 1 || pcm->numChannels > 2 || pcm->samplesPerSec < 1000) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    SLresult result = newStub(kind, out);
    if (result == SL_RESULT_SUCCESS) {
        Stub *s = STUB_OF(*out, object);
        s->rate = (int) (pcm->samplesPerSec / 1000);
        s->frameSize = (int) pcm->numChannels * 2;
    }
    return result;
}

static SLresult stubCreateAudioPlayer(SLEngineItf self, SLObjectItf *pPlayer, SLDataSource *pAudioSrc,
        SLDataSink *pAudioSnk, SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
        const SLboolean *pInterfaceRequired) {
    const SLuint32 *sink = pAudioSnk->pLocator;
    if (sink == NULL || *sink != SL_DATALOCATOR_OUTPUTMIX) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    return newStream(KIND_PLAYER, pPlayer, pAudioSrc->pLocator, pAudioSrc->pFormat);
}

static SLresult stubCreateAudioRecorder(SLEngineItf self, SLObjectItf *pRecorder, SLDataSource *pAudioSrc,
        SLDataSink *pAudioSnk, SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
        const SLboolean *pInterfaceRequired) {
    const SLDataLocator_IODevice *source = pAudioSrc->pLocator;
    if (source == NULL || source->locatorType != SL_DATALOCATOR_IODEVICE
            || source->deviceType != SL_IODEVICE_AUDIOINPUT) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    return newStream(KIND_RECORDER, pRecorder, pAudioSnk->pLocator, pAudioSnk->pFormat);
}

static SLresult stubCreateOutputMix(SLEngineItf self, SLObjectItf *pMix, SLuint32 numInterfaces,
        const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired) {
    return newStub(KIND_MIX, pMix);
}

static const struct SLEngineItf_ sEngineItf = {stubCreateAudioPlayer, stubCreateAudioRecorder, stubCreateOutputMix};

SLresult slCreateEngine(SLObjectItf *pEngine, SLuint32 numOptions, const SLEngineOption *pEngineOptions,
        SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired) {
    return newStub(KIND_ENGINE, pEngine);
}
