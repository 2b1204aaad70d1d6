#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AARs were copied to target/aar/{main,test}:
# unpacks their classes (main ones into target/classes, test ones into target/test-classes),
# makes R and the resource package with Debian's aapt from src/main/res and the AARs' res, and
# writes the file through which Robolectric finds that package and the manifest.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$PWD/target
res=(-S src/main/res)
pkgs=()
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t"/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      unzip -q -o "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d "$out"
    fi
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done

rm -rf "$t/r-new"
mkdir -p "$t/r-new" "$t/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -J "$t/r-new" --extra-packages "$extra" -F "$t/resources.ap_"
# copy only the R files that changed, so that javac does not recompile everything each build
(cd "$t/r-new" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$t/r-new/$f" "$t/generated-sources/r/$f"; then
    mkdir -p "$(dirname "$t/generated-sources/r/$f")"
    cp "$t/r-new/$f" "$t/generated-sources/r/$f"
  fi
done

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyritor.primeplustv
EOF
