#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (v1) beside the AndroidX AARs' resources, puts the
# AARs' classes on the class path (target/classes; androidx.test's into target/test-classes), writes the
# libraries' R classes and Robolectric's test_config.properties, and fails when a shipped resource's id
# drifts from the committed R.java. Usage: build/resources.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
target=target
unpacked=$target/aar-unpacked
gen=$target/generated-sources/aapt
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    case $name in
        monitor-*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 refuses <id name="x"/> in values files and the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$framework" -m -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

# The committed R.java stays the app's R: each id aapt gave the app must match it.
generated=$gen/com/cytenix/app/R.java
drift=0
while read -r field value; do
    committed=$(grep -oE "int $field = 0x[0-9a-f]+" src/main/java/com/cytenix/app/R.java | grep -oE '0x[0-9a-f]+' || true)
    if [ -n "$committed" ] && [ "$committed" != "$value" ]; then
        echo "resource id drift: $field is $value, R.java says $committed" >&2
        drift=1
    fi
done < <(sed -n 's/.*public static int \([A-Za-z0-9_]*\)=\(0x[0-9a-f]*\);.*/\1 \2/p' "$generated")
rm "$generated"
[ "$drift" = 0 ]

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.cytenix.app
PROPS
