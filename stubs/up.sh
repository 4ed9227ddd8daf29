#!/usr/bin/env bash
# The one command that brings up the stand-ins for every server the app calls (see README.md):
#   bash stubs/up.sh        build them if needed, make the TLS certificate for the names in stubs/hosts (once, at build
#                           time), (re)start the stand-ins' process in the background and wait until every port answers;
#   bash stubs/up.sh stop   stop that process.
# Ports 443, 80, 7788 and 8883 (and the control interface 127.0.0.1:8099) are bound on 127.0.0.1, so it runs as root.
# Output: target/stand-ins.jar, target/classpath.txt, target/stubs.pid, target/stubs.log, and in target/tls/ the CA and
# server key stores, truststore.p12 (the JDK's roots plus the stand-ins' CA) and standin.security for the app's JVM.
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
T="$STUBS/target"
TLS="$T/tls"
PIDFILE="$T/stubs.pid"
LOG="$T/stubs.log"
PASS=changeit
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"

stop() {
    if [ -f "$PIDFILE" ]; then
        local pid
        pid="$(cat "$PIDFILE")"
        if kill -0 "$pid" 2>/dev/null; then
            kill "$pid"
            for _ in $(seq 50); do
                kill -0 "$pid" 2>/dev/null || break
                sleep 0.2
            done
            kill -9 "$pid" 2>/dev/null || true
        fi
        rm -f "$PIDFILE"
    fi
}

if [ "${1:-}" = "stop" ]; then
    stop
    exit 0
fi
stop

# --- build ---
if [ ! -f "$T/stand-ins.jar" ] || [ ! -f "$T/classpath.txt" ] \
        || [ -n "$(find "$STUBS/src" "$STUBS/pom.xml" -newer "$T/stand-ins.jar" -print -quit)" ]; then
    mvn -q -B -f "$STUBS/pom.xml" package
    mvn -q -B -f "$STUBS/pom.xml" dependency:build-classpath -Dmdep.outputFile="$T/classpath.txt"
    touch "$T/stand-ins.jar"
fi

# --- certificate for every name in stubs/hosts, signed by a CA made here; trust store for the app's JVM ---
if [ ! -f "$TLS/server.p12" ] || [ "$STUBS/hosts" -nt "$TLS/server.p12" ]; then
    rm -rf "$TLS"
    mkdir -p "$TLS"
    SAN="$(grep -v '^\s*#' "$STUBS/hosts" | awk '{for (i = 2; i <= NF; i++) if ($i != "localhost") print "dns:" $i}' | paste -sd, -)"
    keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stand-ins CA" -ext bc:c \
        -keystore "$TLS/ca.p12" -storetype PKCS12 -storepass "$PASS" 2>/dev/null
    keytool -exportcert -rfc -alias ca -keystore "$TLS/ca.p12" -storepass "$PASS" -file "$TLS/ca.pem" 2>/dev/null
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-ins" \
        -keystore "$TLS/server.p12" -storetype PKCS12 -storepass "$PASS" 2>/dev/null
    keytool -certreq -alias server -keystore "$TLS/server.p12" -storepass "$PASS" \
        | keytool -gencert -rfc -alias ca -keystore "$TLS/ca.p12" -storepass "$PASS" -validity 3650 \
            -ext "SAN=$SAN" -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth > "$TLS/server.pem"
    keytool -importcert -noprompt -alias ca -file "$TLS/ca.pem" -keystore "$TLS/server.p12" -storepass "$PASS" 2>/dev/null
    keytool -importcert -noprompt -alias server -file "$TLS/server.pem" -keystore "$TLS/server.p12" -storepass "$PASS" 2>/dev/null
    keytool -importkeystore -srckeystore "$JAVA_HOME/lib/security/cacerts" -srcstorepass changeit \
        -destkeystore "$TLS/truststore.p12" -deststoretype PKCS12 -deststorepass "$PASS" >/dev/null 2>&1
    keytool -importcert -noprompt -alias standin-ca -file "$TLS/ca.pem" -keystore "$TLS/truststore.p12" -storepass "$PASS" 2>/dev/null
fi
# the IoT hub client trusts only its own built-in roots: this lets the app's JVM add its trust store (StandInTrustProvider)
N=$(( $(grep -c '^security\.provider\.[0-9]*=' "$JAVA_HOME/conf/security/java.security") + 1 ))
cat > "$TLS/standin.security" <<EOF
security.provider.$N=stubs.trust.StandInTrustProvider
ssl.TrustManagerFactory.algorithm=StandInPKIX
EOF

# --- start ---
nohup java -cp "$T/stand-ins.jar:$(cat "$T/classpath.txt")" stubs.StandIns "$STUBS" >"$LOG" 2>&1 </dev/null &
echo $! > "$PIDFILE"
for port in 443 80 7788 8883 8099; do
    for _ in $(seq 300); do
        if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
            echo "stand-ins stopped while starting; end of $LOG:" >&2
            tail -n 30 "$LOG" >&2
            exit 1
        fi
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
            continue 2
        fi
        sleep 0.2
    done
    echo "port $port did not answer; see $LOG" >&2
    exit 1
done
echo "stand-ins up (pid $(cat "$PIDFILE"), log $LOG)"
