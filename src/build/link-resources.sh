#!/bin/bash
# Compiles src/main/res and ViewPagerIndicator's res and links them with the manifest and assets into
# target/resources.ap_ with Debian's aapt2, keeping every id at the value the committed R.java gives
# (--stable-ids made from R.java). ViewPagerIndicator's R is R.java under its package.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/../.."
mkdir -p target
# "public static final int NAME = VALUE;" lines of each resource class but styleable. R.java writes
# the dots of style names as underscores: a style defined with dots is listed under its dotted name.
grep -rhoE '<style name="[^"]+"' src/main/res target/vpi/res | sed -E 's/<style name="([^"]+)"/\1/' \
    > target/style-names.txt
awk 'FNR == NR { dotted[$0] = 1; next }
     /public static final class /{type=$5; next}
     type != "styleable" && /public static final int [A-Za-z0-9_]+ = [0-9]+;/ {
       gsub(";", "", $7); name = $5
       if (type == "style") { d = name; gsub("_", ".", d); if (d in dotted) name = d }
       printf "com.melmevo.android:%s/%s = 0x%08x\n", type, name, $7 }' \
    target/style-names.txt src/main/java/com/melmevo/android/R.java > target/stable-ids.txt
mkdir -p target/generated-sources/vpi-r/com/viewpagerindicator
sed 's/^package com.melmevo.android;/package com.viewpagerindicator;/' src/main/java/com/melmevo/android/R.java \
    > target/generated-sources/vpi-r/com/viewpagerindicator/R.java
rm -f target/compiled.zip target/vpi.zip
aapt2 compile --dir src/main/res -o target/compiled.zip
aapt2 compile --dir target/vpi/res -o target/vpi.zip
aapt2 link -I "$FRAMEWORK_RES" --manifest src/main/AndroidManifest.xml --stable-ids target/stable-ids.txt \
    $([ -d src/main/assets ] && echo -A src/main/assets) -o target/resources.ap_ target/compiled.zip target/vpi.zip
