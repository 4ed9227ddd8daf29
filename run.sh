#!/usr/bin/env bash
# Starts the app: brings the server stand-ins up, then launches the app under Robolectric as the
# Android host for the given seconds (60 by default), printing and saving each screen it shows.
# Who starts it (Launcher's -Das): new (the default), user (a new user who taps through the first
# run), or activated (a try behind the licence check: the launcher stores an activation).
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/up.sh
mvn -q test -Dtest=Launcher -Dseconds="${1:-60}" -Das="${2:-new}" -Dsurefire.failIfNoSpecifiedTests=false
