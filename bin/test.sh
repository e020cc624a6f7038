#!/usr/bin/env bash
# Starts MariaDB and FTP (bin/services.sh), then builds and runs the tests against a fresh jdh_test database.
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/services.sh
mvn -B test
