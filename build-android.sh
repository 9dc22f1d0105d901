#!/bin/bash
# Unpacks the aar dependencies (classes into target/classes or target/test-classes) and runs aapt
# over the app's and the libraries' resources: R classes into target/generated-sources/r, the
# compiled resources into target/resources.ap_, and the config Robolectric reads to find them.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pkgs=()
unpack() { # $1 aar, $2 classes dir
    local d=$T/aar-unpacked/$(basename "$1" .aar)
    if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$1" -d "$d"; fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
for a in $T/aar/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar-test/*.aar; do
    [ -f $T/aar/$(basename "$a") ] && continue
    unzip -p "$a" classes.jar > $T/t.jar && unzip -qo $T/t.jar -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    -F $T/resources.ap_ --extra-packages "$extra"
rm -f $T/generated-sources/r/org/drariria/Manifest.java # the app keeps its own
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=org.drariria
PROPS
