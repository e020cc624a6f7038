#!/usr/bin/env bash
# Starts MariaDB and FTP (bin/services.sh), then the web app on http://127.0.0.1:8080/
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/services.sh
exec mvn -q -B compile exec:java -Dexec.mainClass=io.v.nutz.MainLauncher
