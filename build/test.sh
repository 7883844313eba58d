#!/usr/bin/env bash
# Installs what a new machine lacks (Debian's aapt, aapt2 and framework-res), then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
        || [ ! -x /usr/lib/android-sdk/build-tools/debian/aapt2 ] || ! command -v zip >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res zip unzip python3 >/dev/null
fi
mvn -B --no-transfer-progress clean test "$@"
