#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: unpacks the AARs that copy-dependencies left in
# target/aars (main) and target/aars-test (test), puts their classes on the class path and
# runs Debian's aapt over the app's and the libraries' resources.
set -euo pipefail
target="$1"
framework_res="$2"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # unpack AAR_DIR CLASSES_DIR
    for aar in "$1"/*/*.aar; do
        dir="$target/aar/$(basename "$aar" .aar)"
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        echo "$package" > "$dir/package"
        # androidx classes go to one jar that jarjar in the pom relocates to android.arch
        case "$package" in androidx.lifecycle*|androidx.arch*) unzip -qo "$dir/classes.jar" -d "$target/androidx"; continue ;; esac
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/aars-test" "$target/test-classes"
for jar in "$target"/arch/*.jar; do unzip -qo "$jar" -d "$target/androidx"; done
(cd "$target/androidx" && zip -qr ../androidx.jar androidx)

res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    package=$(cat "$dir/package")
    case "$package" in androidx.*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    "${res[@]}" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
