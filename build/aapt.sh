#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the AARs that copy-dependencies put in $1, puts their
# classes into target/classes, and runs Debian's aapt over src/main/res and the AARs' res/.
set -euo pipefail
aars=$1; target=$2; framework=$3
classes=$target/classes; gen=$target/generated-sources/r
mkdir -p "$classes" "$gen"
res=(); packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; done
  fi
  # support-compat is there for swipy's classes only; its resources clash with AndroidX's
  case "$(basename "$aar")" in support-compat-*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$pkg" != androidx.recyclerview ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
