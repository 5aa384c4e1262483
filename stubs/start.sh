#!/usr/bin/env bash
# Starts the app as on a rooted phone: builds if needed, starts the stand-in servers on this machine
# (stubs/server), and runs the app in Robolectric through the launcher class src/test/java/.../Launcher.java.
set -eu
cd "$(dirname "$0")/.."
HTTP_PORT=${HTTP_PORT:-18080}
STAT_PORT=${STAT_PORT:-18090}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java stubs/server/HttpServer.java "$HTTP_PORT" stubs/server > target/http-server.log 2>&1 &
http=$!
java stubs/server/StatServer.java "$STAT_PORT" target/stat-reports.txt > target/stat-server.log 2>&1 &
stat=$!
trap 'kill $http $stat 2>/dev/null' EXIT
for port in "$HTTP_PORT" "$STAT_PORT"; do
  for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  -Drobolectric.usePreinstrumentedJars=false \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HTTP_PORT" \
  -Dstat.server=127.0.0.1:"$STAT_PORT" -Dsu.path="$PWD/stubs/bin/su" \
  org.junit.runner.JUnitCore com.mo8.appremove.Launcher
