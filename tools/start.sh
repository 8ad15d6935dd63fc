#!/usr/bin/env bash
# The start: builds, then runs the app from its launcher under Robolectric with the stub bank server.
# Usage: bash tools/start.sh [actions-file]   (without a file the actions are read from standard input)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt >/dev/null </dev/null
port=${STUB_PORT:-8089}
exec java -Drobolectric.usePreinstrumentedJars=false -Dstub.port=$port -Dbeat24.apiUrl=http://127.0.0.1:$port/ -Dfile.encoding=UTF-8 ${1:+-Dstart.actions="$1"} \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" ru.rennezo.beat24.host.AppStart
