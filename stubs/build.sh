#!/usr/bin/env bash
# Builds the stand-ins of this folder from the repo root: the native library as
# target/stubs/UiPathJavaBridgeV8.dylib and the implementation jar as target/stubs/impl/UiPathV8.jar.
set -e
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/stubs/impl target/stubs/impl-classes
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o target/stubs/UiPathJavaBridgeV8.dylib stubs/UiPathJavaBridgeV8.c
"$JAVA_HOME/bin/javac" --release 8 -d target/stubs/impl-classes stubs/UiPathV8/UiPathBridgeImpl.java
"$JAVA_HOME/bin/jar" cf target/stubs/impl/UiPathV8.jar -C target/stubs/impl-classes UiPathV8
