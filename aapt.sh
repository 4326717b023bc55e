#!/bin/sh
# Unpacks the .aar dependencies that target/aars.txt lists, has aapt make R and the resource apk,
# and compiles R and the stand-ins in stubs/ into target/classes.
set -e
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes target/test-classes
res="" pkgs="" n=0
for aar in $(tr ':' ' ' < target/aars.txt); do
    n=$((n + 1)) && dir=target/aar/$n
    unzip -qo "$aar" -d "$dir"
    case "$aar" in */androidx/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    [ -f "$dir/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml \
    -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r stubs -name '*.java')
