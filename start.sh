#!/usr/bin/env bash
# Starts the program: the stand-in server on loopback, then one activity under Robolectric with
# the real Application class; prints its view tree.
# Usage: ./start.sh [activity class] [KEY=VALUE string extras...] [--png file.png]
# Default activity: the launcher, com.galridex.reader.home.activities.HomeActivity.
# A PNG needs Robolectric's native graphics: Linux x86_64 only.
set -euo pipefail
cd "$(dirname "$0")"
props="-Drobolectric.usePreinstrumentedJars=false"
args=()
while [ $# -gt 0 ]; do
    if [ "$1" = "--png" ]; then
        props="$props -Drobolectric.graphicsMode=NATIVE -Dlaunch.screenshot=$(realpath -m "$2")"
        shift 2
    else
        args+=("$1")
        shift
    fi
done
mvn -q -B test-compile
mvn -q -B exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
    -Dexec.args="$props -classpath %classpath tools.LaunchActivity ${args[*]:-}"
