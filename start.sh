#!/usr/bin/env bash
# Builds the app and starts it in its host (Robolectric) against the service stand-in: prints the
# launcher screen's views and writes target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=target/stub.jks -Djavax.net.ssl.trustStorePassword=changeit \
  org.galvovo.android.easybrowser.StartApp
