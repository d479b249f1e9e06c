/*
 * Stand-in for the Android NDK's AAudio API (<aaudio/AAudio.h>), which is part of the Android
 * device and does not exist on this machine. It holds just the types, constants and functions that
 * the project's JNI code (src/main/cpp/aaudio) uses, written from those callers. Its streams run
 * their data callback on their own thread at the stream's rate, on the microphone and speaker
 * stand-ins of stubs/device.
 */
#ifndef VOICER_STUB_AAUDIO_H
#define VOICER_STUB_AAUDIO_H

#include <stdint.h>

#ifdef __cplusplus
extern "C" {
#endif

#define AAUDIO_UNSPECIFIED 0

typedef int32_t aaudio_result_t;
enum {
    AAUDIO_OK = 0,
    AAUDIO_ERROR_ILLEGAL_ARGUMENT = -898,
    AAUDIO_ERROR_INVALID_STATE = -895,
    AAUDIO_ERROR_NO_MEMORY = -876,
};

typedef int32_t aaudio_direction_t;
enum {
    AAUDIO_DIRECTION_OUTPUT = 0,
    AAUDIO_DIRECTION_INPUT = 1,
};

typedef int32_t aaudio_format_t;
enum {
    AAUDIO_FORMAT_UNSPECIFIED = AAUDIO_UNSPECIFIED,
    AAUDIO_FORMAT_PCM_I16 = 1,
    AAUDIO_FORMAT_PCM_FLOAT = 2,
};

typedef int32_t aaudio_data_callback_result_t;
enum {
    AAUDIO_CALLBACK_RESULT_CONTINUE = 0,
    AAUDIO_CALLBACK_RESULT_STOP = 1,
};

typedef struct AAudioStreamStruct AAudioStream;
typedef struct AAudioStreamBuilderStruct AAudioStreamBuilder;

typedef aaudio_data_callback_result_t (*AAudioStream_dataCallback)(
        AAudioStream *stream, void *userData, void *audioData, int32_t numFrames);

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder);
void AAudioStreamBuilder_setDirection(AAudioStreamBuilder *builder, aaudio_direction_t direction);
void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder *builder, int32_t sampleRate);
void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *builder, int32_t channelCount);
void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *builder, aaudio_format_t format);
void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder *builder,
        AAudioStream_dataCallback callback, void *userData);
aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *builder, AAudioStream **stream);
aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *builder);

aaudio_result_t AAudioStream_requestStart(AAudioStream *stream);
aaudio_result_t AAudioStream_requestStop(AAudioStream *stream);
aaudio_result_t AAudioStream_close(AAudioStream *stream);
int32_t AAudioStream_getChannelCount(AAudioStream *stream);
aaudio_format_t AAudioStream_getFormat(AAudioStream *stream);

#ifdef __cplusplus
}
#endif

#endif
