#!/usr/bin/env bash
# Android resources without the Android SDK (run by Maven in generate-sources, $1 = test class path).
# Debian's aapt (v1) links src/main/res with the res/ of every AAR on that class path (an AAR is a
# class-path jar with a sibling .aar, see tools/aar-setup.sh) against API 29's framework-res.apk, and writes
#   target/generated-sources/aapt/**/R.java  for the app package and each AAR package that has an R.txt
#   target/aapt/resources.ap_                 the resource APK Robolectric loads (test_config.properties)
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
O=target/aapt; J=target/generated-sources/aapt
rm -rf "$O" "$J"; mkdir -p "$O/aars" "$J"
res=(-S src/main/res); pkgs=()
IFS=: read -ra cp <<<"$1"
for jar in "${cp[@]}"; do
  aar=${jar%.jar}.aar; [ -f "$aar" ] || continue
  x=$O/aars/$(basename "${aar%.aar}")
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$x" 2>/dev/null || true
  [ -s "$x/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  [ -d "$x/res" ] && res+=(-S "$x/res")
done
# aapt v1 quirks: it rejects <id name="x"/> ("Found tag id where item is expected"), so rewrite it as
# <item type="id" .../>; and with -J it fails on "In <declare-styleable> ColorStateListItem, unable to find
# attribute android:lStar" (API 31, androidx.core), so drop that line (R.styleable.ColorStateListItem_android_lStar
# then does not exist: only ColorStateListInflaterCompat, unused by Compose, reads it)
sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/' -e '/<attr name="android:lStar"/d' \
  "$O"/aars/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$J" -F "$O/resources.ap_"
echo "android-res: $((${#res[@]} / 2)) res dirs, R for ${#pkgs[@]} AAR packages + app"
