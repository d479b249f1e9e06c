/*
 * Stand-in for the Android device's microphone and speaker: see voicer_device.h.
 */
#include "voicer_device.h"

#include <errno.h>
#include <stdlib.h>
#include <string.h>

FILE *voicer_device_open(int input) {
    const char *path = getenv(input ? "VOICER_MIC_FILE" : "VOICER_SPEAKER_FILE");
    if (path == NULL || *path == '\0') {
        return NULL;
    }
    return fopen(path, input ? "rb" : "ab");
}

void voicer_device_close(FILE *device) {
    if (device != NULL) {
        fclose(device);
    }
}

void voicer_device_read(FILE *mic, void *buf, size_t bytes) {
    size_t got = mic != NULL ? fread(buf, 1, bytes, mic) : 0;
    memset((char *) buf + got, 0, bytes - got);
}

void voicer_device_write(FILE *speaker, const void *buf, size_t bytes) {
    if (speaker != NULL) {
        fwrite(buf, 1, bytes, speaker);
        fflush(speaker);
    }
}

void voicer_device_pace(const struct timespec *start, long long frames, int rate) {
    long long ns = frames * 1000000000LL / rate;
    struct timespec until = *start;
    until.tv_sec += ns / 1000000000LL;
    until.tv_nsec += ns % 1000000000LL;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &until, NULL) == EINTR) {
    }
}
