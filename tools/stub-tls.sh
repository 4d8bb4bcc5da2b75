#!/usr/bin/env bash
# Makes the key pair of the HTTPS stand-in (stubs/host/.../HttpsFileServer.kt) for the host names
# in stubs/hosts, and a trust store holding its certificate, with the JDK's keytool.
# Usage: tools/stub-tls.sh <output dir> <password>
set -euo pipefail
out=$1
password=$2
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
"$keytool" -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass "$password" \
  -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.unicode.org" \
  -ext "SAN=dns:www.unicode.org,dns:raw.githubusercontent.com,dns:cdn.jsdelivr.net" -noprompt
"$keytool" -exportcert -keystore "$out/server.p12" -storepass "$password" -alias server -file "$out/server.cer"
"$keytool" -importcert -keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$password" \
  -alias server -file "$out/server.cer" -noprompt
