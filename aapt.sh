#!/usr/bin/env bash
# Unpacks the support libraries' AARs (classes into target/classes, the tests' AARs into target/test-classes),
# then aapt makes R for the app and each library, and target/resources.ap_, the resource package that Robolectric reads.
set -eu
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
for a in test-aar/*.aar; do unzip -qop "$a" classes.jar > test-aar/classes.jar && unzip -qo test-aar/classes.jar -d test-classes -x 'META-INF/*'; done
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [[ -d $d/res ]] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J generated-sources/r -F resources.ap_
