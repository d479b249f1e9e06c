/*
 * Stand-in for the Android device's microphone and speaker, shared by the AAudio and OpenSL ES
 * stand-ins of stubs/. The microphone gives the bytes of the raw PCM file named by the environment
 * variable VOICER_MIC_FILE, from its start, then silence (silence only when it is unset). The
 * speaker appends what it plays to the file named by VOICER_SPEAKER_FILE (and drops it when unset).
 */
#ifndef VOICER_DEVICE_H
#define VOICER_DEVICE_H

#include <stddef.h>
#include <stdio.h>
#include <time.h>

/* The microphone (input != 0) or the speaker; NULL when its setting is unset or can't be opened. */
FILE *voicer_device_open(int input);

void voicer_device_close(FILE *device);

/* Fills buf with the microphone's next bytes, silence past its end. */
void voicer_device_read(FILE *mic, void *buf, size_t bytes);

void voicer_device_write(FILE *speaker, const void *buf, size_t bytes);

/* Sleeps until `frames` frames at `rate` have passed since `start` (CLOCK_MONOTONIC). */
void voicer_device_pace(const struct timespec *start, long long frames, int rate);

#endif
