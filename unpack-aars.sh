#!/usr/bin/env bash
# Unpacks the AARs in target/aars onto the class paths (androidx.test's onto the tests'), then aapt
# builds R and target/resources.ap_ from the manifest and the res of Capacitor ($1) and each AAR.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar $t/assets
mkdir -p $t/aar $t/assets $t/classes $t/test-classes $t/generated-sources/r
cp -r "$cap/assets/." $t/assets/
res=(-S "$cap/res")
pkgs=com.getcapacitor.android
for a in $t/aars/*.aar; do
    n=$(basename "$a" .aar)
    d=$t/aar/$n
    unzip -qo "$a" -d "$d"
    case $n in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." $t/assets/; fi
    if [ -d "$d/res" ]; then
        # Debian's aapt rejects <id name="x"/> in values.
        find "$d/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
