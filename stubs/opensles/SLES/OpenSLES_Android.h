/*
 * Stand-in for Android's OpenSL ES extensions (<SLES/OpenSLES_Android.h>): just the simple buffer
 * queue that the project's JNI code uses, written from its callers (see OpenSLES.h beside it).
 */
#ifndef VOICER_STUB_OPENSLES_ANDROID_H
#define VOICER_STUB_OPENSLES_ANDROID_H

#include <SLES/OpenSLES.h>

#ifdef __cplusplus
extern "C" {
#endif

#define SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE ((SLuint32) 0x800007BD)

extern const SLInterfaceID SL_IID_ANDROIDSIMPLEBUFFERQUEUE;

typedef struct {
    SLuint32 locatorType;
    SLuint32 numBuffers;
} SLDataLocator_AndroidSimpleBufferQueue;

typedef const struct SLAndroidSimpleBufferQueueItf_ *const *SLAndroidSimpleBufferQueueItf;

typedef void (*slAndroidSimpleBufferQueueCallback)(SLAndroidSimpleBufferQueueItf caller, void *pContext);

struct SLAndroidSimpleBufferQueueItf_ {
    SLresult (*Enqueue)(SLAndroidSimpleBufferQueueItf self, const void *pBuffer, SLuint32 size);
    SLresult (*Clear)(SLAndroidSimpleBufferQueueItf self);
    SLresult (*RegisterCallback)(SLAndroidSimpleBufferQueueItf self,
            slAndroidSimpleBufferQueueCallback callback, void *pContext);
};

#ifdef __cplusplus
}
#endif

#endif
