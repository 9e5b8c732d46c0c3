#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aars, puts their classes on the class
# paths, makes R with Debian's aapt and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/test-aar-classes" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

for scope in compile test; do
  [ -d "$T/aars/$scope" ] || continue
  [ "$scope" = compile ] && out="$T/classes" || out="$T/test-aar-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    dir="$T/aar/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits 11 when a jar has no META-INF to leave out
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; }
    done
  done
done

# The libraries' resources and R classes (android.support.compat.R and so on).
res=() packages=()
for dir in "$T"/aar/compile/*; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.apk" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.talvovo
PROPS
