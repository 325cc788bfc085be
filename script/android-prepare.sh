#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that Maven leaves off the class path into
# target/classes, packages the resources with Debian's aapt (R of the libraries into the generated
# sources; the app's own R.java stays hand-written) and turns the AIDL files into Java.
# Usage: android-prepare.sh <target dir> <generated sources dir>
set -euo pipefail
target=$1 gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes"
res=() pkgs=()
IFS=: read -ra list < "$target/aars.txt" || true  # the file has no final newline
for a in "${list[@]}"; do
    d=$aars/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$target/classes"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt1 knows <item type="id"/> only
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$gen/com/dradatro/netops/R.java"
aidl --lang=java -I "$base/src/main/aidl" -o "$gen" $(find "$base/src/main/aidl" -name '*.aidl')
