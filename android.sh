#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies put in
# target/aar, makes R and the resource package with Debian's aapt, and tells Robolectric where they are.
set -e
res=""
for aar in target/aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  out=target/classes; [ "$(basename "$(dirname "$aar")")" = test ] && out=target/test-classes
  mkdir -p $out && unzip -qo "$dir/classes.jar" -d $out
  [ -d "$dir/res" ] && res="$res -S $dir/res"
done
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_ \
  --extra-packages com.alipay.sdk:android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat
javac -nowarn --release 8 -d target/classes $(find target/r -name R.java)
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.elvevio.client
END
