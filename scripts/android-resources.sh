#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to $OUT/aars,
# merges their classes into $OUT/classes, and runs Debian's aapt for R.java (app and libraries)
# and the packaged resources that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
OUT=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$OUT/aar" "$OUT/classes" "$OUT/gen"
mkdir -p "$OUT/aar" "$OUT/classes/com/android/tools" "$OUT/gen"
res_args=() packages=()
for aar in "$OUT"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$OUT/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$OUT/classes"
    done
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" \
    -A "$ROOT/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$OUT/gen" -F "$OUT/resources.ap_"
cat > "$OUT/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.fenlarex.smartdoorbell2
EOF
