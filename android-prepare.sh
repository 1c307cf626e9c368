#!/usr/bin/env bash
# Run by Maven (generate-sources): installs Capacitor from npm, puts the AARs' classes on the class path
# (target/classes), compiles all resources with Debian's aapt into R classes and a resource apk, and
# points Robolectric at the manifest, that apk and Capacitor's assets.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm ci --no-audit --no-fund
rm -rf $T/res $T/generated-sources/r
mkdir -p $T/res $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
for aar in $T/aar/*.aar; do
  dir=$T/res/$(basename $aar .aar)
  unzip -qo $aar classes.jar 'res/*' -d $dir 2>/dev/null || [ $? = 11 ] # 11: an AAR without res
  unzip -qo $dir/classes.jar -d $T/classes
  if [ -d $dir/res ]; then
    # aapt 1 wants <item type="id"> tags and knows no android:lStar (newer than its framework-res).
    find $dir/res -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S $dir/res)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
cat > $T/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_merged_assets=$PWD/$CAP/assets
android_custom_package=com.ralmemex.prkkaraoke.basic
CONFIG
