#!/usr/bin/env bash
# Builds the JNI stand-in for libxh_common into target/native (loaded through java.library.path).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d stubs/native ] || exit 0
mkdir -p "$1/native"
JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$1/native/libxh_common.so" stubs/native/*.c -lz
