#!/usr/bin/env bash
# Does the Android Gradle plugin's part for Maven: unpacks the AARs that Maven copied to
# target/aars (their classes into target/classes, their res/ beside the app's), then compiles the
# app's resources and assets with all the libraries' resources into target/luma.apk, which
# Robolectric reads, and the libraries' R classes into target/generated-sources/aapt.
# The app's own R stays src/main/java/com/tellanex/ambient/R.java; res/values/public.xml pins its ids.
set -euo pipefail
target=$1
framework=$2
work=$target/aar-res
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads neither <id name="x"/> nor attributes newer than its framework-res.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# framework-res is API 29, which lacks android:dataExtractionRules (API 31): aapt gets a copy
# of the manifest without it. Robolectric reads the manifest itself.
mkdir -p "$target/aapt"
sed 's#android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$framework" -F "$target/luma.apk" -J "$gen" --extra-packages "$extra"
rm -f "$gen/com/tellanex/ambient/R.java"
