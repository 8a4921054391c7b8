#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aars: their classes.jar goes into
# <target>/classes (androidx.test monitor into <target>/test-classes), their res/ is linked with
# the app's resources by aapt, which writes every R class below <target>/generated-sources/r/aapt
# (a folder that the compiler's excludes of the R.java copies under src/main/java do not match) and the
# resource table into <target>/fina.ap_ (read by Robolectric).
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
work=$target/aar-unpacked
gen=$target/generated-sources/r/aapt
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$work"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name=".."/> in values files
            { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
        fi
    fi
    case "$name" in
        monitor-*|espresso-*) dest=$target/test-classes ;;
        *) dest=$target/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I "$framework" \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/fina.ap_"
