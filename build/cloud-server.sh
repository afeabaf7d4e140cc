#!/usr/bin/env bash
# Tests only: the key and certificate of the replacement server for Google's and Dropbox's services
# (stubs/robolectric/stubs/CloudServer.java), the hosts file that sends the services' names to its loopback
# address, and the trust in its certificate (the test JVM's settings are in pom.xml's surefire argLine).
# Dropbox's client trusts only the roots in its own com/dropbox/core/trusted-certs.raw, so a copy holding this
# certificate is put first on the test class path.
set -euo pipefail
d=target/cloud
names="www.googleapis.com gmail.googleapis.com classroom.googleapis.com api.dropboxapi.com content.dropboxapi.com www.dropbox.com"
if [[ ! -f $d/hosts ]]; then
  rm -rf "$d" && mkdir -p "$d"
  san=$(printf 'dns:%s,' $names)
  keytool -genkeypair -keystore $d/server.p12 -storetype PKCS12 -storepass changeit -alias server -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=cloud-server -ext "SAN=${san%,}"
  keytool -exportcert -keystore $d/server.p12 -storepass changeit -alias server -file $d/server.der
  keytool -importcert -noprompt -keystore $d/trust.p12 -storetype PKCS12 -storepass changeit -alias server -file $d/server.der
  # A loopback address of this build's own, so test runs of several copies of the project do not meet on one port.
  ip=127.$((RANDOM % 254 + 1)).$((RANDOM % 254 + 1)).$((RANDOM % 254 + 1))
  { echo "127.0.0.1 localhost"; for n in $names; do echo "$ip $n"; done; } > $d/hosts
fi
# trusted-certs.raw: each certificate as a 2-byte length and its DER bytes, then a zero length.
raw=target/test-classes/com/dropbox/core/trusted-certs.raw
mkdir -p "${raw%/*}"
n=$(stat -c %s $d/server.der)
{ printf "\\x$(printf %02x $((n >> 8)))\\x$(printf %02x $((n & 255)))"; cat $d/server.der; printf '\x00\x00'; } > $raw
