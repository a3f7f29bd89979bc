#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the AARs that the pom copied to target/aars, put their
# classes in target/classes, and let Debian's aapt make R for the app and every library, and the
# resource APK that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/classes $t/gen
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt 1 wants ids as items, and its Android 10 framework has no android:lStar (API 31).
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package ru.drabelio.app \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/app.ap_
# androidx.core still reads the dropped attribute's index: it stands for the app's own lStar.
sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar\s*=.*$/&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' \
  $t/gen/androidx/core/R.java
javac -nowarn -encoding UTF-8 -d $t/classes $(find $t/gen -name R.java)
