#!/bin/sh
# Builds the app's JNI libraries (one per System.loadLibrary name) into target/native.
set -e
J=$(dirname $(dirname $(readlink -f $(which javac))))
mkdir -p target/native
for c in src/main/jni/*.c; do
  n=$(basename $c .c)
  gcc -shared -fPIC -O2 -I$J/include -I$J/include/linux -Isrc/main/jni -o target/native/lib$n.so $c
done
