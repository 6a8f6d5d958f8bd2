#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies
# has copied every AAR to target/aar/<scope>/.
#   $1 = project basedir   $2 = build dir (target)   $3 = framework-res.apk
set -eu
B="$1"; T="$2"; FW="$3"

# 1) every AAR's classes.jar -> a class directory that Maven already puts on the class path
unpack() { # $1 = dir holding *.aar, $2 = destination class dir
  mkdir -p "$2" "$T/aar/jars"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    jar="$T/aar/jars/$(basename "$aar" .aar).jar"
    unzip -p "$aar" classes.jar > "$jar"
    unzip -qqo "$jar" -d "$2"
  done
}
unpack "$T/aar/compile" "$T/classes"
unpack "$T/aar/runtime" "$T/classes"
unpack "$T/aar/test"    "$T/test-classes"

# 2) library resources: an AAR's classes.jar has no R class, so aapt builds them
#    (--extra-packages) from the AARs' res/ dirs, which also go into the resource apk.
LIBRES=""; PKGS=""
for aar in "$T"/aar/compile/*.aar "$T"/aar/runtime/*.aar; do
  [ -f "$aar" ] || continue
  PKGS="$PKGS:$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)"
  if unzip -Z1 "$aar" | grep -q '^res/.'; then
    d="$T/aar/res/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -qqo "$aar" "res/*" -d "$d"
    LIBRES="$LIBRES -S $d/res"
  fi
done

# 3) R.java (app + library packages) and the resource apk that Robolectric loads
#    through com/android/tools/test_config.properties. App resources come first and win.
mkdir -p "$T/generated-sources/r"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" $LIBRES \
  ${PKGS:+--extra-packages "${PKGS#:}"} \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
