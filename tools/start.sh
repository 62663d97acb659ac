#!/usr/bin/env bash
# Starts the TMCE stand-in (stubs/tmce_server.py) on a free local port and runs the app against it in
# its host, Robolectric (the start example src/test/java/br/com/mivitec/app/StartApp.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
mkdir -p target
python3 stubs/tmce_server.py --port "$PORT" > target/tmce_server.log 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null || true' EXIT
for _ in $(seq 50); do grep -q "TMCE stand-in" target/tmce_server.log 2>/dev/null && break; sleep 0.1; done
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtmce.base.url="http://127.0.0.1:$PORT/" "$@"
echo "---- TMCE stand-in log (target/tmce_server.log) ----"
cat target/tmce_server.log
