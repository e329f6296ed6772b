#!/bin/bash
# Called by Maven (generate-sources): unpacks the AARs in target/aar, puts their classes in
# target/classes, and with Debian's aapt makes the resource package that Robolectric loads
# (target/resources.ap_) and the libraries' R classes (target/gen).
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf gen && mkdir -p gen classes
res=() pkgs=com.getcapacitor.android
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -q $aar -d $d
  unzip -qo $d/classes.jar -d classes
  pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ ! -d $d/res ] || res+=(-S $d/res)
done
# aapt 10 takes no <id/> tags and no android:lStar (API 31).
sed -i -e 's|<id name=|<item type="id" name=|' -e 's|name="android:lStar"|format="float" name="android_lStar"|' aar/*/res/values/values.xml
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res -S $cap/res "${res[@]}" -A ../src/main/assets -A $cap/assets \
  --custom-package com.getcapacitor.android --extra-packages $pkgs -m -J gen -F resources.ap_
