#!/usr/bin/env bash
# Usage: scripts/resources.sh BUILD_DIR
# Unzips the AARs that Maven copied to BUILD_DIR/aar (their classes into BUILD_DIR/classes, their resources beside);
# runs aapt over the app's and the AARs' resources, which makes R for the app's package and every
# package that uses one, plus BUILD_DIR/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
B=${1:-target}
rm -rf "$B/aar-res" "$B/generated-sources/r"
mkdir -p "$B/aar-res" "$B/generated-sources/r" "$B/classes"
S=""; P=""
for f in "$B"/aar/*.aar; do
  n=$(basename "$f" .aar); d=$B/aar/$n
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    cp -r "$d/res" "$B/aar-res/$n"
    # aapt 1 reads neither <id name=..> nor a format on android: attrs
    find "$B/aar-res/$n" -path '*values*' -name '*.xml' -exec sed -i -E \
      's#<id name=#<item type="id" name=#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    S="$S -S $B/aar-res/$n"
    P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
# Packages of the app's own code (and of stubs/) whose files use a bare R.
P="$P:app.ui.dialog:com.igaworks.ssp"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" -F "$B/resources.ap_" --extra-packages "${P#:}"
