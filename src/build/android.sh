#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that Maven copied into
# target/aar/{main,test}, lets aapt make the R classes and the resource apk that Robolectric reads,
# copies the General MIDI soundfont into the assets and compiles the FluidSynth JNI library.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/../.." && pwd)"
main="$base/src/main"
aar="$target/aar"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets" "$target/native"

# Each AAR into a folder of its own; its classes into the class path of its scope.
unpack() { # scope, class folder
  for f in "$aar/$1"/*.aar; do
    [ -e "$f" ] || continue
    name="$(basename "$f" .aar)"
    [ "$1" = test ] && [ -e "$aar/main/$name.aar" ] && continue
    dir="$aar/unpacked/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$f")
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$j" ] && (cd "$2" && jar xf "$j")
    done
    rm -rf "$2/META-INF"
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# The app's res first so that it wins; androidx AARs give classes only (the support library's
# resources serve their attributes).
res=(-S "$main/res")
packages=()
for f in "$aar/main"/*.aar; do
  name="$(basename "$f" .aar)"
  dir="$aar/unpacked/$name"
  case "$name" in androidx.*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  [ -n "$pkg" ] && packages+=("$pkg")
done

rm -rf "$target/assets"; mkdir -p "$target/assets"
cp -r "$main/assets/." "$target/assets/"
cp /usr/share/sounds/sf2/TimGM6mb.sf2 "$target/assets/soundGM.sf2"

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res[@]}" -A "$target/assets" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_resources=$main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=dcm.pianomidibleusb
PROPS

jdk="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
gcc -shared -fPIC -Wl,--no-undefined -Wl,-z,nodelete -I"$jdk/include" -I"$jdk/include/linux" \
  "$main/cpp/native-lib.c" -o "$target/native/libnative-lib.so" -lfluidsynth -lpthread
