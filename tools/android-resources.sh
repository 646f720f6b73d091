#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for here: unpacks the AARs that
# maven-dependency-plugin copied to target/aars/<scope>, puts their classes on the class path,
# links the app's and the AARs' resources with Debian's aapt into target/resources.ap_, compiles
# the libraries' R classes and tells Robolectric where the linked resources lie.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes target/test-classes

res_dirs=()
packages=()
for scope_dir in target/aars/*/; do
    scope=$(basename "$scope_dir")
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    for aar in "$scope_dir"*.aar; do
        dir=target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = test ] && continue
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        if [ -d "$dir/res" ]; then
            # aapt v1 predates the <id name="x"/> shorthand.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res_dirs+=(-S "$dir/res")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$framework" --extra-packages "$extra" -J target/r -F target/resources.ap_

# The app keeps its own src/main/java/com/alvivio/media/R.java, whose numbers public.xml pins.
rm target/r/com/alvivio/media/R.java
find target/r -name R.java > target/r/sources.txt
javac -nowarn -encoding UTF-8 -d target/classes @target/r/sources.txt

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.alvivio.media
EOF
