#!/usr/bin/env bash
# Installs (Debian packages) and starts what the app needs on 127.0.0.1:
#   MariaDB on 3306 (lower_case_table_names=1), user jdh/jdh, database jdh with schema and seed on first start
#   FTP (pyftpdlib) on 2121, user jdh/jdh, files under $JDH_DATA/ftp
# Data lives in $JDH_DATA (default: .data in the project).
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
cd "$(dirname "$0")/.."
DATA=${JDH_DATA:-$PWD/.data}
mkdir -p "$DATA/ftp"

if ! command -v mariadbd >/dev/null || [ ! -f /usr/lib/python3/dist-packages/pyftpdlib/__init__.py ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client python3-pyftpdlib >/dev/null
fi

SOCK="$DATA/mysqld.sock"
sql() { mariadb --socket="$SOCK" -uroot "$@"; }
if ! mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
  if [ ! -d "$DATA/mysql/mysql" ]; then
    mariadb-install-db --user=root --datadir="$DATA/mysql" --lower-case-table-names=1 >/dev/null
  fi
  nohup mariadbd --user=root --datadir="$DATA/mysql" --socket="$SOCK" --pid-file="$DATA/mysqld.pid" \
    --bind-address=127.0.0.1 --port=3306 --lower-case-table-names=1 \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci >"$DATA/mysqld.log" 2>&1 &
  for _ in $(seq 60); do mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
sql -e "CREATE USER IF NOT EXISTS 'jdh'@'127.0.0.1' IDENTIFIED BY 'jdh'; GRANT ALL ON *.* TO 'jdh'@'127.0.0.1'; FLUSH PRIVILEGES;"
if [ -z "$(sql -N -e "SHOW DATABASES LIKE 'jdh'")" ]; then
  sql -e "CREATE DATABASE jdh DEFAULT CHARACTER SET utf8mb4"
  sql jdh < src/main/resources/db/schema.sql
  sql jdh < src/main/resources/db/seed.sql
fi

if ! (exec 3<>/dev/tcp/127.0.0.1/2121) 2>/dev/null; then
  nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -u jdh -P jdh -d "$DATA/ftp" -w >"$DATA/ftp.log" 2>&1 &
  for _ in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/2121) 2>/dev/null && break; sleep 1; done
fi
