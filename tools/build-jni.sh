#!/usr/bin/env bash
# Builds the project's JNI libraries into $1 with gcc, against the JDK in $2 and the Android
# audio stand-ins of stubs/ (AAudio, OpenSL ES, the device's microphone and speaker).
set -euo pipefail
out=$1
jdk=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out"
cc=(gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -I"$base/stubs/device")
"${cc[@]}" -I"$base/stubs/aaudio" -o "$out/libvoiceraaudio-jni.so" \
    "$base"/src/main/cpp/aaudio/*.c "$base"/stubs/aaudio/*.c "$base"/stubs/device/*.c -lpthread
"${cc[@]}" -I"$base/stubs/opensles" -o "$out/libvoiceropensles-jni.so" \
    "$base"/src/main/cpp/opensles/*.c "$base"/stubs/opensles/*.c "$base"/stubs/device/*.c -lpthread
