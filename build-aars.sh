#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that Maven resolved (it puts none on a class
# path), puts their classes on the main or test class path, and runs Debian's aapt to make R for
# the app and its libraries and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt"

unpack() { # aar, class output folder; echoes the unpacked folder
    local aar=$1 out=$2 rel dir
    rel=${aar#*/repository/}
    dir="$target/aars/$(dirname "$rel")"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        touch "$dir/.done"
    fi
    echo "$dir"
}

compile_aars=$(tr ':' ' ' < "$target/aars-compile.txt")
res_args=()
packages=()
for aar in $compile_aars; do
    dir=$(unpack "$aar" "$target/classes")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $(tr ':' ' ' < "$target/aars-test.txt"); do
    case " $compile_aars " in *" $aar "*) continue;; esac
    unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"
