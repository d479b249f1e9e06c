/*
 * Stand-in for the Android device's AAudio streams (see aaudio/AAudio.h beside it). A started
 * stream calls its data callback from its own thread in 10 ms bursts, paced at the stream's rate:
 * an input stream hands it the microphone's bytes, an output stream sends what it fills to the
 * speaker (stubs/device). Unspecified settings open as 48000 Hz, stereo, 16 bit.
 */
#include <aaudio/AAudio.h>

#include <pthread.h>
#include <stdlib.h>

#include "voicer_device.h"

struct AAudioStreamBuilderStruct {
    aaudio_direction_t direction;
    int32_t sampleRate;
    int32_t channelCount;
    aaudio_format_t format;
    AAudioStream_dataCallback callback;
    void *userData;
};

struct AAudioStreamStruct {
    struct AAudioStreamBuilderStruct config;
    pthread_t thread;
    int started;
    volatile int running;
};

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder) {
    *builder = calloc(1, sizeof(AAudioStreamBuilder));
    return *builder != NULL ? AAUDIO_OK : AAUDIO_ERROR_NO_MEMORY;
}

void AAudioStreamBuilder_setDirection(AAudioStreamBuilder *builder, aaudio_direction_t direction) {
    builder->direction = direction;
}

void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder *builder, int32_t sampleRate) {
    builder->sampleRate = sampleRate;
}

void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *builder, int32_t channelCount) {
    builder->channelCount = channelCount;
}

void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *builder, aaudio_format_t format) {
    builder->format = format;
}

void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder *builder,
        AAudioStream_dataCallback callback, void *userData) {
    builder->callback = callback;
    builder->userData = userData;
}

aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *builder, AAudioStream **stream) {
    if (builder->callback == NULL || builder->sampleRate < 0 || builder->channelCount < 0
            || builder->format < AAUDIO_FORMAT_UNSPECIFIED || builder->format > AAUDIO_FORMAT_PCM_FLOAT) {
        return AAUDIO_ERROR_ILLEGAL_ARGUMENT;
    }
    *stream = calloc(1, sizeof(AAudioStream));
    if (*stream == NULL) {
        return AAUDIO_ERROR_NO_MEMORY;
    }
    (*stream)->config = *builder;
    struct AAudioStreamBuilderStruct *c = &(*stream)->config;
    c->sampleRate = c->sampleRate ? c->sampleRate : 48000;
    c->channelCount = c->channelCount ? c->channelCount : 2;
    c->format = c->format ? c->format : AAUDIO_FORMAT_PCM_I16;
    return AAUDIO_OK;
}

aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *builder) {
    free(builder);
    return AAUDIO_OK;
}

int32_t AAudioStream_getChannelCount(AAudioStream *stream) {
    return stream->config.channelCount;
}

aaudio_format_t AAudioStream_getFormat(AAudioStream *stream) {
    return stream->config.format;
}

static void *run_stream(void *arg) {
    AAudioStream *stream = arg;
    struct AAudioStreamBuilderStruct *c = &stream->config;
    int input = c->direction == AAUDIO_DIRECTION_INPUT;
    int32_t frames = c->sampleRate / 100;
    size_t bytes = (size_t) frames * c->channelCount * (c->format == AAUDIO_FORMAT_PCM_FLOAT ? 4 : 2);
    void *buf = malloc(bytes);
    FILE *device = voicer_device_open(input);
    struct timespec start;
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (long long done = 0; stream->running && buf != NULL; done += frames) {
        if (input) {
            voicer_device_read(device, buf, bytes);
        }
        if (c->callback(stream, c->userData, buf, frames) != AAUDIO_CALLBACK_RESULT_CONTINUE) {
            break;
        }
        if (!input) {
            voicer_device_write(device, buf, bytes);
        }
        voicer_device_pace(&start, done + frames, c->sampleRate);
    }
    voicer_device_close(device);
    free(buf);
    return NULL;
}

aaudio_result_t AAudioStream_requestStart(AAudioStream *stream) {
    if (stream->started) {
        return AAUDIO_ERROR_INVALID_STATE;
    }
    stream->running = 1;
    if (pthread_create(&stream->thread, NULL, run_stream, stream) != 0) {
        stream->running = 0;
        return AAUDIO_ERROR_NO_MEMORY;
    }
    stream->started = 1;
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_requestStop(AAudioStream *stream) {
    stream->running = 0;
    if (stream->started && !pthread_equal(stream->thread, pthread_self())) {
        pthread_join(stream->thread, NULL);
        stream->started = 0;
    }
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_close(AAudioStream *stream) {
    AAudioStream_requestStop(stream);
    free(stream);
    return AAUDIO_OK;
}
