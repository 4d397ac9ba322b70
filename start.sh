#!/bin/sh
# Installs target/AddonMain.oxt and opens LibreOffice with the stand-ins of stubs/ in place of Windows and
# the signing application: ./start.sh DOCUMENT [more soffice arguments]
# STUB_REGISTRY chooses the registry file (stubs/registry.txt), STUB_LOG the log of the stand-ins' starts
# (target/stand-ins.log).
set -e
root=$(cd "$(dirname "$0")" && pwd)
bin=$root/target/stand-ins
export STUB_REGISTRY="${STUB_REGISTRY:-$root/stubs/registry.txt}"
export STUB_LOG="${STUB_LOG:-$root/target/stand-ins.log}"
rm -rf "$bin"
mkdir -p "$bin"
ln -s "$root/stubs/reg" "$bin/reg"
ln -s "$root/stubs/app" "$bin/win\\system32\\rundll32.exe"
# The class starts an App Paths entry as "<folder of its value>\<name of its key>", quotes included
while IFS= read -r line; do
    key=${line%%=*}
    value=${line#*=}
    ln -s "$root/stubs/app" "$bin/\"${value%\\*}\\${key##*\\}\""
done < "$STUB_REGISTRY"
shared=
if [ "$(id -u)" = 0 ]; then
    shared=--shared
fi
unopkg add $shared -f "$root/target/AddonMain.oxt"
PATH="$bin:$PATH" windir="$bin/win" exec soffice "$@"
