#!/usr/bin/env bash
# Runs in the module dir after maven-dependency-plugin copied the AARs to
# target/aar/<scope>/*.aar. Unzips each AAR, puts its classes.jar (and libs/*.jar)
# into target/classes (compile/runtime scope) or target/test-classes (test scope),
# then runs ONE merged aapt pass: R.java for the app and for every library that has
# resources (--extra-packages), plus the binary resources apk Robolectric loads.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$GEN" $T/aar-x; mkdir -p "$GEN" $T/aar-x $T/classes $T/test-classes
res=(-S src/main/res); pkgs=()
for aar in $T/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  lib=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$lib"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$lib"/res ] && [ -n "$(ls -A "$lib"/res)" ]; then
    # aapt2-built AARs use <id name="x"/>, which Debian's aapt (aapt1) rejects
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$lib"/res/values*/*.xml
    res+=(-S "$lib"/res)
    pkgs+=("$(grep -o 'package="[^"]*"' "$lib"/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
  fi
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
# com.just.agentweb.R: a library R class the fragments use, made from the merged resources
pkgs+=(com.just.agentweb)
extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt --extra-packages $extra"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$FW" \
  -J "$GEN" --extra-packages "$extra" -F $T/resources.ap_
