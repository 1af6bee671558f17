#!/usr/bin/env bash
# Build helper run by Maven (phase initialize): the Android side that Maven has no plugin for here.
#  0. fetches every artifact in tools/android-deps.txt (no transitives) through a generated pom
#  1. each AAR's classes.jar (+ libs/*.jar) and each plain jar -> target/classes (main) or target/test-classes (test)
#  2. res/values/public.xml generated from the checked-in R.java files (fixed ids)
#  3. aapt v1 links app res + every AAR's res against framework-res.apk -> resources.ap_ + R.java per package
#  4. test_config.properties for Robolectric, and the stub servers' TLS key store
set -euo pipefail
BASE=$1
OUT=$2
OFFLINE=${3:-offline=false}
APP_PKG=app.valdevik
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
DEPS=$OUT/android-deps
CLASSES=$OUT/classes
TCLASSES=$OUT/test-classes
WORK=$OUT/android
GEN=$OUT/generated-sources/r

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

rm -rf "$WORK" "$GEN"
mkdir -p "$CLASSES" "$TCLASSES" "$WORK/libres" "$WORK/tmp" "$GEN" "$DEPS"

# ---------- 0. fetch the flat list ----------
list=$(grep -v '^#' "$BASE/tools/android-deps.txt")
if [ ! -f "$DEPS/list.txt" ] || [ "$list" != "$(cat "$DEPS/list.txt")" ]; then
  rm -rf "$DEPS"; mkdir -p "$DEPS"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>android-deps</artifactId><version>1</version><dependencies>'
    while read -r _ coord; do
      IFS=: read -r g a v t <<<"$coord"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done <<<"$list"
    echo '</dependencies></project>'
  } > "$DEPS/pom.xml"
  flags=(-q -B -f "$DEPS/pom.xml")
  [ "$OFFLINE" = offline=true ] && flags+=(-o)
  mvn "${flags[@]}" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$DEPS/files"
  echo "$list" > "$DEPS/list.txt"
fi

# ---------- 1. classes ----------
declare -A seen_module
extract_jar() { # jar dest label
  local jar=$1 dest=$2 label=$3 tmp=$WORK/tmp/x
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -qo "$jar" -d "$tmp" -x 'META-INF/MANIFEST.MF' 'META-INF/*.version' 'META-INF/com/android/**' 'META-INF/versions/**' 2>/dev/null || true
  for m in "$tmp"/META-INF/*.kotlin_module; do
    [ -e "$m" ] || continue
    local b; b=$(basename "$m")
    if [ -n "${seen_module[$dest/$b]:-}" ] && [ "${seen_module[$dest/$b]}" != "$label" ]; then
      mv "$m" "$tmp/META-INF/${label}__${b}"
    else
      seen_module[$dest/$b]=$label
    fi
  done
  cp -a "$tmp"/. "$dest"/
}

pkgs=()
resdirs=()
while read -r scope coord; do
  IFS=: read -r g a v t <<<"$coord"
  if [ "$scope" = main ]; then dest=$CLASSES; else dest=$TCLASSES; fi
  f="$DEPS/files/$a-$v.$t"
  if [ "$t" = jar ]; then extract_jar "$f" "$dest" "$a"; continue; fi
  dir="$DEPS/x/$a-$v"
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$f" -d "$dir"; }
  if [ -f "$dir/classes.jar" ]; then extract_jar "$dir/classes.jar" "$dest" "$a"; fi
  for j in "$dir"/libs/*.jar; do if [ -f "$j" ]; then extract_jar "$j" "$dest" "$a"; fi; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    lib="$WORK/libres/$g.$a"
    cp -r "$dir/res" "$lib"
    # aapt2-only syntax in AAR values: <id name="x"/> -> <item type="id" name="x"/>
    { grep -rl '<id ' "$lib" 2>/dev/null || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="\1"/>#g'
    resdirs+=(-S "$lib")
  fi
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done <<<"$list"
rm -rf "$WORK/tmp"
# attributes / refs unknown to the API-29 framework (android:lStar, ...)
aapt dump resources "$FRAMEWORK" > "$WORK/framework-res.txt"
python3 "$BASE/tools/filter-lib-res.py" "$WORK/framework-res.txt" "$WORK/libres" >/dev/null

# ---------- 2. app res + public.xml from the checked-in R.java ----------
APPRES=$WORK/appres
cp -r "$BASE/src/main/res" "$APPRES"
CHECKED_IN_R=$(cd "$BASE/src/main/java" && find . -name R.java | sed 's#^\./##' | sort)
python3 - "$BASE/src/main/java" "$APPRES/values/public.xml" "$WORK" $CHECKED_IN_R <<'PY'
import os, re, sys
root, out_path, work, files = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
# only names that some res dir defines can be pinned
defined = set()
for dp, _, fs in os.walk(work):
    kind = os.path.basename(dp).split('-')[0]
    for f in fs:
        if not f.endswith(('.xml', '.png', '.jpg', '.webp', '.9.png')) or f == 'public.xml':
            continue
        s = open(os.path.join(dp, f), encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
        defined.update(('id', n) for n in re.findall(r'@\+id/(\w+)', s))
        if kind != 'values':
            defined.add((kind, f.split('.')[0]))
            continue
        for tag, attrs in re.findall(r'<([\w-]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', s):
            n = re.search(r'\bname="([^"]+)"', attrs)
            t = re.search(r'\btype="([^"]+)"', attrs)
            if n:
                defined.add(((t.group(1) if tag == 'item' and t else tag.replace('string-array', 'array')), n.group(1)))
pins = {}
for f in files:
    for m in re.finditer(r'static\s+(?:final\s+)?class\s+(\w+)\s*\{(.*?)\n\s*\}', open(f'{root}/{f}').read(), re.S):
        typ = m.group(1)
        if typ == 'styleable':
            continue
        for fl in re.finditer(r'static\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', m.group(2)):
            name = fl.group(1).replace('_', '.') if typ == 'style' else fl.group(1)
            if (typ, name) in defined:
                pins[(typ, name)] = int(fl.group(2), 0)
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
out += [f'  <public type="{t}" name="{n}" id="0x{v:08x}" />' for (t, n), v in sorted(pins.items(), key=lambda x: x[1])]
# aapt v1 does not see ids born from @+id in (library) layouts when it applies <public>: declare them
out += [f'  <item type="id" name="{n}" />' for (t, n) in sorted(pins) if t == 'id']
open(out_path, 'w').write('\n'.join(out + ['</resources>']) + '\n')
PY

# test manifest = main manifest + the activity createComposeRule() needs (ui-test-manifest is not merged)
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$WORK/TestAndroidManifest.xml"
# manifest for aapt: drop attributes API 29 does not know
sed -E 's/ android:dataExtractionRules="[^"]*"//' "$WORK/TestAndroidManifest.xml" > "$WORK/AndroidManifest.xml"

# ---------- 3. aapt ----------
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$WORK/AndroidManifest.xml" -S "$APPRES" "${resdirs[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" -F "$WORK/resources.ap_" 2>&1 | grep -v '^ *$' | head -50 || true
[ -f "$WORK/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
# the checked-in R.java files win over aapt's twins; check that aapt kept every pinned id
python3 - "$GEN/${APP_PKG//.//}/R.java" "$APPRES/values/public.xml" <<'PY'
import re, sys
gen = open(sys.argv[1]).read()
ids = {(m.group(1), f.group(1)): int(f.group(2), 16)
       for m in re.finditer(r'static\s+(?:final\s+)?class\s+(\w+)\s*\{(.*?)\n\s*\}', gen, re.S)
       for f in re.finditer(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)', m.group(2))}
bad = [(t, n, v) for t, n, v in re.findall(r'type="(\w+)" name="([^"]+)" id="(0x[0-9a-f]+)"', open(sys.argv[2]).read())
       if ids.get((t, n.replace('.', '_'))) != int(v, 16)]
for t, n, v in bad:
    print(f'public.xml NOT honoured: {t}/{n} want {v}', file=sys.stderr)
sys.exit(1 if bad else 0)
PY
for r in $CHECKED_IN_R; do rm -f "$GEN/$r"; done

# ---------- 4. Robolectric config, TLS key store of the stub servers ----------
mkdir -p "$TCLASSES/com/android/tools"
cat > "$TCLASSES/com/android/tools/test_config.properties" <<P
android_merged_manifest=$WORK/TestAndroidManifest.xml
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
P
[ -f "$OUT/stub-tls.p12" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname CN=stub -validity 3650 \
  -ext SAN=dns:api.production.example,dns:api.mainnet-beta.solana.com -storetype PKCS12 \
  -keystore "$OUT/stub-tls.p12" -storepass changeit -keypass changeit 2>/dev/null
