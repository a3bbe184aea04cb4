#!/usr/bin/env bash
# Starts one window, after the build (README):
#   ./run.sh [-Dsetting=value ...] app.FXSmartCardVerify --webparams='{...}'
# Settings in $JAVA_OPTS are passed too. JavaFX goes on the module path, the rest of
# target/classpath.txt (the stand-ins of stubs/ among it) on the class path.
set -euo pipefail
cd "$(dirname "$0")"
jars=$(tr ':' '\n' < target/classpath.txt)
exec java --module-path "$(grep /org/openjfx/ <<<"$jars" | paste -sd:)" --add-modules javafx.controls,javafx.fxml \
  --add-exports java.base/sun.security.provider.certpath=ALL-UNNAMED \
  -cp "target/classes:$(grep -v /org/openjfx/ <<<"$jars" | paste -sd:)" ${JAVA_OPTS:-} "$@"
