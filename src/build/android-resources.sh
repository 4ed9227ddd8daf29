#!/usr/bin/env bash
# Resource step of the Maven build (exec-maven-plugin, phase generate-sources, after copy-dependencies).
#  1. unzips the classes of every AAR: main AARs into target/classes, test-only AARs into target/test-classes
#  2. aapt2-compiles each AAR's res/ and src/main/res
#  3. builds android-extras.apk (framework symbols newer than Debian's API-29 framework-res.apk)
#  4. links everything: target/android/resources.ap_ (read by Robolectric) and the R classes in
#     target/generated-sources/r (R_PACKAGE plus every library package that has resources)
# Skips all of it when nothing changed since the last run (stamp file), so javac stays incremental.
#
# Environment (set by pom.xml): BASEDIR BUILD_DIR R_PACKAGE MIN_SDK TARGET_SDK FRAMEWORK_RES
set -euo pipefail

BASEDIR=${BASEDIR:-$(cd "$(dirname "$0")/../.." && pwd)}
BUILD_DIR=${BUILD_DIR:-$BASEDIR/target}
R_PACKAGE=${R_PACKAGE:-com.ericsson.android.eda.edalib}
MIN_SDK=${MIN_SDK:-23}
TARGET_SDK=${TARGET_SDK:-34}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_JAVA=$BASEDIR/src/main/java
EXTRAS=$BASEDIR/src/build/android-extras
AAR_MAIN=$BUILD_DIR/aar/main
AAR_TEST=$BUILD_DIR/aar/test
OUT=$BUILD_DIR/android
CLASSES=$BUILD_DIR/classes
TEST_CLASSES=$BUILD_DIR/test-classes
R_SRC=$BUILD_DIR/generated-sources/r
STAMP=$OUT/.stamp

log() { echo "[android-resources] $*"; }

command -v aapt2 >/dev/null || { echo "aapt2 not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# ---- up-to-date check -------------------------------------------------------------------------
if [ -f "$STAMP" ] && [ -f "$OUT/resources.ap_" ] && [ -d "$R_SRC" ] \
   && [ -f "$CLASSES/.aar-classes" ] && [ -f "$TEST_CLASSES/.aar-classes" ]; then
  newer=$(find "$BASEDIR/pom.xml" "$MANIFEST" "$BASEDIR/src/build" "$AAR_MAIN" "$AAR_TEST" \
               $( [ -d "$APP_RES" ] && echo "$APP_RES" ) -newer "$STAMP" -print -quit 2>/dev/null || true)
  if [ -z "$newer" ]; then
    log "up to date"
    exit 0
  fi
fi

rm -rf "$OUT" "$R_SRC"
mkdir -p "$OUT/aar" "$OUT/aar-test" "$OUT/flat" "$CLASSES" "$TEST_CLASSES" "$R_SRC"

# ---- 1. AAR classes ---------------------------------------------------------------------------
unpack_classes() {  # aar-dir dest
  local dir=$1 dest=$2 jar
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  return 0
}

main_aars=()
for aar in "$AAR_MAIN"/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$OUT/aar/$name"
  unpack_classes "$OUT/aar/$name" "$CLASSES"
  main_aars+=("$name")
done
touch "$CLASSES/.aar-classes"

test_only=0
for aar in "$AAR_TEST"/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  [ -f "$AAR_MAIN/$name.aar" ] && continue        # already on the main class path
  unzip -q -o "$aar" -d "$OUT/aar-test/$name"
  unpack_classes "$OUT/aar-test/$name" "$TEST_CLASSES"
  test_only=$((test_only + 1))
done
touch "$TEST_CLASSES/.aar-classes"

# Packages whose R is checked in under src/main/java must not get a generated one (duplicate class).
checked_in_r=" "
while IFS= read -r f; do
  checked_in_r+="$(dirname "${f#$APP_JAVA/}" | tr / .) "
done < <([ -d "$APP_JAVA" ] && find "$APP_JAVA" -name R.java || true)

# ---- 2. compile resources ---------------------------------------------------------------------
packages=()
lib_inputs=()
for name in "${main_aars[@]}"; do
  dir=$OUT/aar/$name
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    aapt2 compile --dir "$dir/res" -o "$OUT/flat/$name.zip"
    lib_inputs+=("$OUT/flat/$name.zip")
  fi
  # the library's code reads <its package>.R: generate it when the library has R entries
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ] && [ "$pkg" != "$R_PACKAGE" ] && [[ "$checked_in_r" != *" $pkg "* ]] \
       && [[ " ${packages[*]-} " != *" $pkg "* ]]; then
      packages+=("$pkg")
    fi
  fi
done

app_inputs=()
if [ -d "$APP_RES" ] && [ -n "$(find "$APP_RES" -type f -print -quit)" ]; then
  aapt2 compile --dir "$APP_RES" -o "$OUT/app.zip"
  app_inputs=(-R "$OUT/app.zip")
fi

# ---- 3. android-extras.apk (lStar and the API-31 system colours, with their real ids) ----------
aapt2 compile --dir "$EXTRAS/res" -o "$OUT/extras.zip"
aapt2 link -x -o "$OUT/android-extras.apk" --manifest "$EXTRAS/AndroidManifest.xml" "$OUT/extras.zip"

# ---- 4. link ----------------------------------------------------------------------------------
extra_packages=()
if [ ${#packages[@]} -gt 0 ]; then
  extra_packages=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt2 link -o "$OUT/resources.ap_" \
  --manifest "$MANIFEST" \
  -I "$FRAMEWORK_RES" -I "$OUT/android-extras.apk" \
  --auto-add-overlay --non-final-ids \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --custom-package "$R_PACKAGE" \
  "${extra_packages[@]}" \
  --java "$R_SRC" \
  --output-text-symbols "$OUT/R.txt" \
  "${lib_inputs[@]}" \
  "${app_inputs[@]}"

touch "$STAMP"
log "linked ${#lib_inputs[@]} library resource sets$([ ${#app_inputs[@]} -gt 0 ] && echo " + src/main/res"); R for $R_PACKAGE and ${#packages[@]} library packages; ${#main_aars[@]} main AARs, $test_only test-only AARs unpacked"
