#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes into target/classes, test-scope ones into
# target/test-classes), then runs aapt once over the app's and the libraries' resources: R sources,
# target/resources.ap_, and the test_config.properties that Robolectric loads them by.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

tr ':' '\n' < "$target/aars-main.txt" | sort -u > "$target/aars-main.list"
tr ':' '\n' < "$target/aars-test.txt" | sort -u > "$target/aars-test.list"

unpack() { # aar, classes folder
  local dir="$target/aar/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$1" -d "$dir"
    # aapt v1 reads <id name="x"/> as an unknown tag
    [ -d "$dir/res" ] && grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$dir/res" ]; then
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

resources=()
packages=(com.selleto.tap)
while read -r aar; do
  [ -n "$aar" ] && unpack "$aar" "$target/classes"
done < "$target/aars-main.list"
while read -r aar; do
  [ -n "$aar" ] && unpack "$aar" "$target/test-classes"
done < <(comm -13 "$target/aars-main.list" "$target/aars-test.list")

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd ':')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.selleto.iolettore
EOF
