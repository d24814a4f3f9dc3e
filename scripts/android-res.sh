#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aars and
# target/test-aars, makes R and the resource APK with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
APP=com.app.beatbox_chatter
rm -rf "$T/aar" "$T/aar-classes" "$T/test-aar-classes" "$T/app-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

unpack() { # $1: folder of AARs, $2: folder for their classes
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        d="$T/aar/$(basename "$a" .aar)"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done
        true
    done
}
unpack "$T/aars" "$T/aar-classes"
unpack "$T/test-aars" "$T/test-aar-classes"

# aapt v1 and API 29's framework-res can't read some newer resource forms: adapt the unpacked copies.
RES_ARGS=()
PKGS=()
for d in "$T"/aar/*; do
    [ -d "$d/res" ] && {
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' \
            -e 's#(<attr [^>]*name="android:[^"]*")\s+format="[^"]*"#\1#g' \
            -e 's#(<attr )format="[^"]*"\s+(name="android:[^"]*")#\1\2#g' {} +
        find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's#="@id/#="@+id/#g' {} +
        RES_ARGS+=(-S "$d/res")
    }
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP" ] && PKGS+=("$p")
done
cp -r src/main/res "$T/app-res"
find "$T/app-res" -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S "$T/app-res" "${RES_ARGS[@]}" \
    -A src/main/assets --extra-packages com.stfalcon.chatkit -J "$T/generated-sources/r" -F "$T/resources.ap_"

# Libraries read their own R: each gets one whose nested classes extend the app's.
R="$T/generated-sources/r/${APP//.//}/R.java"
sed -i 's/public static final class /public static class /' "$R"
sed -i -E 's/(public static final int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' "$R"
NESTED=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$R")
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
    f="$T/generated-sources/r/${p//.//}/R.java"
    mkdir -p "$(dirname "$f")"
    { echo "package $p; public final class R {"
      for n in $NESTED; do echo "public static final class $n extends $APP.R.$n {}"; done
      echo "}"; } > "$f"
done

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
