#!/bin/sh
# Called by Maven (generate-sources) after maven-dependency-plugin copied the AARs to
# target/aar/<scope>/*.aar (compile, runtime: the app's; test: Robolectric's androidx.test ones).
# 1. unzips each AAR to target/aar/<scope>/<name>/ and its classes.jar into target/android-classes resp.
#    target/android-test-classes (not target/classes: kotlinc drops its own -d folder from its class path)
# 2. aapt: src/main/res + every AAR res/ -> target/resources.ap_ and R.java for the app and each AAR package
# 3. javac R.java -> target/android-classes
# 4. writes com/android/tools/test_config.properties for Robolectric
# 5. copies android-all ($1) to target/android-api.jar without META-INF/*.kotlin_module: Kotlin 1.7
#    cannot read those (metadata 1.9.0) and stops; the copy is only for kotlinc's class path
set -eu
ANDROID_ALL=$1
B=$(pwd)
T=$B/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=net.ralnovio.viemax
mkdir -p "$T/classes" "$T/android-classes" "$T/android-test-classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
set --
PKGS=
for a in "$T"/aar/*/*.aar; do
  case "$a" in "$T"/aar/test/*) out=$T/android-test-classes ;; *) out=$T/android-classes ;; esac
  d=${a%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
  if [ -f "$d/classes.jar" ]; then (cd "$out" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
  if [ -s "$d/R.txt" ]; then      # the library's code uses <its package>.R: have aapt write one
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PKGS=$PKGS${PKGS:+:}$p
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -S "$B/stubs/android/res" "$@" -I "$FRAMEWORK" \
  --extra-packages "$PKGS" -J "$T/generated-sources/r" -F "$T/resources.ap_"
find "$T/generated-sources/r" -name R.java -exec javac -nowarn -d "$T/android-classes" {} +
cp "$ANDROID_ALL" "$T/android-api.jar" && zip -qd "$T/android-api.jar" 'META-INF/*.kotlin_module'
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
