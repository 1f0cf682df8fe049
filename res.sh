# Called by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar onto the class paths, then has Debian's aapt make R.java and the resource package
# that Robolectric loads (target/app.ap_, named in test_config.properties).
set -e
T=$PWD/target
rm -rf "$T/aarx" "$T/rgen" "$T/generated-sources/r"
mkdir -p "$T/aarx" "$T/classes" "$T/test-classes/com/android/tools" "$T/rgen" "$T/generated-sources/r"
res=()
for aar in "$T"/aar/*.aar; do
  d=$T/aarx/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  case $(basename "$aar") in androidx.test.*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id -J "$T/rgen" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A "$T"/aarx/com.tom-roush.pdfbox-android-*/assets \
  -F "$T/app.ap_" --custom-package com.torneza.pdf2mp3 \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.coordinatorlayout \
  -S src/main/res "${res[@]}"
# aapt writes a Manifest.java beside the app's R.java too; the project has its own.
(cd "$T/rgen" && find . -name R.java -exec cp --parents {} "$T/generated-sources/r" \;)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.torneza.pdf2mp3
EOF
