#!/usr/bin/env bash
# Android resource step of the Maven build (no Gradle, no Android SDK):
#  1. unpack every AAR that Maven resolved (paths listed by dependency:build-classpath) and put its
#     classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes)
#  2. compile src/main/res and every AAR's res with Debian's aapt2 and link them against
#     framework-res.apk (API 29) plus build/android-extra (the public framework ids of API 30-35)
#  3. keep the ids of the checked-in R classes (io/renrador/bacmeter/R.java and
#     androidx/navigation/common/R.java) through --stable-ids, and fail when one drifts
#  4. write lean R classes for the other library packages and target/resources.ap_ for Robolectric
# Usage: android-res.sh <main-aars.txt> <test-aars.txt>   (run from the project base directory)
set -euo pipefail

MAIN_LIST=$1
TEST_LIST=$2
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
GEN=$T/generated-sources/aapt
APK=$T/resources.ap_

for tool in aapt aapt2 unzip; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$T/aar" "$T/classes" "$T/test-classes"

# unpack <aar> <classes-dir>: AAR -> target/aar/<name>/, classes.jar + libs/*.jar -> <classes-dir>
unpack() {
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
        'module-info.class' 'META-INF/versions/*' 2>&1 | { grep -v 'caution: excluded filename not matched' >&2 || true; }
    done
    # Debian's aapt2 predates <macro> (material 1.6+): keep the definitions, expand them below
    : > "$dir/macros.txt"
    if [ -d "$dir/res" ] && grep -rlq '<macro ' "$dir/res"; then
      grep -rhoE '<macro name="[^"]*">[^<]*</macro>' "$dir/res" > "$dir/macros.txt" || true
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E '/<macro name="[^"]*">[^<]*<\/macro>/d' {} +
    fi
    touch "$dir/.stamp"
  fi
  echo "$dir"
}

split() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }

RES_DIRS=()
PKGS=()
PKG_RTXT=()
for aar in $(split "$MAIN_LIST"); do
  dir=$(unpack "$aar" "$T/classes")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES_DIRS+=("$dir/res")
  # an R class is needed for every library whose code uses resources (non-empty R.txt)
  if [ -s "$dir/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    PKG_RTXT+=("$dir/R.txt")
  fi
done
for aar in $(comm -13 <(split "$MAIN_LIST" | sort) <(split "$TEST_LIST" | sort)); do
  unpack "$aar" "$T/test-classes" >/dev/null
done

MACRO_SED=$T/aapt-macros.sed
cat "$T"/aar/*/macros.txt 2>/dev/null \
  | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1(["<[:space:]])|\2\\1|g#' > "$MACRO_SED"
if [ -s "$MACRO_SED" ]; then
  for d in "${RES_DIRS[@]}"; do
    if grep -rlq '@macro/' "$d"; then grep -rl '@macro/' "$d" | xargs sed -i -E -f "$MACRO_SED"; fi
  done
fi

# framework ids newer than API 29 (android:lStar, @android:color/system_* ...), pinned by public.xml
EXTRA=$T/android-extra.apk
aapt package -f -x -M build/android-extra/AndroidManifest.xml -S build/android-extra/res -F "$EXTRA"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
CHECKED_IN=(src/main/java/${APP_PKG//.//}/R.java src/main/java/androidx/navigation/common/R.java)

# the checked-in R classes as "type name decimal-id" lines
r_ids() {
  awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
    type != "styleable" && /public static int [A-Za-z0-9_]+ *= *-?[0-9]+;/ {
      line = $0; sub(/.*public static int /, "", line); split(line, kv, /[ =;]+/); print type, kv[1], kv[2] }' "$@"
}
STABLE=$T/stable-ids.txt
# (R names a style Theme.BACMeter as Theme_BACMeter)
r_ids "${CHECKED_IN[@]}" | awk -v pkg="$APP_PKG" '{ n = $2; if ($1 == "style") gsub("_", ".", n)
  printf "%s:%s/%s = 0x%08x\n", pkg, $1, n, $3 }' > "$STABLE"

# aapt2 overlays: later -R wins, so the lowest priority (last AAR) first and the app last
FLAT=$T/aapt2-flat
rm -rf "$FLAT" && mkdir -p "$FLAT"
LINK=()
for ((k=${#RES_DIRS[@]}-1; k>=0; k--)); do
  z=$FLAT/$k.zip
  aapt2 compile --dir "${RES_DIRS[$k]}" -o "$z"
  if [ ${#LINK[@]} -eq 0 ]; then LINK+=("$z"); else LINK+=(-R "$z"); fi
done
aapt2 compile --dir src/main/res -o "$FLAT/app.zip"
LINK+=(-R "$FLAT/app.zip")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt2 link -o "$APK" --manifest "$MANIFEST" -I "$EXTRA" -I "$FRAMEWORK" --auto-add-overlay \
  --stable-ids "$STABLE" --output-text-symbols "$T/R.txt" "${ASSETS[@]}" "${LINK[@]}"

# each checked-in id whose resource exists must have kept its value
r_ids "${CHECKED_IN[@]}" | awk '
  FILENAME == ARGV[1] { id[$2 " " $3] = $4; next }
  { k = $1 " " $2; want = sprintf("0x%08x", ($3 < 0 ? $3 + 4294967296 : $3))
    if ((k in id) && id[k] != want) { printf "checked-in R: %s is %s in the table, %s in R.java\n", k, id[k], want; bad++ } }
  END { exit bad > 0 }' "$T/R.txt" - >&2 || { echo "a checked-in R class does not match the resources" >&2; exit 1; }

# lean R classes (non-final fields, like AGP's) for each library package, from the final R.txt
# filtered by that library's own R.txt; a package whose R.java is checked in keeps it
rm -rf "$GEN" && mkdir -p "$GEN"
for i in "${!PKGS[@]}"; do
  pkg=${PKGS[$i]}
  [ -f "src/main/java/${pkg//.//}/R.java" ] && continue
  out=$GEN/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FILENAME == ARGV[1] { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      if (!($2 in seen)) { seen[$2] = 1; types[++nt] = $2 }
      v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
      body[$2] = body[$2] "    public static " $1 " " $3 " = " v ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {\n  private R() {}"
      for (i = 1; i <= nt; i++) print "  public static final class " types[i] " {\n    private " types[i] "() {}\n" body[types[i]] "  }"
      print "}"
    }' "${PKG_RTXT[$i]}" "$T/R.txt" > "$out"
done

echo "aapt2: $APK, checked-in R ids kept, R classes for ${#PKGS[@]} library packages"
