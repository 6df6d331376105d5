#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to <target>/aar, puts their classes on the
# class path (<target>/classes) and links the app's and the AARs' resources
# with Debian's aapt into R.java files and a resource APK for Robolectric.
set -euo pipefail
base="$1"; target="$2"; framework="$3"
cd "$base"
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=(-S src/main/res)
assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml "${res_args[@]}" \
  "${assets_args[@]}" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/walktoandroid.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/walktoandroid.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.alnedor.walktoandroid
PROPS
