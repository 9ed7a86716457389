#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to target/aar (their
# classes onto the class path, their res to aapt), then Debian's aapt makes R and the resources APK that
# Robolectric's binary mode reads.
set -euo pipefail
t=target
rm -rf $t/aar/x
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=android.support.v4
unpack() { # AAR, classes folder
    local d=$t/aar/x/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    # AndroidX res clash with the support library's, so only the others go to aapt.
    if [[ $(basename "$1") != androidx.* && -d $d/res ]]; then
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    fi
}
# AndroidX first, so that the support library's copies of the same android.support.v4 classes win.
for a in $t/aar/main/androidx.*.aar; do unpack "$a" $t/classes; done
for a in $t/aar/main/*.aar; do [[ $(basename "$a") == androidx.* ]] || unpack "$a" $t/classes; done
for a in $t/aar/test/*.aar; do [ -f $t/aar/main/$(basename "$a") ] || unpack "$a" $t/test-classes; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.media.berita.papua\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
