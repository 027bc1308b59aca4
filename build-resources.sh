#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars
# (classes into target/classes), links the app's and the libraries' resources with Debian's aapt
# into target/resources.ap_ and R sources, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
t=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/resources.ap_" "$t/aar-x" "$t/generated-sources/r" "$t/assets" "$t/shim"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools" "$t/shim/res/values"

res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$t/classes" -x 'META-INF/*' > /dev/null 2>&1; fi
    done
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$t/assets/"; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 does not know aapt2's <id name="x"/>.
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$d/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # The project keeps its own androidx.recyclerview.R with fixed ids.
    if [ -n "$package" ] && [ "$package" != androidx.recyclerview ]; then
        packages+=("$package")
    fi
done

# android:lStar is newer than Debian's framework-res: a tiny second framework declares it.
cat > "$t/shim/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$t/shim/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$t/shim/AndroidManifest.xml" -S "$t/shim/res" -I "$framework" -F "$t/shim/shim.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" -A "$t/assets" \
    -I "$framework" -I "$t/shim/shim.apk" --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>&1 | grep -v 'beyond type entryCount' || true
[ -f "$t/resources.ap_" ]

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.torretor.circuitbit
EOF
