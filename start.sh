#!/usr/bin/env bash
# Starts the stand-alone program (com.cm55.gs.alone.AloneMain) on this machine's Firebird server:
# starts Firebird when it isn't running, builds the jar and its lib folder when they are missing,
# and passes the SYSDBA user and password from /etc/firebird/3.0/SYSDBA.password.
# fonts.conf (beside this script) names IPAGothic and IPAMincho for the label fonts ＭＳ ゴシック and ＭＳ 明朝.
# Another main class can be named first, e.g. ./start.sh com.cm55.gs.alone.LegacyLauncher
# or ./start.sh com.cm55.gs.term.TerminalMain (the terminal client, on the stand-in server of stubs/shopserver)
set -e
cd "$(dirname "$0")"
export FONTCONFIG_FILE="$PWD/fonts.conf"
if ! (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; then
  /usr/sbin/fbguard -daemon -forever
  for i in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null && break; sleep 1; done
fi
eval "$(grep -E '^ISC_(USER|PASSWORD)=' /etc/firebird/3.0/SYSDBA.password)"
[ -f target/gs-1.0-SNAPSHOT.jar ] || mvn -B -q package -DskipTests
main=com.cm55.gs.alone.AloneMain
case "$1" in com.*) main=$1; shift;; esac
cd target
# LegacyLauncher loads AloneMain from the jars in lib/, so the program's own jar goes there too
cp -f gs-1.0-SNAPSHOT.jar lib/
case "$main" in
  com.cm55.gs.alone.AloneMain|com.cm55.gs.alone.LegacyLauncher)
    set -- -dbUser "${ISC_USER:-SYSDBA}" -dbPass "$ISC_PASSWORD" "$@";;
  # the terminal client: host, database path, user and password, then its options (-multiple, -developer)
  com.cm55.gs.term.TerminalMain)
    set -- localhost "$HOME/.gs/gsdb.fdb" "${ISC_USER:-SYSDBA}" "$ISC_PASSWORD" "$@";;
esac
# the data folder is ~/.gs under $HOME (HOME=/some/folder ./start.sh ... starts on another one)
exec java -Duser.home="$HOME" -cp "lib/*" "$main" "$@"
