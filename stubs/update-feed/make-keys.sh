#!/usr/bin/env bash
# Update feed stand-in's keys, made on this machine: the server's key pair for the feed's host
# name, a trust store holding its certificate, and a hosts file that points the host name at this
# machine. The JVM takes them as settings (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore).
set -e
out=$1
host=updates.castin-host.example
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -alias feed -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$host" \
    -ext "san=dns:$host" -keystore "$out/server.p12" -storetype PKCS12 -storepass castin -keypass castin
keytool -exportcert -alias feed -keystore "$out/server.p12" -storepass castin -file "$out/feed.crt"
keytool -importcert -noprompt -alias feed -file "$out/feed.crt" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass castin
printf '127.0.0.1 localhost %s\n' "$host" > "$out/hosts"
