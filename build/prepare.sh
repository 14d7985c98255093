#!/usr/bin/env bash
# Run by the build (generate-sources): copies the staged folders of src/main/java into BUILD/src,
# packages the resources with aapt (writing every R class), runs aidl and builds the native stand-ins.
# Usage: build/prepare.sh BUILD_DIR STAGE_FILE FRAMEWORK_RES R_PACKAGES
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1 stage=$2 framework=$3 rpackages=$4
src=src/main/java

# 1. the staged sources, less what build/exclude.txt names
rm -rf "$out/src"; mkdir -p "$out/src"
{ grep -vE '^\s*(#|$)' "$stage" || true; } | while read -r dir; do
  [ "$dir" = "." ] && { cp -r "$src/." "$out/src/"; continue; }
  if [ -d "$src/$dir" ]; then mkdir -p "$out/src/$dir"; cp -r "$src/$dir/." "$out/src/$dir/"
  else mkdir -p "$out/src/$(dirname "$dir")"; cp "$src/$dir" "$out/src/$dir"; fi
done
{ grep -vE '^\s*(#|$)' build/exclude.txt || true; } | while read -r pat; do
  find "$out/src" -path "$out/src/$pat" -type f -delete
done

# the tests of the staged folders (a test in a staged folder, or in a folder above one) into BUILD/test-src
rm -rf "$out/test-src"; mkdir -p "$out/test-src"
staged=$(grep -vE '^\s*(#|$)' "$stage" || true)
[ -d src/test/java ] && (cd src/test/java && find . -type f -name '*.[jk]*' | sed 's#^\./##') | while read -r t; do
  d=$(dirname "$t")
  for s in $staged; do
    case "$s/" in "./"|"$d/"*) ;; *) case "$d/" in "$s/"*) ;; *) continue ;; esac ;; esac
    mkdir -p "$out/test-src/$d"; cp "src/test/java/$t" "$out/test-src/$t"; break
  done
done

# 2. resources: the AARs' res (rewritten where the old aapt rejects them), the app's and the stand-ins'
# the app's assets merged with the AARs' assets (pdfbox-android reads its fonts from there) into BUILD/assets
aar=$out/aar; res_args=(-S src/main/res -S stubs/res); packages=$rpackages
rm -rf "$out/assets"; mkdir -p src/main/assets; cp -r src/main/assets "$out/assets"
for f in "$aar"/*.aar; do
  [ -e "$f" ] || continue
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d" 'res/*' 'assets/*' AndroidManifest.xml 2>/dev/null || true
  [ -d "$d/assets" ] && cp -rn "$d/assets/." "$out/assets/"
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +  # ids used before they stand
    res_args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$p"
  fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m -M src/main/AndroidManifest.xml "${res_args[@]}" --auto-add-overlay -I "$framework" \
  -A "$out/assets" -F "$out/resources.ap_" -J "$out/generated-sources/r" --extra-packages "$packages"

# 3. aidl interfaces
mkdir -p "$out/generated-sources/aidl"
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' -exec aidl -Isrc/main/aidl -o"$out/generated-sources/aidl" {} \;
fi

# 4. native stand-ins: stubs/native/NAME/*.c -> BUILD/native/libNAME.so
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out/native"
for lib in stubs/native/*/; do
  [ -d "$lib" ] || continue
  name=$(basename "$lib")
  gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o "$out/native/lib$name.so" "$lib"*.c
done
