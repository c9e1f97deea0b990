#!/usr/bin/env bash
# Makes R (for the app and for each AAR library's package) and the resource apk with Debian's aapt, as the Android
# build's resource merge would: the libraries' res folders are laid under the app's. aapt 1 reads neither aapt 2's
# <id> tag nor attributes newer than its framework, so those are rewritten or dropped from the copies.
# usage: resources.sh BASEDIR AARDIR OUTDIR(R sources) APK FRAMEWORK
set -euo pipefail
base=$1 aars=$2 rdir=$3 apk=$4 framework=$5
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$rdir"
args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/$name"
  (cd "$work/$name" && unzip -q -o "$aar" 'res/*' AndroidManifest.xml 2>/dev/null || true)
  packages+=("$(grep -o 'package="[^"]*"' "$work/$name/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$work/$name/res" ]; then
    find "$work/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    args+=(-S "$work/$name/res")
  fi
done
aapt package -f -m --auto-add-overlay --custom-package jp.co.renriza.onetimepassworda \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$rdir" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${args[@]}" -I "$framework" -F "$apk"
