#!/bin/sh
# Starts the client from the game folder (the updater runs this after an update).
cd "$(dirname "$0")" || exit 1
# The game's symbol font comes from Debian's fonts-symbola package.
[ -f fonts/Symbola-12.ttf ] || { mkdir -p fonts && cp /usr/share/fonts/truetype/ancient-scripts/Symbola_hint.ttf fonts/Symbola-12.ttf; }
# The card loader compiles cards with the JDK it finds in ./jdk.
[ -e jdk ] || ln -s "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}" jdk
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" --module-path lib --add-modules javafx.controls,javafx.media,javafx.swing,javafx.web -jar OpenBatoru.jar "$@"
