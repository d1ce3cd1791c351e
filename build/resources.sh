#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/, puts their classes on the class paths, and makes
# every R class and the resources apk (target/alnoro.ap_) that Robolectric loads, with aapt.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
unpack() { # an AAR, the folder its classes go to
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
  done
  if [ "$2" = $T/classes ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
  return 0
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-aar-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${res[@]}" \
  -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/alnoro.ap_
# The first commit's own in.alnoro.alnoro.Manifest stands in src/main: aapt's copy stays out.
rm -f $T/generated-sources/r/in/alnoro/alnoro/Manifest.java
