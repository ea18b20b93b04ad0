#!/bin/bash
# Puts the support library's AARs into the build: their classes into target/classes, their res
# beside the app's through Debian's aapt, which writes R for the app and each AAR package and the
# binary resources apk that Robolectric loads. Debian's aidl makes the Java of src/main/aidl.
# Usage: android-res.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
cd "$(dirname "$0")/.."
res=(-S src/main/res) packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    # AndroidX res repeats the support library's (bottomsheet needs only AndroidX classes): R alone.
    [ -d "$dir/res" ] && [[ $dir != */androidx.* ]] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$framework" -F "$target/resources.ap_"
for aidl in $(find src/main/aidl -name 'I*.aidl'); do
    aidl -Isrc/main/aidl -o"$target/generated-sources/aidl" "$aidl"
done
for aar in "$target"/test-aar/*.aar; do
    [ -f "$aar" ] && unzip -q -o "$aar" classes.jar -d "${aar%.aar}" && unzip -q -o "${aar%.aar}/classes.jar" -d "$target/test-classes"
done
mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$(realpath "$target/resources.ap_")" > "$target/test-classes/com/android/tools/test_config.properties"
