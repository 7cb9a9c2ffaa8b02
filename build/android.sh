#!/usr/bin/env bash
# Puts the AndroidX and Cordova libraries (target/libs, copied there by Maven) on the class path,
# and builds the resource apk, the merged assets and the R classes with Debian's aapt (v1), with
# the settings Robolectric reads to find them.
set -euo pipefail
T=$PWD/target; CAP=node_modules/@capacitor/android/capacitor/src/main; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets" "$T/generated-sources/r"
res=(); pkgs=com.getcapacitor.android
for f in "$T"/libs/*; do
  n=$(basename "$f"); into=$T/classes
  case "$n" in monitor-*) into=$T/test-classes;; esac
  case "$n" in
    *.jar) unzip -qo "$f" -d "$into" -x 'META-INF/*' ;;
    *.aar)
      d=$T/aar/${n%.aar}; unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$into" -x 'META-INF/*'; done
      [ "$into" = "$T/classes" ] || continue
      if [ -d "$d/res" ]; then
        # aapt v1 does not know aapt2's <id name="x"/>.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$d/res")
      fi
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) ;;
  esac
done

# Debian's framework-res is API 29: a tiny package "android" declares the newer attributes the
# libraries use, under their real ids.
x=$T/android-extra; mkdir -p "$x/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$x/AndroidManifest.xml"
{
  echo '<resources>'
  for a in lStar:0x01010647:float windowSplashScreenBackground:0x0101062c:color \
    windowSplashScreenAnimatedIcon:0x0101062d:reference windowSplashScreenAnimationDuration:0x0101062e:integer \
    windowSplashScreenIconBackgroundColor:0x01010630:color; do
    IFS=: read -r name id format <<< "$a"
    echo "<attr name=\"$name\" format=\"$format\"/><public type=\"attr\" name=\"$name\" id=\"$id\"/>"
  done
  echo '</resources>'
} > "$x/res/values/attrs.xml"
aapt package -f -x -M "$x/AndroidManifest.xml" -S "$x/res" -I "$FW" -F "$x.apk"

cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
  --extra-packages "$pkgs" -I "$FW" -I "$x.apk" -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=ceo.run.solo
PROPS
