#!/usr/bin/env bash
# Installs what a new machine lacks (Debian's aapt, framework resources, unzip and PostgreSQL; the
# server's npm packages), then starts PostgreSQL and the local parse-server with the gateway
# stand-ins (stubs/server) on 127.0.0.1 when they are not running, and waits until it answers.
# State, logs, the mail file and the card file are in .run/.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=$PWD/.run
PG=/usr/lib/postgresql/15/bin
missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
command -v unzip >/dev/null || missing+=(unzip)
command -v curl >/dev/null || missing+=(curl)
[ -x $PG/initdb ] || missing+=(postgresql)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --no-audit --no-fund --loglevel=error >&2)
health=http://127.0.0.1:1337/parse/health
curl -sf $health >/dev/null && exit 0
mkdir -p "$RUN"
if [ ! -f "$RUN/pg/PG_VERSION" ]; then
    install -d -o postgres "$RUN/pg"
    runuser -u postgres -- $PG/initdb -D "$RUN/pg" -U postgres --auth=trust >/dev/null
fi
if ! runuser -u postgres -- $PG/pg_ctl -D "$RUN/pg" status >/dev/null; then
    runuser -u postgres -- $PG/pg_ctl -D "$RUN/pg" -l "$RUN/pg/server.log" -w \
        -o "-p 54329 -k $RUN/pg -c listen_addresses=127.0.0.1" start >/dev/null
fi
psql -h 127.0.0.1 -p 54329 -U postgres -tAc "select 1 from pg_database where datname='doorbell'" | grep -q 1 \
    || psql -h 127.0.0.1 -p 54329 -U postgres -qc "create database doorbell"
(cd stubs/server && RUN_DIR="$RUN" PARSE_SERVER_LOGS_FOLDER="$RUN/logs" setsid node index.js >"$RUN/server.log" 2>&1 </dev/null &)
for _ in $(seq 1 120); do
    curl -sf $health >/dev/null && exit 0
    sleep 0.5
done
echo "parse-server did not start; see $RUN/server.log" >&2
exit 1
