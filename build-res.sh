#!/bin/bash
# Run by Maven with the AARs: installs Capacitor, unpacks the AARs' classes, links all res and assets into target/app.apk.
set -e
npm install --no-audit --no-fund --silent
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
mkdir -p $t/aar $t/classes $t/gen $t/lstar/res/values $t/test-classes/com/android/tools
res="-S src/main/res -S $cap/res" pkgs=
for aar in "$@"; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qoq "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qoq "$d/classes.jar" -d $t/classes
  [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# Debian's framework-res lacks android:attr/lStar, which androidx.core uses: define it at its real id.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f -m -J $t/gen --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $cap/assets -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" -F $t/app.apk 2> >(grep -v ResourceType >&2)
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
