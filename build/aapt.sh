#!/bin/bash
# Puts each unpacked AAR's classes.jar on the class path (target/classes, or
# target/test-classes for test-only AARs) and runs aapt over the app's res/ and
# every AAR's res/: it writes com.guru.rummy.R, the libraries' R classes and the
# resource apk that Robolectric reads.
set -e
T="$1"; FRAMEWORK="$2"
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes"
RES=(); PKGS=""
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  if [ ! -d "$T/aars/$n" ] || [ "$f" -nt "$T/aars/$n" ]; then
    rm -rf "$T/aars/$n"; mkdir -p "$T/aars/$n"; unzip -qo "$f" -d "$T/aars/$n"
  fi
done
for d in "$T"/aars/*/; do
  n=$(basename "$d")
  case "$n" in
    monitor*) [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/test-classes"; continue ;;
  esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  "${ASSETS[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "${PKGS#:}" \
  -F "$T/resources.ap_"
