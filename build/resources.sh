#!/usr/bin/env bash
# Compiles the app's resources with every AAR's (Debian's aapt), generates R for the app and
# each library package, puts the AARs' classes on the class paths and tells Robolectric where
# the app is. Run by Maven in generate-sources, from the project's root.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/generated-sources/r" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    [ -d "${a%.aar}" ] || unzip -qo "$a" -d "${a%.aar}"
done
for d in "$t"/aars/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
    done
    if [ -d "${d}res" ]; then
        res+=(-S "${d}res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
    fi
    [ -d "${d}assets" ] && cp -r "${d}assets/." "$t/assets/"
done
for d in "$t"/test-aars/*/; do
    [ -f "${d}classes.jar" ] && unzip -qo "${d}classes.jar" -d "$t/test-classes"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A "$t/assets" -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/app.ap_"
root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$t/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.dravato.vnp2
PROPS
