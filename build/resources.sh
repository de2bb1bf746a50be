#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, makes the four edits Debian's aapt (v10) needs
# on their resources, and links the app's resources against them: target/resources.ap_ for
# Robolectric and the libraries' R classes in target/generated-sources/r. The app's own R.java is
# the committed one, so aapt's copy of it is deleted.
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes" "$target/tmp"
res_args=()
packages=()
for aar in "$target"/aars/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own AARs belong on the test class path only.
    case "$name" in
        monitor-*|espresso-idling-resource-*) classes="$target/test-classes" ;;
        *) classes="$target/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # D: folders for API 30 and higher name framework resources that API 29 lacks.
        find "$dir/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
            -regex '.*-v(3[0-9]|[4-9][0-9]|[1-9][0-9]{2})' -exec rm -rf {} +
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
            s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;   # A
            s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;     # A
            s#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="$1">$2</item>#g;  # B
        ' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +  # C
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -m -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/com/mineto/androidmvp/R.java"
