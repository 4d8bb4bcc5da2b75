#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks each AAR's classes onto the class path and
# links the app's and the AARs' resources with Debian's aapt, writing R for every package, the
# resource package and the test config that Robolectric loads.
# Usage: tools/android-build.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/test-manifest" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

tr ':' '\n' < "$target/aars-compile.txt" | sort -u > "$aars/compile.list"
tr ':' '\n' < "$target/aars-test.txt" | sort -u > "$aars/all.list"

res_args=()
packages=()
while read -r aar; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  unzip -qo "$aar" -d "$dir"
  if grep -qxF "$aar" "$aars/compile.list"; then classes=$target/classes; else classes=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
  if [ -d "$dir/res" ]; then
    # Debian's aapt rejects <id name="x"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
done < "$aars/all.list"

# Robolectric reads the manifest from the resource package, which is linked with a manifest that
# adds the activity createComposeRule() starts.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd ':')
aapt package -f -m --auto-add-overlay \
  -M "$target/test-manifest/AndroidManifest.xml" \
  -I "$target/aapt-android.jar" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra"

# Robolectric reads the manifest, the resource package and the package name from this file.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixnono.sougou
PROPS
