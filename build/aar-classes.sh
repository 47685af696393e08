#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each copied AAR's classes.jar into target/classes.
set -e
target="$1"
mkdir -p "$target/classes" "$target/aar-jars" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$target/aar-jars/$name.jar" ] && continue
    unzip -p "$aar" classes.jar > "$target/aar-jars/$name.jar"
    (cd "$target/classes" && unzip -o -q "../aar-jars/$name.jar")
done
