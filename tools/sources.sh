#!/bin/bash
# Copies src/main/java into target/built-src, less the files listed in not-yet-built.txt: the first
# commit's files that don't compile yet. Both kotlinc and javac compile target/built-src (and stubs/java).
set -euo pipefail
BASE=$(pwd)
OUT=${TARGET:-$BASE/target}/built-src
rm -rf "$OUT"; mkdir -p "$OUT"
cd "$BASE/src/main/java"
find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##' | sort |
  { grep -v -x -F -f <(sed 's/#.*//; s/[[:space:]]*$//; /^$/d' "$BASE/not-yet-built.txt") || true; } |
  while read -r f; do mkdir -p "$OUT/$(dirname "$f")"; cp -p "$f" "$OUT/$f"; done
echo "sources.sh: $(find "$OUT" -type f | wc -l) source files in $OUT"
