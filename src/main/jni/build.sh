#!/bin/sh
# Builds the app's JNI libraries into target/native (run from the project root).
# libUtils.so: the lower-case sources (shared code, the APNG and GIF codecs), with zlib and giflib.
# lib<Name>.so: one per capitalised source <Name>.c (one per System.loadLibrary name), linked to libUtils.
# libImageManager also links libMotionEstimator.
set -e
export LC_ALL=C
J=$(dirname $(dirname $(readlink -f $(which javac))))
D=src/main/jni
O=target/native
CC=${CC:-gcc}
FLAGS="-shared -fPIC -O2 -Wall -I$J/include -I$J/include/linux -I$D"
mkdir -p $O
$CC $FLAGS -Wl,-soname,libUtils.so -o $O/libUtils.so $(ls $D/[a-z]*.c) -lgif -lz -lpthread
for c in $(ls $D/[A-Z]*.c | grep -v ImageManager) $(ls $D/ImageManager.c 2>/dev/null); do
  n=$(basename $c .c)
  extra=""
  [ $n = ImageManager ] && [ -f $O/libMotionEstimator.so ] && extra="-lMotionEstimator"
  $CC $FLAGS -Wl,-soname,lib$n.so -o $O/lib$n.so $c -L$O $extra -lUtils -lm -Wl,-rpath,'$ORIGIN'
done
