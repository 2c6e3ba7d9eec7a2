#!/bin/sh
# Run by Maven in generate-sources:  sh tools/android-prep.sh <basedir>
# 1) explode the AARs that maven-dependency-plugin copied to target/aars/{main,test}
# 2) unzip classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test-only AARs)
# 3) aapt: R.java for the app + every library that has an R.txt, and the resources apk
# 4) write com/android/tools/test_config.properties (read by Robolectric from the test class path)
set -eu
B=$(cd "${1:-.}" && pwd); T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-test" "$T/generated-sources/aapt" "$T/aapt"
mkdir -p "$T/generated-sources/aapt" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools"

explode() { # $1 = dir with *.aar, $2 = where to explode, $3 = classes output dir
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$2/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
  done
}
explode "$T/aars/main" "$T/aar" "$T/classes"
explode "$T/aars/test" "$T/aar-test" "$T/test-classes"

S=""; P=""
for d in "$T"/aar/*; do
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    # aapt 1 (API 29) knows neither the <id name=".."/> shorthand nor the API 31 attr android:lStar.
    # android:lStar -> local attr "android_lStar" keeps the field R.styleable.ColorStateListItem_android_lStar
    # that androidx.core code reads.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[ ]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    S="$S -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then   # library code references its own R class
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
A=""; [ -d "$B/src/main/assets" ] && A="-A $B/src/main/assets"

aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $S $A \
  -I "$FW" -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_" \
  ${P:+--extra-packages ${P#:}}

PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$PKG
EOP
