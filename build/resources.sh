#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res into the aapt run) and links the
# app's resources with Debian's aapt: R classes into target/generated-sources/aapt, the resource
# package Robolectric loads into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK="$1"
T="$2"
rm -rf $T/aar-unpacked $T/generated-sources/aapt $T/assets-merged
mkdir -p $T/aar-unpacked $T/generated-sources/aapt $T/assets-merged $T/classes $T/test-classes
RES_ARGS=()
PACKAGES="com.xh.common:com.xh.handtoolview"
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]; }
    done
    [ $scope = test ] && continue
    if [ -d "$dir/res" ]; then
      # This aapt can't read the <id name="x"/> shorthand.
      grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
      RES_ARGS+=(-S "$dir/res")
    fi
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets-merged/
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      PACKAGES="$PACKAGES:$pkg"
    fi
  done
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets-merged/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A $T/assets-merged -I "$FRAMEWORK" -J $T/generated-sources/aapt -F $T/resources.ap_ \
  --extra-packages "$PACKAGES"
mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
