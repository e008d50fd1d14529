#!/bin/sh
# Starts the API server with the settings file given (default: the sample), making the keys where they are missing
set -e
cd "$(dirname "$0")"
sh keys.sh keys
exec mvn -q -B compile exec:java -Dexec.args="${1:-src/main/resources/pkiapi.properties}"
