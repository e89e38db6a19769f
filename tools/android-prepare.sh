#!/bin/bash
# Puts the classes of the AAR libraries on Maven's class paths, builds R and the resource
# package with aapt, and writes Robolectric's test_config.properties. Run by Maven in
# generate-sources (exec-maven-plugin); skips the work when nothing changed.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
STAMP=$T/aar/.done
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml -newer "$STAMP" | head -1)" ]; then
    exit 0
fi
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
n=0
unpack() { # aar, classes folder
    n=$((n + 1))
    local d=$T/aar/$n
    unzip -qo "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
    for j in "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
    done
    if [ "$2" = $T/test-classes ]; then return; fi
    if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
IFS=: read -ra MAIN < $T/aars-main.txt || true
for a in "${MAIN[@]}"; do unpack "$a" $T/classes; done
IFS=: read -ra TEST < $T/aars-test.txt || true
for a in "${TEST[@]}"; do unpack "$a" $T/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galrotia.qori
CONF
touch "$STAMP"
