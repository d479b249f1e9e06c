#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into $1/aar: their classes into
# $1/classes (androidx.test:monitor into $1/test-classes, Robolectric needs it), and compiles
# the app's resources with theirs by Debian's aapt into R classes and $1/resources.ap_.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for name in appcompat core vectordrawable monitor; do
    rm -rf "$aar/$name"
    unzip -q -o "$aar/$name.aar" -d "$aar/$name"
    out=$target/classes
    [ "$name" = monitor ] && out=$target/test-classes
    unzip -q -o "$aar/$name/classes.jar" -d "$out" -x 'META-INF/*'
done
res=(-M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$aar/appcompat/res" -S "$aar/core/res"
     -I /usr/share/android-framework-res/framework-res.apk)
# androidx.core.R is the project's own (src/main/java/androidx/core/R.java): generate only the
# app's R and androidx.appcompat's.
aapt package -f -m --auto-add-overlay --extra-packages androidx.appcompat "${res[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The same resources with the test assets, for Robolectric (src/test/resources/com/android/tools)
aapt package -f --auto-add-overlay "${res[@]}" -A "$base/src/test/assets" -F "$target/test-resources.ap_"
