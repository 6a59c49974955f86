#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AAR dependencies that Maven leaves off the class path,
# puts their classes on it, and links src/main/res with theirs through Debian's aapt into R.java and a resource APK
# that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
main_aars=$(tr ':' ' ' < "$T/aar-main.txt")
res_args=()
packages=org.valrimex.library
for aar in $(tr ':' ' ' < "$T/aar-all.txt"); do
  dir=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  dest=$T/test-classes
  case " $main_aars " in *" $aar "*) dest=$T/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
# The date/time and colour picker AARs are built on the old support library; the app runs on androidx.
python3 build/jetify.py "$T/classes/com/fourmob" "$T/classes/com/sleepbot" "$T/classes/com/jaredrummler"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=org.valrimex.inote
PROPS
