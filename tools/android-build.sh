#!/usr/bin/env bash
# Android build step for Maven: expands the library AARs (copied to target/aar) into
# target/classes, runs Debian's aapt over the app's and the libraries' resources into
# target/resources.ap_, compiles the libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$T/libres/.done" ]; then
  rm -rf "$T/libres"; mkdir -p "$T/libres" "$T/classes"
  for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/libres/$name; tmp=$T/libres/tmp
    rm -rf "$tmp"; mkdir -p "$tmp"; unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -n "$(ls -A "$tmp/res" 2>/dev/null)" ]; then
      mkdir -p "$dir"; mv "$tmp/res" "$dir/res"
      grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | cut -d'"' -f2 > "$dir/package"
    fi
    rm -rf "$tmp"
  done
  # aapt v1 rejects some resources as the libraries ship them: rewrite the copies.
  find "$T/libres" -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -prune -exec rm -rf {} +
  for res in "$T"/libres/*/res; do
    macros=$(cat "$res"/values/*.xml 2>/dev/null | grep -o '<macro name="[^"]*">[^<]*</macro>' |
      sed 's|<macro name="\([^"]*\)">\([^<]*\)</macro>|s\|@macro/\1"\|\2"\|g;s\|@macro/\1<\|\2<\|g|' || true)
    find "$res" -name '*.xml' -print0 | xargs -0 sed -i -e "$macros" \
      -e '/<macro name=/d' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
      -e 's|<dimen name="\([^"]*\)">\([^<]*%\)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' \
      -e 's| android:lStar="[^"]*"||g' -e '/<attr name="android:lStar"\/>/d'
    find "$res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i 's|"@id/|"@+id/|g'
    for values in "$res"/values*/*.xml; do
      awk '/<declare-styleable/ { delete seen }
           /<attr name="[^"]*"\/>/ { match($0, /name="[^"]*"/); n = substr($0, RSTART, RLENGTH); if (n in seen) next; seen[n] = 1 }
           { print }' "$values" > "$values.tmp" && mv "$values.tmp" "$values"
    done
  done
  touch "$T/libres/.done"
fi

rm -rf "$T/gen"; mkdir -p "$T/gen"
args=(); packages=()
for dir in "$T"/libres/*/; do args+=(-S "${dir}res"); packages+=("$(cat "${dir}package")"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FRAMEWORK" -J "$T/gen" -F "$T/resources.ap_" --output-text-symbols "$T/gen" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
# The app's R.java stays the one in src/main/java: its ids are pinned through res/values/public.xml.
rm -rf "$T/gen/com/jalnobex/focusfusion"
# Libraries built for API 31 read ColorStateListItem_android_lStar, which API 29's framework lacks.
find "$T/gen" -name R.java -exec sed -i \
  's/^\(\s*public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' {} +
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.jalnobex.focusfusion
PROPS
