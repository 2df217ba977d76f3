#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support-library AARs that the
# dependency plugin copied to target/aar, puts their classes into target/classes
# (Maven puts no AAR on a class path), and runs Debian's aapt on src/main/res plus
# the AARs' res. aapt writes R.java (app and library packages) and the resource
# package that Robolectric loads (target/resources.ap_).
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes"
cd "$target/aar"
res_args=()
packages=()
for aar in *.aar; do
  name=${aar%.aar}
  rm -rf "$name" && mkdir "$name"
  (cd "$name" && jar xf "../$aar")
  case $name in
    androidx.test.*) continue ;;   # test-only library: its classes.jar stays for surefire
  esac
  for jar in "$name"/classes.jar "$name"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$target/aar/$jar")
  done
  rm -rf "$target/classes/META-INF"
  if [ -d "$name/res" ] && [ -n "$(ls -A "$name/res")" ]; then
    res_args+=(-S "$target/aar/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$name/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
