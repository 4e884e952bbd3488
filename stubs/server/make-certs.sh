#!/usr/bin/env bash
# Part of the stand-in for the app's server (stubs/server, in memory): makes, at build time, the
# self-signed certificate it serves (stub.p12) for the app's host names, and the trust store
# (trust.p12) that lets the JVM accept it. Nothing here is committed; the output goes to
# target/stub-net/ (or the folder given as the first argument). Runs again only when a file is
# missing. Needs keytool (it ships with the JDK).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:-$here/../../target/stub-net}"
mkdir -p "$out"
cd "$out"
if [ -f stub.p12 ] && [ -f trust.p12 ]; then exit 0; fi
rm -f stub.p12 stub.pem trust.p12
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=stub.loopback" \
  -ext "SAN=dns:api.groupmap.example,dns:groupmap.example,dns:api.app.example,dns:ws.app.example,ip:127.0.0.1,ip:127.0.0.2" \
  -keystore stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore stub.p12 -storetype PKCS12 -storepass changeit -rfc -file stub.pem
keytool -importcert -noprompt -alias stub -file stub.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit
