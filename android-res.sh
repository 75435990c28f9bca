#!/bin/bash
# Runs in generate-sources: AARs (copied to target/aar by maven-dependency-plugin) -> classes in
# target/classes, R classes for the app and every library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
B=$(pwd); T=$B/target; C=$T/classes; G=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$C" "$G"
RES=(); PKGS=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d"
    # aapt v1 does not know the <id name=".."/> shorthand that aapt2-built AARs use,
    # nor android:lStar (API 31; only androidx.core's ColorStateListItem styleable uses it)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; /<attr name="android:lStar"\/>/d' {} + 2>/dev/null || true
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$C"; done
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
done
rm -rf "$G"/*
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" -S "$B/src/main/res" "${RES[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$G" -F "$T/resources.ap_"
javac -nowarn -d "$C" $(find "$G" -name R.java)
mkdir -p "$C/com/android/tools"
cat > "$C/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.prilatro.app
P
