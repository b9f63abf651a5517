#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/libs, rewrites the two things in their values that
# Debian's aapt (v1) can't read, and makes the R classes (app and every library package) and the
# resource table that Robolectric reads, with the test_config.properties that points it there.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
t="$here/target"
manifest="$root/src/main/AndroidManifest.xml"
rm -rf "$t/aars" "$t/gen" "$t/test-config"
mkdir -p "$t/aars" "$t/gen" "$t/test-config/com/android/tools"
res=()
[ -d "$root/src/main/res" ] && res+=(-S "$root/src/main/res")
pkgs=()
for aar in "$t"/libs/*.aar; do
  d="$t/aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
    res+=(-S "$d/res")
  fi
done
# The code also imports R as res.R, resources.R and livechat.R: aapt writes the same R there too.
pkgs+=(res resources livechat)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/gen" -F "$t/resources.ap_"
package=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$package
PROPS
