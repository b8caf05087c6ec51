#!/bin/bash
# Maven's generate-sources step: puts each Android library's (AAR's) classes on the class path
# and links the app's and the libraries' resources with Debian's aapt into R.java and
# target/resources.ap_, which Robolectric reads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/x
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
pkgs=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar)
  [ -d $T/aar/x/$n ] && continue
  out=$T/classes
  [ -f $T/aar/main/$n.aar ] || out=$T/test-classes
  unzip -qo "$aar" -d $T/aar/x/$n
  if [ -f $T/aar/x/$n/classes.jar ]; then
    unzip -qo $T/aar/x/$n/classes.jar -d $out && rm -f $out/META-INF/MANIFEST.MF
  fi
  if [ "$out" = $T/classes ] && [ -n "$(ls -A $T/aar/x/$n/res 2>/dev/null)" ]; then
    # aapt 1 can't read three newer forms: <id name=..>, format= on android: attrs, forward @id/.
    find $T/aar/x/$n/res -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/(<attr name="android:[^"]*")( format="[^"]*")/\1/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find $T/aar/x/$n/res -name '*.xml' -path '*/layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S $T/aar/x/$n/res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/x/$n/AndroidManifest.xml | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.wellevia.rhythmlight
PROPS
