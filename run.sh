#!/usr/bin/env bash
# Starts the app: brings the server stand-ins up, then launches the app under Robolectric as the
# Android host for the given seconds (60 by default), printing and saving each screen it shows.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/up.sh
mvn -q test -Dtest=Launcher -Dseconds="${1:-60}" -Dsurefire.failIfNoSpecifiedTests=false
