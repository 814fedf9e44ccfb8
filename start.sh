#!/bin/bash
# Starts the app under Robolectric (there is no phone here): builds it, then runs the launcher in
# start/ with the page's and the person's commands on stdin. See README.md.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=target/hosts \
    -Djavax.net.ssl.trustStore=target/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" in.lanbevel.app.start.Start "$@"
