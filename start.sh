#!/usr/bin/env bash
# Starts the service: the stand-ins of stubs/ on port 9980, then the war in Tomcat 9 on port 8080
# (http://localhost:8080/satellite/service), until Ctrl-C. The first start creates the database.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
base=$PWD/service/target/cargo/installs/tomcat-9.0.98/apache-tomcat-9.0.98
mvn -B -q -f stubs/pom.xml exec:java -Del-pay-dir="$base/elpay" &
trap 'kill $! 2>/dev/null' EXIT
mvn -B -f service/pom.xml cargo:run
