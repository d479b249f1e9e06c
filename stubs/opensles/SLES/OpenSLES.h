/*
 * Stand-in for the OpenSL ES API (<SLES/OpenSLES.h>) that the Android NDK gives; OpenSL ES is part
 * of the Android device and does not exist on this machine. It holds just the types, interface
 * structs, interface IDs and constants that the project's JNI code (src/main/cpp/opensles) uses,
 * written from those callers; opensles_stub.c beside it implements them on the microphone and
 * speaker stand-ins of stubs/device.
 */
#ifndef VOICER_STUB_OPENSLES_H
#define VOICER_STUB_OPENSLES_H

#include <stdint.h>

#ifdef __cplusplus
extern "C" {
#endif

typedef uint32_t SLuint32;
typedef uint32_t SLboolean;
typedef SLuint32 SLresult;

#define SL_BOOLEAN_FALSE ((SLboolean) 0)
#define SL_BOOLEAN_TRUE ((SLboolean) 1)

#define SL_RESULT_SUCCESS ((SLresult) 0)
#define SL_RESULT_PRECONDITIONS_VIOLATED ((SLresult) 1)
#define SL_RESULT_PARAMETER_INVALID ((SLresult) 2)
#define SL_RESULT_MEMORY_FAILURE ((SLresult) 3)
#define SL_RESULT_BUFFER_INSUFFICIENT ((SLresult) 7)
#define SL_RESULT_FEATURE_UNSUPPORTED ((SLresult) 12)

#define SL_DATALOCATOR_IODEVICE ((SLuint32) 3)
#define SL_DATALOCATOR_OUTPUTMIX ((SLuint32) 4)
#define SL_IODEVICE_AUDIOINPUT ((SLuint32) 1)
#define SL_DEFAULTDEVICEID_AUDIOINPUT ((SLuint32) 0xFFFFFFFF)

#define SL_DATAFORMAT_PCM ((SLuint32) 2)
#define SL_PCMSAMPLEFORMAT_FIXED_16 ((SLuint32) 16)
#define SL_BYTEORDER_LITTLEENDIAN ((SLuint32) 2)
#define SL_SPEAKER_FRONT_LEFT ((SLuint32) 0x1)
#define SL_SPEAKER_FRONT_RIGHT ((SLuint32) 0x2)
#define SL_SPEAKER_FRONT_CENTER ((SLuint32) 0x4)

#define SL_RECORDSTATE_STOPPED ((SLuint32) 1)
#define SL_RECORDSTATE_RECORDING ((SLuint32) 3)
#define SL_PLAYSTATE_STOPPED ((SLuint32) 1)
#define SL_PLAYSTATE_PLAYING ((SLuint32) 3)

typedef const struct SLInterfaceID_ {
    const char *name;
} *SLInterfaceID;

extern const SLInterfaceID SL_IID_ENGINE;
extern const SLInterfaceID SL_IID_RECORD;
extern const SLInterfaceID SL_IID_PLAY;

typedef const struct SLObjectItf_ *const *SLObjectItf;
struct SLObjectItf_ {
    SLresult (*Realize)(SLObjectItf self, SLboolean async);
    SLresult (*GetInterface)(SLObjectItf self, const SLInterfaceID iid, void *pInterface);
    void (*Destroy)(SLObjectItf self);
};

typedef struct {
    SLuint32 locatorType;
    SLuint32 deviceType;
    SLuint32 deviceID;
    SLObjectItf device;
} SLDataLocator_IODevice;

typedef struct {
    SLuint32 locatorType;
    SLObjectItf outputMix;
} SLDataLocator_OutputMix;

typedef struct {
    SLuint32 formatType;
    SLuint32 numChannels;
    SLuint32 samplesPerSec; /* in milliHertz */
    SLuint32 bitsPerSample;
    SLuint32 containerSize;
    SLuint32 channelMask;
    SLuint32 endianness;
} SLDataFormat_PCM;

typedef struct {
    void *pLocator;
    void *pFormat;
} SLDataSource;

typedef struct {
    void *pLocator;
    void *pFormat;
} SLDataSink;

typedef struct {
    SLuint32 feature;
    SLuint32 data;
} SLEngineOption;

typedef const struct SLEngineItf_ *const *SLEngineItf;
struct SLEngineItf_ {
    SLresult (*CreateAudioPlayer)(SLEngineItf self, SLObjectItf *pPlayer, SLDataSource *pAudioSrc,
            SLDataSink *pAudioSnk, SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
            const SLboolean *pInterfaceRequired);
    SLresult (*CreateAudioRecorder)(SLEngineItf self, SLObjectItf *pRecorder, SLDataSource *pAudioSrc,
            SLDataSink *pAudioSnk, SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
            const SLboolean *pInterfaceRequired);
    SLresult (*CreateOutputMix)(SLEngineItf self, SLObjectItf *pMix, SLuint32 numInterfaces,
            const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired);
};

typedef const struct SLRecordItf_ *const *SLRecordItf;
struct SLRecordItf_ {
    SLresult (*SetRecordState)(SLRecordItf self, SLuint32 state);
};

typedef const struct SLPlayItf_ *const *SLPlayItf;
struct SLPlayItf_ {
    SLresult (*SetPlayState)(SLPlayItf self, SLuint32 state);
};

SLresult slCreateEngine(SLObjectItf *pEngine, SLuint32 numOptions, const SLEngineOption *pEngineOptions,
        SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired);

#ifdef __cplusplus
}
#endif

#endif
