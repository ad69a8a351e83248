#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the support-library AARs that
# maven-dependency-plugin copied, puts their classes on the class path (target/classes, or
# target/test-classes for test-only AARs) and runs aapt once over the app's and the AARs'
# resources. Out: the app's R (target/generated-sources/r-app), the libraries' R classes
# (target/generated-sources/r-libs) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
base=$1; target=$2
fwres=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of copied AARs, $2: class output folder
  [ -d "$1" ] || return 0
  find "$1" -name '*.aar' | sort | while read -r aar; do
    rel=${aar#"$1"/}; dir=$target/aars-unpacked/${rel//\//_}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    echo "$dir"
  done
}
mkdir -p "$target/classes" "$target/test-classes"
main=$(unpack "$target/aars" "$target/classes")
unpack "$target/aars-test" "$target/test-classes" > /dev/null

args=(package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fwres")
[ -d "$base/src/main/res" ] && args+=(-S "$base/src/main/res")
pkgs=()
for dir in $main; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
gen=$target/generated-sources/r-libs
rm -rf "$gen" "$target/generated-sources/r-app"; mkdir -p "$gen" "$target/generated-sources/r-app/com/garsavex"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt "${args[@]}" -J "$gen" --custom-package com.garsavex --extra-packages "$extra" -F "$target/resources.ap_"
mv "$gen/com/garsavex/R.java" "$target/generated-sources/r-app/com/garsavex/R.java"
rm -f "$gen/com/garsavex/Manifest.java"   # the project keeps its own com.garsavex.Manifest
