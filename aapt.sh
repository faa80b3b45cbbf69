#!/usr/bin/env bash
# Run by Maven at generate-sources, after copy-dependencies has put the AARs in target/aar.
# Each AAR's classes go to target/classes (Maven puts no AAR on a class path); its res/ goes to
# Debian's aapt, which writes R for the app and for every library package, and the resources apk
# that Robolectric reads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
top=$PWD
res=()
pkgs=()
mkdir -p target/classes
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$top/$aar")
  if [ -f "$dir/classes.jar" ]; then (cd target/classes && jar xf "$top/$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/> in values and a format on android: attrs in declare-styleable.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/generated-sources/r -F target/resources.apk
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.apk
android_custom_package=it.vellevel.gammaedu
EOF
