#!/bin/bash
# Maven has no AAR support and there is no Android SDK here. Run by maven-antrun-plugin with the
# project root and every AAR of the dependency tree: it puts the AARs' classes into target/classes,
# makes R classes and the binary resources (target/resources.ap_) with Debian's aapt, and writes the
# localhost-only hosts file that every JVM running this code resolves names from.
set -e
cd "$1"; shift
out=target/aars
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
echo "127.0.0.1 localhost" > target/hosts

res=()
packages=jp.co.zenledex.bisque.lib.Notification
for aar in "$@"; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x module-info.class 'META-INF/versions/*' -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  # Only libraries whose code reads R (a non-empty R.txt) need an R class of their own.
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

# Debian's aapt reads neither <id name="x"/> nor the framework attribute android:lStar (newer than
# its framework-res.apk): the first becomes <item type="id">, the second a local float attribute
# whose R.styleable name stays the same.
find "$out" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
  -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$packages"
