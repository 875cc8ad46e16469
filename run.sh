#!/bin/bash
# Starts the forum stand-in (stubs/ForumStub.java) on 127.0.0.1 and the game in MicroEmulator's
# window on a 128 x 128 device, from the built suite in target/.
set -e
cd "$(dirname "$0")"
port=${FORUM_PORT:-8090}
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.cp
java stubs/ForumStub.java "$port" &
forum=$!
trap 'kill $forum' EXIT
{ cat target/winebar.jad; echo; echo "BBS-URL: http://127.0.0.1:$port/"; } > target/run.jad
java -cp "$(cat target/emulator.cp)" org.microemu.app.Main --resizableDevice 128 128 \
	--appclasspath target/winebar.jar --propertiesjad target/run.jad GameMidlet
