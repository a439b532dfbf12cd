#!/usr/bin/env bash
# 在 127.0.0.1 上启动测试和示例用的 Redis：单机 6390、监视它的哨兵 26390（主节点名 ipumaster）、
# 单节点集群 7390（持有全部槽位）。缺少 redis-server 时从 Debian 安装；再次运行时复用已启动的进程。
set -euo pipefail
dir="${TMPDIR:-/tmp}/ipu-cache-redis"
mkdir -p "$dir"

if ! command -v redis-server >/dev/null; then
  sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo
  $sudo apt-get update -q && $sudo apt-get install -y -q redis-server
fi

up() { redis-cli -p "$1" ping 2>/dev/null | grep -q PONG; }
wait_up() { for _ in $(seq 50); do up "$1" && return; sleep 0.1; done; echo "redis on port $1 did not start" >&2; exit 1; }
common() { echo --port "$1" --bind 127.0.0.1 --daemonize yes --dir "$dir" --save "" --logfile "$dir/$1.log" --pidfile "$dir/$1.pid"; }

if ! up 6390; then
  redis-server $(common 6390)
  wait_up 6390
fi

if ! up 26390; then
  printf 'sentinel monitor ipumaster 127.0.0.1 6390 1\n' >"$dir/sentinel.conf"
  redis-server "$dir/sentinel.conf" --sentinel $(common 26390)
  wait_up 26390
fi

if ! up 7390; then
  redis-server $(common 7390) --cluster-enabled yes --cluster-config-file "$dir/nodes-7390.conf" \
    --cluster-announce-ip 127.0.0.1
  wait_up 7390
fi
if redis-cli -p 7390 cluster info | grep -q 'cluster_slots_assigned:0'; then
  redis-cli -p 7390 cluster addslotsrange 0 16383 >/dev/null
fi
for _ in $(seq 100); do
  redis-cli -p 7390 cluster info | grep -q 'cluster_state:ok' && exit 0
  sleep 0.1
done
echo "redis cluster on port 7390 is not ok" >&2
exit 1
