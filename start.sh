#!/usr/bin/env bash
# Starts 小慧 against the stand-in server (stubs/): builds when sources changed, serves the stand-in
# on 127.0.0.1 (its codes show up here), gives the PDF export its fonts through WINDIR, and runs the
# program from the repository root (where assets/ lives).
set -euo pipefail
cd "$(dirname "$0")"

stamp=002_desktopapp/target/classpath.txt
if [ ! -f "$stamp" ] || [ -n "$(find pom.xml stubs 001_huibrain2 002_desktopapp -path '*/target' -prune -o -newer "$stamp" -type f -print -quit)" ]; then
    mvn -B -q -DskipTests package org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
        -Dmdep.outputFile=target/classpath.txt -DincludeScope=runtime
fi

tmp=$(mktemp -d)
stub=
trap '[ -n "$stub" ] && kill "$stub" 2>/dev/null; rm -rf "$tmp"' EXIT
mkdir "$tmp/Fonts"
for name in msyh.ttc msyhbd.ttc; do cp /usr/share/fonts/truetype/wqy/wqy-microhei.ttc "$tmp/Fonts/$name"; done

# the stand-in keeps its accounts, tokens and orders beside the program's data folder (~/.huibrain2)
java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" com.zaltetor.huibrain2.stubs.StubServerKt "${HUIBRAIN_PORT:-0}" \
    "$HOME/.huibrain2-stand-in.json" \
    > >(tee "$tmp/stub.log") 2>&1 &
stub=$!
until url=$(grep -o 'http://127\.0\.0\.1:[0-9]*' "$tmp/stub.log" 2>/dev/null); do
    kill -0 "$stub" 2>/dev/null || { echo "the stand-in server did not start"; exit 1; }
    sleep 0.2
done

WINDIR="$tmp" java -Dhuibrain.server="$url" \
    -cp "002_desktopapp/target/classes:$(cat 002_desktopapp/target/classpath.txt)" \
    com.zaltetor.huibrain2.desktopapp.MainKt
