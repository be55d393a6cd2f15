#!/bin/bash
# Joins the AARs to the Maven build and makes the app's resources (called by pom.xml, phase generate-sources).
#  - the classes.jar (and libs/*.jar) of every compile AAR go into target/classes, those of test-only AARs
#    into target/test-classes;
#  - Debian's aapt compiles src/main/res with every AAR's res/ into target/resources.ap_ (read by Robolectric)
#    and writes com.evlario.android.R plus the R class of each AAR package that has resources.
# Usage: android-resources.sh <basedir> <target dir> <generated sources dir>
set -euo pipefail
base=$1 target=$2 gen=$3
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$fw" ] || { echo "aapt, unzip and $fw are needed: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

unpacked=$target/aars-unpacked
extract() { # aar file, destination
  local dir=$unpacked/$(basename "$1" .aar) jar
  [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && unzip -qo "$1" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml 2>/dev/null || true)
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && unzip -qo "$jar")
  done
  return 0
}

mkdir -p "$target/classes" "$target/test-classes" "$gen"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  extract "$aar" "$target/classes"
  dir=$unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aars-test/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || extract "$aar" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I "$fw" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
