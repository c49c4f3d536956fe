#!/usr/bin/env bash
# Run by Maven (generate-sources) after dependency:copy-dependencies has put every .aar into target/aar/.
#  1. unpack each aar to target/aar/<name>/ and extract its classes.jar (+ libs/*.jar) into target/classes,
#     which is on the Kotlin and javac classpath and on the test classpath
#  2. aapt (v1) merges src/main/res with every aar's res/ (as overlays) into target/resources.ap_, which
#     Robolectric loads (com/android/tools/test_config.properties), and writes R.java for the app and for
#     every aar package (--extra-packages) into target/generated-sources/r
#  3. javac compiles those R.java files straight into target/classes (~60 MB of source: kept out of the
#     Kotlin and javac source roots, where it would slow both and Room's annotation processor)
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
jdk=${JAVA_HOME:+$JAVA_HOME/bin/}
unpack() {  # unpack ZIP into DIR; unzip when installed (faster), else the JDK's jar
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "${jdk}jar" xf "$1"); fi
}
mkdir -p "$target/classes" "$target/generated-sources/r"
overlays=() pkgs=()
for aar in "$target"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unpack "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unpack "$j" "$target/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 predates three things newer aars use: the <id name=".."/> tag (lifecycle 2.3, savedstate 1.1),
    # format= on re-declared android: attrs (constraintlayout 2.x) and "@id/x" before "@+id/x" (material 1.4)
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
    overlays+=(-S "$d/res")
  fi
  # a library needs its own R class if its R.txt lists symbols (its own or its dependencies')
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"); fi
done
rm -f "$target/classes/META-INF/MANIFEST.MF" "$target"/aar/*.aar  # copied afresh by each build: no stale versions
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${overlays[@]}" \
  -I "$fw" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
"${jdk}javac" -nowarn -proc:none --release 17 -encoding UTF-8 -d "$target/classes" \
  $(find "$target/generated-sources/r" -name R.java)
