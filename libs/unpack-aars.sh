#!/usr/bin/env bash
# Unzips each AAR that maven-dependency-plugin copied into target/aars: the whole AAR into
# target/aar/<name>/ (its res/ and AndroidManifest.xml are linked by the app's aapt step), and its
# classes.jar and libs/*.jar into target/classes, META-INF included (Kotlin finds top-level
# functions through the *.kotlin_module files there).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes
for a in aars/*.aar; do
  name=$(basename "$a" .aar)
  unzip -q -o "$a" -d "aar/$name"
  for j in "aar/$name/classes.jar" aar/"$name"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d classes; fi
  done
done
