#!/usr/bin/env bash
# Stand-in for the workers that command the client machines, another program that is not part
# of this project. It registers ping, wol, os, who, ps, restart and doShutdown with the job server
# and answers them for the simulated machines of stubs/clients.tsv; it sends nothing over the
# network. Each machine's state lasts from job to job in a file under $CLIENTS_STATE, laid
# afresh from the table at every start.
#   bash stubs/clients.sh [host [port]]   the job server; application.ini's by default
# Each job runs this script again as "clients.sh job NAME", with the job data on stdin.
here=$(cd "$(dirname "$0")" && pwd)
export CLIENTS_STATE=${CLIENTS_STATE:-${TMPDIR:-/tmp}/midazo-clients}

if [ "$1" = job ]; then
    key=$(cat)
    file=$CLIENTS_STATE/$key
    if [ "$2" = wol ]; then
        file=$(grep -l -- "^$key"$'\t' "$CLIENTS_STATE"/* | head -n 1)
        [ -n "$file" ] || { printf 'No machine has the MAC %s.' "$key"; exit; }
    fi
    [ -f "$file" ] || { printf '{"err":"%s is not a known client"}' "$key"; exit; }
    IFS=$'\t' read -r mac state since os after who ps < "$file"
    now=$(date +%s)
    alive=false
    [ "$state" = up ] && [ "$now" -ge "$since" ] && alive=true
    case $2 in
        ping) printf '{"alive":%s}' "$alive"; exit ;;
        wol) state=up since=$((now + 1)); printf 'Magic packet send.' ;;
        *) [ "$alive" = true ] || { printf '{"err":"%s is down"}' "$key"; exit; } ;;
    esac
    case $2 in
        os) printf '{"Description":"%s"}' "$os" ;;
        who) printf '{"rawoutput":"%s"}' "${who#-}" ;;
        ps) printf '{"ps":["%s"]}' "${ps//,/\",\"}" ;;
        # down for a moment, then up again with the os after restart
        restart) os=$after since=$((now + 2)); printf '{"restart":"sent"}' ;;
        doShutdown) state=down; printf '{"shutdown":"sent"}' ;;
    esac
    printf '%s\t%s\t%s\t%s\t%s\t%s\t%s\n' "$mac" "$state" "$since" "$os" "$after" "$who" "$ps" > "$file"
    exit
fi

ini=$here/../application.ini
host=${1:-$(sed -n 's/^server\.host *= *//p' "$ini")}
port=${2:-$(sed -n 's/^server\.port *= *//p' "$ini")}
rm -rf "$CLIENTS_STATE"
mkdir -p "$CLIENTS_STATE"
while IFS=$'\t' read -r ip mac state os after who ps; do
    case $ip in '#'* | '') continue ;; esac
    printf '%s\t%s\t0\t%s\t%s\t%s\t%s\n' "$mac" "$state" "$os" "$after" "$who" "$ps" > "$CLIENTS_STATE/$ip"
done < "$here/clients.tsv"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
for function in ping wol os who ps restart doShutdown; do
    gearman -w -h "$host" -p "$port" -f "$function" -- bash "$here/clients.sh" job "$function" &
done
wait
