#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after dependency:build-classpath
# wrote target/aars-main.txt and target/aars-test.txt.
#  1. unpacks every AAR: classes.jar (+ libs/*.jar) -> target/classes (test-only AARs -> target/test-classes)
#  2. compiles src/main/res + every AAR's res/ with aapt v1 -> R.java (target/generated-sources/r) + target/resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
missing=()
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then missing+=(aapt android-framework-res); fi
# the fiori OCR view's text recognizer stand-in hands its images to tesseract
if ! command -v tesseract >/dev/null; then missing+=(tesseract-ocr tesseract-ocr-eng); fi
if [ ${#missing[@]} -gt 0 ]; then
  echo "android-res.sh: installing ${missing[*]}" >&2
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >&2
fi

# the sources to compile: src/main/java less the excluded ones
rm -rf $T/src-main; mkdir -p $T/src-main; cp -r src/main/java/. $T/src-main/
# stand-ins for outside code and host parts (see README) compile with the main code
[ -d stubs/java ] && cp -r stubs/java/. $T/src-main/
set -f
for pat in ${EXCLUDED_SOURCES:-}; do
  (cd $T/src-main && find . -path "./$pat" -type f -delete)
done
set +f

{ tr ':' '\n' < $T/aars-main.txt; echo; } | sed '/^$/d' > $T/aars-main.lst
{ tr ':' '\n' < $T/aars-test.txt; echo; } | sed '/^$/d' > $T/aars-test.lst

mkdir -p $T/classes $T/test-classes $T/aar
res_args=(-S src/main/res)
pkgs=()
while read -r aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if grep -qxF "$aar" $T/aars-main.lst; then out=$T/classes; else out=$T/test-classes; fi
  if [ ! -f "$dir/.stamp" ] || [ ! -f "$out/.aar-$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    # aapt v1 dialect fixes (same meaning): <id name=x/> -> <item type="id" .../>;
    # no format= on references to android: attrs inside declare-styleable
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      # forward references to ids declared later in the same file: @id/x -> @+id/x
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.stamp" "$out/.aar-$name"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done < $T/aars-test.lst

[ -n "${EXTRA_PACKAGES:-}" ] && pkgs+=(${EXTRA_PACKAGES//:/ })
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)

rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FW" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$pkg
PROPS
echo "android-res.sh: $(( ${#res_args[@]} / 2 )) res dirs, R for $pkg + $(echo "$extra" | tr ':' '\n' | wc -l) extra packages"
