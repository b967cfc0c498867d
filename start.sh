#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator (240x320 window) together with the
# stand-in server of stubs/ on localhost:18080. Needs a display (e.g. Xvfb: DISPLAY=:99).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
java stubs/StubServer.java 18080 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -Dsms.outbox=target/sms.txt -cp "target/lib/*:target/classes" org.microemu.app.Main --resizableDevice 240 320 \
	--appclassloader system App --propertiesjad racer.jad
