#!/usr/bin/env bash
# The start: the stand-in chat server from stubs/ (unless one is running) and one phone running the
# app in Robolectric, launcher first. Started twice, in two terminals, it is two phones.
# Usage: bash start.sh [port [phone]]   (default 5222; a named phone keeps its data under target/phones/)
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-5222}
phone=${2:-}
mkdir -p target
flock target/.start.lock mvn -B -q test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null >&2
cp="target/test-classes:target/classes:$(cat target/classpath.txt):target/libs/androidx-test-monitor.jar"
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
  echo "starting the chat server on port $port (log: target/xmpp-server.log)" >&2
  setsid java -cp "$cp" xmppserver.XmppServer stubs/xmpp-server/accounts.txt "$port" < /dev/null > target/xmpp-server.log 2>&1 &
  until grep -q ready target/xmpp-server.log 2>/dev/null; do sleep 0.5; done
fi
echo "the phone's log (Smack, Robolectric): target/phone-$$.log" >&2
exec 2> "target/phone-$$.log"
exec java -Drobolectric.usePreinstrumentedJars=false -Dqchat.xmpp.host=localhost -Dqchat.xmpp.port="$port" -Dqchat.phone="$phone" \
  -cp "$cp" com.torvator.qchat.start.Phone
