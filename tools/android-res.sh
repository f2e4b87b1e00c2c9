#!/bin/bash
# Android resource steps of the plain-Maven build, run by exec-maven-plugin in generate-sources:
#
#   android-res.sh prepare   explode target/aars/**/*.aar (copied there by maven-dependency-plugin);
#                            classes.jar (+ libs/*.jar) of each into target/classes (test AARs: target/test-classes);
#                            rewrite each AAR's res/ for aapt v1 (tools/fix-res.py);
#                            write target/android/merger-args.txt for AGP's manifest merger
#   (pom.xml then runs com.android.manifmerger.Merger @target/android/merger-args.txt)
#   android-res.sh aapt      Debian's aapt v1 over app res + all AAR res (dependents first) makes
#                            target/generated-sources/r/<R package>/R.java, one small R per library package,
#                            target/android/resources.ap_ (binary resources + manifest for Robolectric), R.txt
#
# Environment: TARGET (target dir), AAPT, FRAMEWORK_RES; the cwd is the project's basedir.
set -euo pipefail

MODE=${1:?usage: android-res.sh prepare|aapt}
BASE=$(pwd)
TARGET=${TARGET:-$BASE/target}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
AARS=$TARGET/aars                 # *.aar in repository layout, from maven-dependency-plugin copy-dependencies
EXPLODED=$TARGET/aars-exploded
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
MERGED_MANIFEST=$OUT/AndroidManifest.xml

command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }
mkdir -p "$OUT" "$TARGET/classes" "$TARGET/test-classes"

manifest_package() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2 || true; }
APP_PKG=$(manifest_package "$MANIFEST")

# Exploded AAR dirs of a scope in the order their <dependency> entries appear in pom.xml
# (the generated list is dependents-first = aapt -S priority and manifest-merger order), then any others.
ordered_aars() {
  local scope=$1
  {
    tr -d ' \t\r\n' < "$BASE/pom.xml" | sed 's#<!--[^>]*-->##g; s#<dependency>#\n#g; s#</dependency>#\n#g' |
      sed 's#<exclusions>.*</exclusions>##' | grep '<type>aar</type>' |
      while read -r dep; do
        g=$(sed 's#.*<groupId>\([^<]*\)</groupId>.*#\1#' <<<"$dep")
        a=$(sed 's#.*<artifactId>\([^<]*\)</artifactId>.*#\1#' <<<"$dep")
        v=$(sed 's#.*<version>\([^<]*\)</version>.*#\1#' <<<"$dep")
        d="$EXPLODED/$scope/${g//.//}/$a/$v"
        [ -d "$d" ] && echo "$d"
      done
    find "$EXPLODED/$scope" -name AndroidManifest.xml -printf '%h\n' 2>/dev/null | sort
  } | awk '!seen[$0]++'
}

prepare() {
  # explode each AAR once (again when the .aar is newer); its classes go where javac/kotlinc/surefire see them
  for scope in main test; do
    local dest=$TARGET/classes; [ $scope = test ] && dest=$TARGET/test-classes
    [ -d "$AARS/$scope" ] || continue
    while read -r aar; do
      local rel=${aar#$AARS/$scope/} d
      d=$EXPLODED/$scope/$(dirname "$rel")
      if [ ! -f "$d/.exploded" ] || [ "$aar" -nt "$d/.exploded" ] || [ ! -f "$dest/.aar-classes" ]; then
        rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
          [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' >/dev/null 2>&1 || true
        done
        touch "$d/.exploded"
      fi
    done < <(find "$AARS/$scope" -name '*.aar')
    touch "$dest/.aar-classes"
  done

  # public resources of the framework aapt compiles against (input of tools/fix-res.py)
  local fw_public=$OUT/framework-public.txt
  if [ ! -s "$fw_public" ] || [ "$FRAMEWORK_RES" -nt "$fw_public" ]; then
    "$AAPT" dump resources "$FRAMEWORK_RES" |
      sed -n 's#^ *spec resource 0x[0-9a-f]* android:\([^:]*\): flags=0x4.*#\1#p' > "$fw_public"
  fi

  # rewrite res/ for aapt v1: every AAR once (res-aapt1/), the app's own res/ on every build
  local fix_args=("$APP_RES" "$OUT/app-res") to_fix=() libs=()
  while read -r d; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ ! -f "$d/.res-fixed" ]; then
      to_fix+=("$d"); fix_args+=("$d/res" "$d/res-aapt1")
    fi
    libs+=("$d/AndroidManifest.xml")
  done < <(ordered_aars main)
  python3 "$BASE/tools/fix-res.py" "$OUT/framework-public.txt" "${fix_args[@]}"
  for d in "${to_fix[@]}"; do touch "$d/.res-fixed"; done

  # java launcher @argfile for AGP's manifest merger (com.android.tools.build:manifest-merger, run from pom.xml)
  {
    echo "com.android.manifmerger.Merger"
    echo "--main"; echo "$MANIFEST"
    echo "--libs"; (IFS=:; echo "${libs[*]}")
    echo "--placeholder"; echo "applicationId=$APP_PKG"
    echo "--placeholder"; echo "packageName=$APP_PKG"
    echo "--out"; echo "$MERGED_MANIFEST"
    echo "--log"; echo "WARNING"
  } > "$OUT/merger-args.txt"
  rm -f "$MERGED_MANIFEST"
}

run_aapt() {
  local manifest=$MANIFEST
  [ -s "$MERGED_MANIFEST" ] && manifest=$MERGED_MANIFEST
  local res_args=(-S "$OUT/app-res") pkgs=() asset_args=()
  while read -r d; do
    [ -d "$d/res-aapt1" ] && res_args+=(-S "$d/res-aapt1")
    local pkg; pkg=$(manifest_package "$d/AndroidManifest.xml")
    # every library package gets an R class (its classes.jar references <pkg>.R$...)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  done < <(ordered_aars main)
  pkgs+=(${EXTRA_R_PACKAGES:-})
  [ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")
  # one definition of each renamed styleable attr (see tools/fix-res.py), lowest priority
  mkdir -p "$OUT/compat-res/values"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    cat "$OUT"/app-res.renamed-attrs $(find "$EXPLODED/main" -name 'res-aapt1.renamed-attrs') 2>/dev/null | sort -u |
      while read -r a; do
        [ -n "$a" ] && echo "  <attr name=\"$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
      done
    echo '</resources>'
  } > "$OUT/compat-res/values/compat_attrs.xml"
  res_args+=(-S "$OUT/compat-res")

  rm -rf "$GEN"; mkdir -p "$GEN"
  local cmd=("$AAPT" package -f -m --auto-add-overlay --no-version-vectors
             -M "$manifest" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}"
             -J "$GEN" --output-text-symbols "$OUT" -F "$OUT/resources.ap_")
  printf '%q ' "${cmd[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
  "${cmd[@]}"

  # The app's R holds every id. Each library package gets an R whose nested classes extend the app's
  # (static field lookup goes through superclasses) -- instead of aapt --extra-packages, which writes
  # a 2 MB copy of everything per package (80 packages: 188 MB of R.java, 30 s of aapt).
  local app_r=$GEN/${APP_PKG//.//}/R.java types
  sed -i 's/public static final class \([a-z]*\) {/public static class \1 {/' "$app_r"
  types=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' "$app_r")
  local n=0
  for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v -x "$APP_PKG"); do
    local f=$GEN/${pkg//.//}/R.java; mkdir -p "$(dirname "$f")"
    {
      echo "package $pkg;"
      echo "/** Generated by tools/android-res.sh: the ids of $pkg are the app's ($APP_PKG.R). */"
      echo "public final class R {"
      echo "  private R() {}"
      for t in $types; do echo "  public static final class $t extends $APP_PKG.R.$t { private $t() {} }"; done
      echo "}"
    } > "$f"
    n=$((n + 1))
  done
  echo "android-res.sh: manifest $manifest; R for $APP_PKG + $n library packages; $(wc -l < "$OUT/R.txt") symbols; $OUT/resources.ap_"
}

case $MODE in
  prepare) prepare ;;
  aapt) run_aapt ;;
  *) echo "usage: android-res.sh prepare|aapt" >&2; exit 2 ;;
esac
