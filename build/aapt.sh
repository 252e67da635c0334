#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, links the app's and the libraries'
# resources and the assets with Debian's aapt into target/resources.apk (read by Robolectric)
# and compiles the libraries' R classes. The app's R stays the hand-written src/main/java one.
set -euo pipefail
target=$1 framework=$2
main=$(cd "$(dirname "$0")/../src/main" && pwd)
out=$target/aar-unpacked r=$target/r
rm -rf "$out" "$r"; mkdir -p "$out" "$r" "$target/classes"

res_dirs=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null; done
    [ -d "$dir/res" ] || continue
    # What aapt v1 rejects in these AARs: <id name=.../> in values, a format on android: attrs
    # in declare-styleable, and @id/x used in a layout before its @+id/x.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --non-constant-id -M "$main/AndroidManifest.xml" -I "$framework" \
    -S "$main/res" "${res_dirs[@]}" -A "$main/assets" --extra-packages "$extra" \
    -F "$target/resources.apk" -m -J "$r"
rm -f "$r/com/renlemex/deb/R.java"
find "$r" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$target/r-sources.txt"
