#!/usr/bin/env bash
# Starts the MariaDB server that stands in for the reports' MySQL server on 127.0.0.1:3306 and
# loads the schema into database oxdsnv. Grants are skipped, so any user and password log in.
# Running it again while the server answers only reloads the schema (CREATE TABLE IF NOT EXISTS).
set -e
cd "$(dirname "$0")/.."
DATA_DIR="${DB_DATA_DIR:-${TMPDIR:-/tmp}/filterreport-mariadb}"
client() { mariadb --protocol=TCP -h 127.0.0.1 -P 3306 -u root "$@"; }
if ! client -e 'select 1' >/dev/null 2>&1; then
  if [ ! -d "$DATA_DIR/mysql" ]; then
    mkdir -p "$DATA_DIR"
    mariadb-install-db --no-defaults --datadir="$DATA_DIR" --user="$(id -un)" --auth-root-authentication-method=normal >/dev/null
  fi
  mariadbd --no-defaults --datadir="$DATA_DIR" --user="$(id -un)" --bind-address=127.0.0.1 --port=3306 \
    --socket="$DATA_DIR/mysqld.sock" --skip-grant-tables >"$DATA_DIR/server.log" 2>&1 &
  for _ in $(seq 60); do client -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
client -e 'CREATE DATABASE IF NOT EXISTS oxdsnv'
client oxdsnv < src/main/resources/schema.sql
