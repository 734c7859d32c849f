#!/usr/bin/env bash
# Starts the app's backend on this machine: a PostgreSQL cluster (run as user postgres, port 5433)
# and parse-server (index.js) on http://127.0.0.1:1337/parse; returns once /parse/health answers.
# `start.sh stop` stops both.
set -eu
cd "$(dirname "$0")"
PG=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
DATA=/tmp/diademaldade-pg
as_pg() { runuser -u postgres -- "$@"; }

if [ "${1:-}" = stop ]; then
    if [ -f server.pid ]; then kill "$(cat server.pid)" 2>/dev/null || true; rm -f server.pid; fi
    as_pg "$PG/pg_ctl" -D "$DATA" stop -m fast || true
    exit 0
fi

[ -d "$DATA" ] || as_pg "$PG/initdb" -D "$DATA" -U postgres -A trust > /dev/null
as_pg "$PG/pg_ctl" -D "$DATA" status > /dev/null ||
    as_pg "$PG/pg_ctl" -D "$DATA" -l "$DATA/log" -w -o "-p 5433 -k /tmp -c listen_addresses=127.0.0.1" start
as_pg "$PG/psql" -h 127.0.0.1 -p 5433 -tAc "SELECT 1 FROM pg_database WHERE datname = 'diademaldade'" | grep -q 1 ||
    as_pg "$PG/createdb" -h 127.0.0.1 -p 5433 diademaldade
[ -d node_modules ] || npm ci --no-audit --no-fund
if ! curl -sf http://127.0.0.1:1337/parse/health > /dev/null; then
    nohup node index.js > server.log 2>&1 &
    echo $! > server.pid
fi
for _ in $(seq 60); do
    curl -sf http://127.0.0.1:1337/parse/health > /dev/null && exit 0
    sleep 1
done
echo "parse-server did not answer; see stubs/parse-server/server.log" >&2
exit 1
