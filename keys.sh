#!/bin/sh
# Makes the key material with the JDK's keytool in the folder given (default keys/), where it is missing:
# server.p12 (the server key, CN=localhost) with server.crt (its certificate, for curl --cacert),
# client.p12 (the client key with its certificate, CN=client, O=Obleria; curl --cert-type P12)
# and trust.p12 (the client's certificate, which the server trusts). Password: changeit.
set -e
dir=${1:-keys}
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
key() {
	keytool -genkeypair -keyalg EC -validity 3650 -alias "$1" -dname "$2" ${3:+-ext "$3"} -keystore "$dir/$1.p12" -storepass changeit
	keytool -exportcert -rfc -alias "$1" -keystore "$dir/$1.p12" -storepass changeit -file "$dir/$1.crt"
}
key server CN=localhost SAN=dns:localhost
key client "CN=client, O=Obleria"
keytool -importcert -noprompt -alias client -file "$dir/client.crt" -keystore "$dir/trust.p12" -storepass changeit
