#!/usr/bin/env bash
# Does the Android build's part for the libraries and resources, with Debian's aapt (v1): unpacks each
# AAR (its classes into this module's classes), merges the manifests, links the resource package that
# Robolectric loads, writes R for the app and cz.telvotor.nav, an R for each library with only its own
# symbols (ids from the one linked package), BuildConfig, and Robolectric's test_config.properties.
# Usage: resources.sh <app src/main> <folder of AARs> <target dir> <generated sources dir>
#                     <framework-res.apk> <manifest merger class path>
set -euo pipefail
main=$1 aars=$2 target=$3 gen=$4 framework=$5 merger=$6

unpacked=$target/aar
libres=$target/lib-res
rm -rf "$unpacked" "$libres" "$gen"
mkdir -p "$unpacked" "$libres" "$gen" "$target/classes"

for aar in "$aars"/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
    done
done
rm -rf "$target/classes/META-INF"/*.SF "$target/classes/META-INF"/*.RSA "$target/classes/META-INF"/*.DSA

manifests=$(ls "$unpacked"/*/AndroidManifest.xml | paste -sd:)
java -cp "$merger" com.android.manifmerger.Merger --main "$main/AndroidManifest.xml" --libs "$manifests" \
    --placeholder applicationId=cz.telvotor.progresguru --remove-tools-declarations --log WARNING \
    --out "$target/AndroidManifest.xml"

# Each library's res, rewritten where aapt v1 does not know the newer syntax.
overlays=()
packages=()
for dir in "$unpacked"/*/; do
    name=$(basename "$dir")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ]; then
        packages+=("$package:$dir/R.txt")
    fi
    [ -d "$dir/res" ] || continue
    cp -r "$dir/res" "$libres/$name"
    find "$libres/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$libres/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<macro /d' \
        -e '/android:lStar/d' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        {} +
    find "$libres/$name" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    overlays+=(-S "$libres/$name")
done

aapt package -f -m --auto-add-overlay \
    -M "$target/AndroidManifest.xml" \
    -I "$framework" \
    -S "$main/res" "${overlays[@]}" \
    --extra-packages cz.telvotor.nav \
    -J "$gen" \
    --output-text-symbols "$target" \
    -F "$target/resources.ap_"

# A library's R holds the symbols of its own R.txt, with the values of the linked package.
declare -A symbols
for entry in "${packages[@]}"; do
    package=${entry%%:*}
    symbols[$package]+="${entry#*:} "
done
for package in "${!symbols[@]}"; do
    case $package in cz.telvotor.progresguru|cz.telvotor.nav) continue;; esac
    out="$gen/${package//.//}/R.java"
    mkdir -p "$(dirname "$out")"
    # shellcheck disable=SC2086
    cat ${symbols[$package]} | awk -v package="$package" -v linked="$target/R.txt" '
        BEGIN {
            while ((getline line < linked) > 0) {
                split(line, f, " ")
                value = line
                sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
                values[f[2] " " f[3]] = value
                kinds[f[2] " " f[3]] = f[1]
            }
        }
        {
            key = $2 " " $3
            if (!(key in values) || seen[key]++) next
            fields[$2] = fields[$2] sprintf("        public static final %s %s = %s;\n",
                kinds[key], $3, values[key])
        }
        END {
            printf "package %s;\n\npublic final class R {\n", package
            for (type in fields) printf "    public static final class %s {\n%s    }\n", type, fields[type]
            print "}"
        }' > "$out"
done

mkdir -p "$gen/cz/telvotor/progresguru"
cat > "$gen/cz/telvotor/progresguru/BuildConfig.java" <<'JAVA'
package cz.telvotor.progresguru;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cz.telvotor.progresguru";
}
JAVA

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cz.telvotor.progresguru
PROPERTIES
