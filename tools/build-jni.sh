#!/usr/bin/env bash
# Builds the project's JNI libraries into $1 with gcc (to be filled by the backend issues).
set -euo pipefail
mkdir -p "$1"
