#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied on the class paths and links the resources with
# aapt: R.java for the app and each AAR with resources, and the resource package Robolectric loads.
set -e
t=$PWD/target
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  d=$t/aars/unpacked/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  out=$t/classes
  case $aar in */test/*) out=$t/test-classes ;; esac
  mkdir -p "$out"
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${res[@]}"
