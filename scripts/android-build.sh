#!/usr/bin/env bash
# Android side of the build: AAR classes, R and the resource package (aapt), and the native stand-in.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

# Each AAR is unpacked once; its classes go to the main or the test class folder.
unpack() { # list-file classes-dir
  for aar in $(tr ':' ' ' < "$1"); do
    dir=$aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
      done
      echo "$dir" >> "$aars/$(basename "$2").list"
    fi
  done
}
unpack "$target/aars-main.txt" "$target/classes"
unpack "$target/aars-test.txt" "$target/test-classes"

# R for the app and every package whose R is used, and the resource package Robolectric loads.
res=(-S "$base/src/main/res")
packages=com.lanvitor.replay_kit
for dir in $(cat "$aars/classes.list"); do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages=$packages:$pkg
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/app.ap_"

# The native stand-in for liblinkv.
if ls "$base"/stubs/native/*.c >/dev/null 2>&1; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/liblinkv.so" "$base"/stubs/native/*.c
fi
