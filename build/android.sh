#!/usr/bin/env bash
# Does the Android part of the build that Gradle's Android plugin would do, for Maven: fetches
# Capacitor Android core from npm, puts the AARs' classes on the classpath, and compiles the
# resources (the app's, Capacitor's and the AARs') with aapt into the table Robolectric reads,
# with R classes for the library packages. Run by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAPACITOR_VERSION=6.2.1

if [ ! -d $T/capacitor/package ]; then
  mkdir -p $T/capacitor
  (cd $T/capacitor && npm pack --silent @capacitor/android@$CAPACITOR_VERSION >/dev/null \
    && tar xzf capacitor-android-$CAPACITOR_VERSION.tgz)
fi
CAP=$T/capacitor/package/capacitor/src/main

# The first -S wins, so the app's resources come first; the libraries overlay them.
res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
mkdir -p $T/aar $T/classes
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' -d $T/classes >/dev/null
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither android:lStar (API 31) nor aapt2's <id name=""/> shorthand, nor a
      # dimen without a unit; the compiled library code still reads R.styleable.*_android_lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<attr name="android:lStar"[^>]*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+)</dimen>#<item name="\1" type="dimen" format="float">\2</item>#g' {} +
    fi
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.coordinatorlayout keeps the hand-written R of the sources.
    [ "$package" != androidx.coordinatorlayout ] && packages=$packages:$package
  fi
done

rm -rf $T/assets $T/generated-sources/r
mkdir -p $T/assets $T/generated-sources/r $T/test-classes/com/android/tools
cp -r src/main/assets/. $T/assets/
cp $CAP/assets/native-bridge.js $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $T/assets \
  --extra-packages "$packages" -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R is the hand-written one in the sources, its ids pinned by values/public.xml.
rm $T/generated-sources/r/rbi/android/app/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=rbi.android.app
EOF
