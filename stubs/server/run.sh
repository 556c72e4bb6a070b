#!/bin/sh
# Starts the stand-in server (stubs/server) by hand, in the foreground, on 127.0.0.1:<port> (default
# 443, which needs root); Ctrl-C stops it. Needs `mvn -B test-compile` first (server classes in
# target/test-classes, TLS key in target/standin/server.p12). Tests reuse a stand-in already on 443.
set -e
cd "$(dirname "$0")/../.."
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/standin/classpath.txt -Dmdep.includeScope=test
exec java -cp "target/test-classes:$(cat target/standin/classpath.txt)" standin.StandInServerKt \
    "${1:-443}" target/standin/server.p12 stubs/server/catalogue.json
