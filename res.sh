#!/bin/sh
# What Android's build does before compiling, for Maven: unpacks the AARs (their classes into
# target/classes), then links the app's, Capacitor's and the AARs' resources with Debian's aapt
# into target/app.apk (loaded by Robolectric) and writes R for each package.
set -e
cap=../node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res= packages=com.getcapacitor.android
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
  if [ -d "$d/res" ]; then
    # aapt v1 takes ids only as <item type="id">
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -S $cap/res $res -A ../src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F app.apk --extra-packages "$packages"
