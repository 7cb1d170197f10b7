#!/usr/bin/env bash
# Unpacks the support library AARs (Maven puts no AAR on a class path): their classes go to
# target/classes, their res/ to Debian's aapt, which makes R for the app and every library and
# the resource package that Robolectric loads. Maven runs it in generate-sources.
set -e
cd "$(dirname "$0")"
res=(); pk=()
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
mkdir -p target/generated-sources/r target/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd:)"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" cn.galrator.clipboardplus \
  > target/classes/com/android/tools/test_config.properties
