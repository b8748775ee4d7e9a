#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aar (their classes go to
# TARGET/classes, where javac and the tests find them), then links the resources of both apps with
# Debian's aapt against its framework-res.apk: R classes for the app and every AAR package, a
# resource apk per app, and the Robolectric config that points each app's tests at its apk.
set -e
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/robolectric-app/com/android/tools" "$T/robolectric-ad/com/android/tools"
RES=""
PACKAGES=pe.valtatra.aircomicviewerad
for AAR in "$T"/aar/*.aar; do
    D="$T/aar-x/$(basename "$AAR" .aar)"
    unzip -qo "$AAR" -d "$D"
    if [ -f "$D/classes.jar" ]; then unzip -qo "$D/classes.jar" -d "$T/classes"; fi
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$D/AndroidManifest.xml")"
    if [ -d "$D/res" ]; then
        # Debian's aapt (v1) does not take <id name=.../> in values.
        find "$D/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        RES="$RES -S $D/res"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$PACKAGES" -J "$T/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res $RES -I "$FRAMEWORK" -F "$T/app.apk"
aapt package -f --auto-add-overlay -M src/ad/AndroidManifest.xml -S src/main/res $RES -I "$FRAMEWORK" -F "$T/ad.apk"
for APP in app:src/main:pe.valtatra.aircomicviewer ad:src/ad:pe.valtatra.aircomicviewerad; do
    NAME=${APP%%:*}; REST=${APP#*:}
    printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
        "$T/$NAME.apk" "$PWD/${REST%%:*}/AndroidManifest.xml" "${REST#*:}" \
        > "$T/robolectric-$NAME/com/android/tools/test_config.properties"
done
