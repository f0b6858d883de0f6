#!/bin/sh
# Starts the client from the game folder (the updater runs this after an update).
cd "$(dirname "$0")" && exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" --module-path lib --add-modules javafx.controls,javafx.media,javafx.swing,javafx.web -jar OpenBatoru.jar "$@"
