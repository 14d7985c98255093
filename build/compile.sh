#!/usr/bin/env bash
# Compiles a list of folders (default: the whole tree) into its own build folder and writes the errors
# grouped by folder, so that each part sees its own: BUILD/errors/<folder>.txt and BUILD/errors/summary.txt.
# The folders already in the build (build/stage.txt) are always added to the list.
# Usage: build/compile.sh [STAGE_FILE [NAME]]   e.g. build/compile.sh   or   build/compile.sh my-list.txt mine
# --java: javac over the staged Java files alone (errors that name Kotlin classes are noise then).
# Two compiles run at a time on this machine; a third waits for a slot.
set -uo pipefail
cd "$(dirname "$0")/.."
java_only=no; [ "${1:-}" = "--java" ] && { java_only=yes; shift; }
name=${2:-all}
out=$PWD/target-$name; mkdir -p "$out"; log=$out/compile.log
# the list given, with the folders already in the build (build/stage.txt)
stage=$out/stage.txt; cat "${1:-build/all.txt}" build/stage.txt > "$stage"
exec 8>/tmp/dmp-compile-1.lock 9>/tmp/dmp-compile-2.lock
flock -n 8 || flock -n 9 || flock 8
if [ $java_only = no ]; then
  mvn -B -Dstage="$stage" -Dbuild.dir="$out" compile >"$log" 2>&1; rc=$?
else
  mvn -B -q -Dstage="$stage" -Dbuild.dir="$out" -Dmdep.outputFile="$out/cp.txt" generate-sources dependency:build-classpath >"$log" 2>&1
  find "$out/src" stubs/java "$out/generated-sources" -name '*.java' > "$out/java-files.txt"
  javac -d "$out/javac-classes" -cp "$out/classes:$(cat "$out/cp.txt")" -encoding UTF-8 -Xmaxerrs 100000 -nowarn \
    @"$out/java-files.txt" >>"$log" 2>&1; rc=$?
fi
rm -rf "$out/errors"; mkdir -p "$out/errors"
# e: / [ERROR] lines of kotlinc and javac, their paths put back to src/main/java
grep -E '^(\[ERROR\] |e: )?(file://)?/[^ ]+\.(kt|java):' "$log" \
  | sed -E "s#^(\[ERROR\] |e: )?(file://)?##; s#$out/src/#src/main/java/#; s#^$PWD/##" | awk '!seen[$0]++' > "$out/errors/all.txt"
awk -F: '{ n=split($1,p,"/"); d=p[1]; for(i=2;i<n && i<=7;i++) d=d"/"p[i]; f=d; gsub("/","_",f);
  print > ("'"$out"'/errors/" f ".txt"); c[d]++ } END { for (d in c) print c[d], d }' "$out/errors/all.txt" \
  | sort -k2 > "$out/errors/summary.txt"
echo "rc=$rc, $(wc -l < "$out/errors/all.txt") error lines; by folder: $out/errors/summary.txt; log: $log"
exit $rc
