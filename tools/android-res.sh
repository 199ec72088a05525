#!/bin/sh
# Build step for an Android (Compose) app built by Maven without Gradle or the Android SDK.
# Called by exec-maven-plugin in generate-sources:  sh tools/android-res.sh <basedir> <build dir>
#  1. unpacks each AAR that maven-dependency-plugin copied to <build>/aar/{main,test}/*.aar,
#     and extracts its classes.jar (+ libs/*.jar) into <build>/classes resp. <build>/test-classes;
#  2. links the app's res with every library's res using Debian's aapt (v1) against
#     framework-res.apk into <build>/resources.ap_, generating R.java for the app
#     package and every library package into <build>/generated-sources/r;
#  3. writes com/android/tools/test_config.properties for Robolectric into <build>/test-classes.
# Needs: aapt, android-framework-res, unzip (Debian packages).
set -eu
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)
EXPLODED=$OUT/aar-exploded
GEN=$OUT/generated-sources/r
APK=$OUT/resources.ap_

for tool in "$AAPT" unzip; do
    command -v "$tool" >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$EXPLODED" "$GEN" "$APK"
mkdir -p "$EXPLODED" "$GEN" "$OUT/classes" "$OUT/test-classes"

S_ARGS="-S $BASE/src/main/res"   # the app's own res first: the leftmost -S wins
PKGS=""
for scope in main test; do
    case $scope in main) CLASSES=$OUT/classes ;; *) CLASSES=$OUT/test-classes ;; esac
    for aar in "$OUT"/aar/$scope/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$EXPLODED/$name
        mkdir -p "$dir"
        rc=0
        unzip -qo "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || rc=$?
        [ "$rc" -eq 0 ] || [ "$rc" -eq 11 ] || { echo "cannot unzip $aar (unzip exit $rc)" >&2; exit 1; }  # 11: a pattern matched nothing
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$CLASSES"
        done
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
        # Make AAPT2-era values digestible for aapt v1:
        #  - <id name="x"/> (short form written by AGP) -> <item type="id" name="x"/>
        #  - aapt v1 only knows the API 29 framework, so <attr name="android:lStar"/> (API 31, in androidx.core's
        #    styleable ColorStateListItem) fails. Declare a local attr "android_lStar" instead: aapt then still
        #    emits the field R.styleable.ColorStateListItem_android_lStar that androidx.core's code reads.
        find "$dir/res" -path '*/values*' -name '*.xml' | while read -r f; do
            sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
                   -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|g' "$f"
        done
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        S_ARGS="$S_ARGS -S $dir/res"
        case ":$PKGS:" in *":$pkg:"*) ;; *) PKGS="${PKGS:+$PKGS:}$pkg" ;; esac
    done
done

# shellcheck disable=SC2086
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" \
    $S_ARGS \
    -I "$FRAMEWORK" \
    -J "$GEN" \
    --extra-packages "$PKGS" \
    -F "$APK"

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(echo "$S_ARGS" | wc -w | awk '{print $1/2}') res dirs linked into $APK; R for $APP_PKG:$PKGS"
