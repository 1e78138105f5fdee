#!/usr/bin/env bash
# Builds the Android side of the app with Debian's aapt, from the AARs that Maven copied into
# <target>/aar: puts each AAR's classes on the class path (target/classes), generates R for the
# app (com.draroza.screenshottouch) and for every library that has resources, packages the
# resources into <target>/resources.ap_ and tells Robolectric where they are.
set -eu
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aar-unpacked
gen=$target/generated-sources/r
libres=$target/aar-res
mkdir -p "$target/classes" "$gen" "$libres" "$target/test-classes/com/android/tools"

rm -rf "$aars" && mkdir -p "$aars"
for file in "$target"/aar/*.aar; do
    unzip -qo "$file" -d "$aars/$(basename "$file" .aar)"
done

res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*/; do
    name=$(basename "$aar")
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        # aapt 1 knows no <id name="..."/> tag: the same id as an item, in a copy.
        rm -rf "$libres/$name"
        cp -r "$aar"res "$libres/$name"
        grep -rl '<id name=' "$libres/$name" | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
        res_args+=(-S "$libres/$name")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
    fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" \
    --custom-package com.draroza.screenshottouch ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=com.draroza.screenshottouch
EOF
