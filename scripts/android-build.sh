#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks each AAR (its classes.jar goes into
# target/classes, where javac and surefire see it), runs aapt over the app's and the AARs'
# resources (R sources and target/resources.ap_), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in $(tr ':' '\n' < "$target/aars.txt"); do
    [ -f "$aar" ] || continue
    # group and artifact: android.arch lifecycle and core both have a "runtime"
    dir=$aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        # unzip answers 11 when a jar has no META-INF to leave out
        [ -f "$dir/classes.jar" ] && { unzip -qqo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$extra"

{
    echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_custom_package=com.zalnodor.balancepro"
    [ -d "$base/src/main/assets" ] && echo "android_merged_assets=$base/src/main/assets"
    true
} > "$target/test-classes/com/android/tools/test_config.properties"
