#!/bin/bash
# Starts the app on this machine without an emulator: the content server stand-in serves a content
# folder on 127.0.0.1, the LAUNCHER activity runs under Robolectric; prints each screen and writes
# target/screenshots/launch-N.png.
#   ./run-app.sh [-Dlaunch.content=DIR] [-Dlaunch.actions=tap:ID,tap:"Text",link:URI,back]
cd "$(dirname "$0")"
exec mvn -o -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@" \
  | grep -v '^WARNING: '
