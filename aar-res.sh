#!/usr/bin/env bash
# Maven runs this in generate-sources: aar-res.sh <basedir> <build dir> <app package>
# 1. unzips each .aar copied to target/aars/<scope>/ and unzips its classes.jar (+ libs/*.jar) into
#    target/classes, or target/test-classes for test scope (androidx.test:monitor): Maven's class path
# 2. links app res + every AAR's res with aapt v1 -> resources.ap_ + R.java for app and library packages
# 3. writes com/android/tools/test_config.properties (read by Robolectric's DefaultManifestFactory)
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools"
res_args=(-S "$BASE/src/main/res"); pkgs=()
for aar in "$OUT"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$OUT/aars-unpacked/$scope/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qqo "$aar" -d "$dir"
  # aapt v1 does not know aapt2's <id name="x"/> shorthand (lifecycle, savedstate)
  find "$dir" -path '*/res/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  dest="$OUT/classes"; if [ "$scope" = test ]; then dest="$OUT/test-classes"; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$dest"; fi
  done
  if [ "$scope" = test ]; then continue; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
# aapt v1 (API 29) does not know foregroundServiceType="specialUse" (API 34): it links a copy without it
mkdir -p "$OUT/aapt"; sed 's/android:foregroundServiceType="specialUse"//' "$BASE/src/main/AndroidManifest.xml" > "$OUT/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$OUT/aapt/AndroidManifest.xml" "${res_args[@]}" \
  -I "$FRAMEWORK" --custom-package "$PKG" ${extra:+--extra-packages "$extra"} \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "aar-res.sh: $((${#res_args[@]} / 2)) res dirs, R for $PKG:$extra"
