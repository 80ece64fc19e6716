#!/usr/bin/env bash
# Prepares the stand-in smart card, a SoftHSM2 token labelled "card" (PIN 1234), and starts the
# stand-in servers on 127.0.0.1:8765 (sign servlet, TSA, CA), which put the user's key and
# certificate chain on the card under the label StampIT. Run from the project's root after the build.
set -euo pipefail
cd "$(dirname "$0")/.."
work=$PWD/stubs/target/work
mkdir -p "$work/tokens" "$work/documents"
printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$work/tokens" > "$work/softhsm2.conf"
export SOFTHSM2_CONF=$work/softhsm2.conf
softhsm2-util --delete-token --token card > /dev/null 2>&1 || true
softhsm2-util --init-token --free --label card --so-pin 12345678 --pin 1234
cp stubs/documents/* "$work/documents/"
exec java @stubs/java.args stubs.StandInServers 8765 "$work/documents" /usr/lib/softhsm/libsofthsm2.so 1234
