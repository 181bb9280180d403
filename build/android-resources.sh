#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks the AAR dependencies onto the class paths,
# then packages src/main/res with the AARs' resources into the apk that Robolectric reads and makes
# the R classes. coil3.core.R and com.alipay.sdk.R are kept as source and are not made here.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
aars=$target/aars
rm -rf "$aars"
mkdir -p "$aars/main" "$aars/test" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # <aar> <unpack dir> <classes dir>
    local dir
    dir=$2/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
    done
}
for aar in "$target"/aar-files/main/*.aar; do
    unpack "$aar" "$aars/main" "$target/classes"
done
for aar in "$target"/aar-files/all/*.aar; do
    if [ ! -e "$target/aar-files/main/$(basename "$aar")" ]; then
        unpack "$aar" "$aars/test" "$target/test-classes"
    fi
done

# aapt 1 rejects <id name="x"/> in values; the <item> form means the same.
find "$aars/main" -path '*/res/values*/*.xml' -exec \
    sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# aapt 1 does not know android:lStar (API 31), which androidx.core uses: a tiny apk declares it.
shim=$target/aapt-shim
mkdir -p "$shim/res/values"
echo '<manifest package="android"/>' > "$shim/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > "$shim/res/values/attrs.xml"
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$shim/shim.apk"

res=()
for dir in "$aars"/main/*/res; do res+=(-S "$dir"); done
packages=io.trtc.tuikit.atomicx:androidx.activity:androidx.appcompat.resources:androidx.autofill
packages=$packages:androidx.compose.foundation:androidx.compose.material3:androidx.compose.ui
packages=$packages:androidx.compose.ui.graphics:androidx.core:androidx.customview
packages=$packages:androidx.customview.poolingcontainer:androidx.fragment:androidx.lifecycle.runtime
packages=$packages:androidx.lifecycle.viewmodel:androidx.loader:androidx.savedstate:androidx.startup
packages=$packages:androidx.vectordrawable:androidx.vectordrawable.animated:androidx.viewpager
packages=$packages:com.bumptech.glide
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -I "$shim/shim.apk" \
    -S src/main/res "${res[@]}" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1 |
    { grep -v -e 'entry index(1607) is beyond' -e 'entry count inconsistent' || true; }
