#!/usr/bin/env bash
# Helper for parallel work: compiles everything into an own folder ($1) without touching target/.
# Usage: tools/check.sh /tmp/mycheck   -> prints javac errors
set -uo pipefail
cd "$(dirname "$0")/.."
O=${1:-/tmp/check}; rm -rf "$O"; mkdir -p "$O/r" "$O/classes"
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
ex=$(sed -n 's/.*<exclude>\(.*\)<\/exclude>.*/\1/p' pom.xml)
res=(); for d in target/aar/*/; do [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res"); done
pkgs=$(for d in target/aar/*/; do [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; done | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$O/r" --extra-packages "$pkgs" -F "$O/res.ap_" || exit 1
find src/main/java stubs/lib "$O/r" -name '*.java' 2>/dev/null > "$O/files"
for e in $ex; do grep -v "${e//\*\*/}" "$O/files" > "$O/f2"; mv "$O/f2" "$O/files"; done
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -source 1.8 -target 1.8 -proc:none -d "$O/classes" \
  -cp "$(ls target/aar/*/classes.jar | paste -sd:):$(cat target/cp.txt)" @"$O/files" 2>&1 | grep -v "^warning\|^Note:\|bootstrap class path" 
