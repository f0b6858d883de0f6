#!/bin/sh
# Starts the updater the client downloaded to downloads/update.jar, from the game folder (the client passes -auto).
cd "$(dirname "$0")" && exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" --module-path lib --add-modules javafx.controls,javafx.media,javafx.swing,javafx.web -jar downloads/update.jar "$@"
