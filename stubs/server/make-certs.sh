#!/usr/bin/env bash
# Server stand-in, build step: makes BUILD_DIR/stub-certs/ (a local CA, a server certificate naming every
# host in hosts.txt, and truststore.p12, a PKCS12 truststore holding the CA for -Djavax.net.ssl.trustStore,
# password below) and BUILD_DIR/stub-hosts (hosts.txt names -> ADDR, default 127.0.0.1, for -Djdk.net.hosts.file).
# Kept as is while hosts.txt is unchanged. Usage: make-certs.sh BUILD_DIR [ADDR]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
build="${1:?usage: make-certs.sh BUILD_DIR}"
out="$build/stub-certs"
PASS=stubstore
mkdir -p "$out"
python3 "$here/server.py" --write-hosts "$build/stub-hosts" --addr "${2:-127.0.0.1}"
stamp="$(grep -v '^#' "$here/hosts.txt" | md5sum | cut -c1-32)"
if [ -f "$out/truststore.p12" ] && [ "$(cat "$out/stamp" 2>/dev/null)" = "$stamp" ]; then exit 0; fi
rm -f "$out"/*
san="$(grep -v '^#' "$here/hosts.txt" | sed '/^$/d; s/^/DNS:/' | paste -sd, -),IP:127.0.0.1"
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/CN=Stand-in Local CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -keyout "$out/ca.key" -out "$out/ca.pem" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -sha256 -subj "/CN=stub.local" -keyout "$out/server.key" -out "$out/server.csr" 2>/dev/null
printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' \
  "$san" > "$out/server.ext"
openssl x509 -req -sha256 -days 3650 -in "$out/server.csr" -CA "$out/ca.pem" -CAkey "$out/ca.key" -CAcreateserial \
  -extfile "$out/server.ext" -out "$out/server.pem" 2>/dev/null
keytool -importcert -noprompt -alias stub-ca -file "$out/ca.pem" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
echo "$stamp" > "$out/stamp"
