#!/usr/bin/env bash
# The start: builds, then plays the Expo host under Robolectric (example/Start.kt) with the calls
# given as arguments, e.g.  bash example/start.sh PlatformConfig.read 'PrinterSpp.keepAliveState ["00:11:22:33:44:55"]'
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/example.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/example.classpath)" StartKt "$@"
