#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar-files: its classes go into target/classes
# (the class path of the build and the tests), its res/ is linked with the app's res/ by aapt,
# which makes R for the app and each library, and the resource apk that Robolectric reads.
set -euo pipefail
target=${1:-target}
root=$(cd "$(dirname "$0")/.." && pwd)
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/aar"
args=(-S "$root/src/main/res")
pkgs=()
for f in "$target"/aar-files/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    # this aapt knows <item type="id"> but not the short <id> tag
    [ -d "$d/res" ] && grep -rl '<id ' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$target/classes"
    done
  fi
  # Kotlin finds a library's top-level functions (androidx.sqlite.execSQL, ...) through its .kotlin_module
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$target/classes" >/dev/null 2>&1 || true
  done
  # constraintlayout 2.x's resources don't link with this aapt (duplicate attrs): its classes only
  [ "$(basename "$d")" = constraintlayout ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
