#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that Maven copied to target/aar on
# the class path (test-only ones under test-classes), links src/main/res with the AARs' resources by
# Debian's aapt into the resource apk that Robolectric reads, and writes the androidx R classes.
set -euo pipefail
root=$PWD
t=target
gen=$t/generated-sources/aapt
rm -rf "$t/aar/x" "$gen"
mkdir -p "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$root/$aar")
  out=$t/test-classes
  if [ -f "$t/aar/main/$name.aar" ]; then
    out=$t/classes
    if [ -d "$dir/res" ]; then
      # aapt 1 knows neither AAPT2's <id name=".."/> nor android:lStar (API 31).
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
      res+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
      fi
    fi
  fi
  if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$root/$dir/classes.jar"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_" -J "$gen"
# The app keeps its own R.java, with its ids pinned by res/values/public.xml.
rm "$gen/com/ralvemex/apk/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.ralvemex.apk
PROPS
