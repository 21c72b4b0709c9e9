#!/bin/sh
# Makes R.java and the binary resources with Debian's aapt, and the config that tells Robolectric where they are.
# Arguments: the app's src/main, the folder of unpacked AARs, the build folder.
set -e
main=$1; aars=$2; out=$3
res="-S $main/res"; pkgs=""
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m -J "$out/generated-sources/r" -M "$main/AndroidManifest.xml" $res -A "$main/assets" \
  --auto-add-overlay --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.cyvetec.greentest
PROPS
