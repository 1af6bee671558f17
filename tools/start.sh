#!/usr/bin/env bash
# The start: MainActivity under Robolectric (the app's host here) with the stand-ins of stubs/;
# commands on standard input (see stubs/host/stubs/start/AppStart.kt). `tools/start.sh demo` shows AppShell.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dstart.mode="${1:-}" \
  -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub-tls.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Dstubs.tls=target/stub-tls.p12 -Dstubs.data=stubs/data \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore stubs.start.AppStart
