#!/usr/bin/env bash
# Android part of the build (run by Maven in generate-sources):
#  - unpacks the AAR dependencies: classes into target/classes, res/ for aapt;
#  - packs the plugin manager (002_britenia) as assets/plugins/manager.zip with aapt2, keeping the ids
#    of com.britenia.plugin.manager.R;
#  - packs the stand-in mini apps of stubs/miniapps and copies the stand-in server's files to target/server;
#  - builds the app's resources with aapt (R.java + target/app.ap_) and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=$ROOT/target
FW=/usr/share/android-framework-res/framework-res.apk
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-x" "$T/test-classes/com/android/tools"

# 1. AARs
RES_ARGS=()
PKGS=com.britenia.common
for aar in "$T"/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PKGS="$PKGS:$pkg"
    fi
done

# 2. Assets: the app's own, plus the plugin manager package
ASSETS=$T/merged-assets
rm -rf "$ASSETS"; mkdir -p "$ASSETS/plugins"
cp -r 001_com/src/main/assets/. "$ASSETS/" 2>/dev/null || true
W=$T/manager-pack; rm -rf "$W"; mkdir -p "$W/pkg/android"
"$AAPT2" compile --dir 002_britenia/src/main/res -o "$W/res.zip"
"$AAPT2" link "$W/res.zip" --manifest 002_britenia/src/main/AndroidManifest.xml -I "$FW" \
    --stable-ids 002_britenia/src/main/stable-ids.txt -o "$W/pkg/android/plugin.apk"
cp 002_britenia/src/main/app.json "$W/pkg/app.json"
(cd "$W/pkg" && zip -q -r -X "$ASSETS/plugins/manager.zip" app.json android)

# 3. Stand-in server: static files plus one zip (app.json + android/plugin.apk) per stand-in mini app
rm -rf "$T/server"; mkdir -p "$T/server/miniapps"
cp -r stubs/server/. "$T/server/"
for app in stubs/miniapps/*/; do
    id=$(basename "$app"); P=$T/miniapp-pack/$id; rm -rf "$P"; mkdir -p "$P/android"
    cp -r "$app". "$P/"
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.britenia.miniapp.pack"/>\n' > "$T/miniapp-pack/$id.xml"
    "$AAPT2" link --manifest "$T/miniapp-pack/$id.xml" -I "$FW" -o "$P/android/plugin.apk"
    (cd "$P" && zip -q -r -X "$T/server/miniapps/$id.zip" .)
done

# 4. The app's resources
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" \
    -J "$T/generated-sources/r" -M 001_com/src/main/AndroidManifest.xml \
    -S 001_com/src/main/res "${RES_ARGS[@]}" -A "$ASSETS" -I "$FW" -F "$T/app.ap_"

# Robolectric creates every manifest receiver before Application.onCreate, Android only when a
# broadcast comes. HiMediaHelper's constructor starts the AsyncHandler thread, which logs through
# XLog before App.onCreate set it up and dies; so Robolectric reads the manifest without that
# receiver, and tests deliver its broadcast to a new instance as Android does.
sed '/\.helper\.HiMediaHelper/d' 001_com/src/main/AndroidManifest.xml > "$T/robolectric-manifest.xml"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/robolectric-manifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$ASSETS
android_custom_package=com.britenia.sunday
EOF
