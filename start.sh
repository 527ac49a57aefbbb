#!/usr/bin/env bash
# Starts the program as a user runs it: builds the jar when it is missing, starts the stand-ins
# of stubs/ on this machine and opens the jar in MicroEmulator. Press Start there.
set -euo pipefail
cd "$(dirname "$0")"
REPO="${MAVEN_REPO:-$HOME/.m2/repository}/org/microemu"
HOST="$REPO/microemulator/2.0.4/microemulator-2.0.4.jar"
SMS="$REPO/microemu-jsr-120/2.0.3/microemu-jsr-120-2.0.3.jar"
PORT="${STUB_PORT:-8089}"
[ -f target/deit.jar ] || mvn -B -q package -DskipTests
[ -f "$HOST" ] || mvn -B -q dependency:get -Dartifact=org.microemu:microemulator:2.0.4
[ -f "$SMS" ] || mvn -B -q dependency:get -Dartifact=org.microemu:microemu-jsr-120:2.0.3
CP="$HOST:$SMS"
if [ -d stubs ]; then
  mkdir -p target/stubs
  javac -nowarn -d target/stubs -cp "$CP" $(find stubs -name '*.java')
  CP="target/stubs:$CP"
  java -cp target/stubs stub.StubServer "$PORT" stubs/stub.properties &
  STUB=$!
  trap 'kill $STUB 2>/dev/null' EXIT
fi
java -Dfile.encoding=ISO-8859-1 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$((PORT + 1)) \
  -Djavax.net.ssl.trustStore=target/stub-tls.p12 -Djavax.net.ssl.trustStorePassword=stubtls \
  -Dsms.number="${SMS_NUMBER:-5550100}" \
  -cp "$CP" org.microemu.app.Main target/deit.jar
