#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths
# (target/classes), links the app's resources with theirs through aapt, writes the R classes and
# the resource APK, and tells Robolectric where they are.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for a in "$t"/aars/*.aar; do
  name=$(basename "$a" .aar)
  d="$t/aar/$name"
  mkdir -p "$d"
  (cd "$d" && jar xf "../../../$a")
  if [[ -f "$d/classes.jar" ]]; then (cd "$t/classes" && jar xf "../../$d/classes.jar" && rm -rf META-INF); fi
  for j in "$d"/libs/*.jar; do [[ -f $j ]] && (cd "$t/classes" && jar xf "../../$j"); done
  if [[ -d "$d/res" ]] && [[ -n "$(ls -A "$d/res")" ]]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# A stand-in in stubs/java replaces the library class of the same name.
(cd stubs/java && find . -name '*.java') | while read -r f; do rm -f "$t/classes/${f%.java}.class" "$t/classes/${f%.java}"\$*.class; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.apps.ips.teachernotes3
PROPS
