#!/bin/bash
# Starts the real Eclipse IDE workbench (Equinox, platform bundles fetched by Maven)
# with the plug-in bundle de.brarotro.ui installed and started.
# Usage: launch/start.sh [extra java args...]   (needs a display, e.g. under xvfb-run)
set -e
cd "$(dirname "$0")/.."
P=$PWD
W=$P/target/workbench
mkdir -p $W
mvn -q -B package -DskipTests
if [ ! -d $W/bundles ]; then
  (cd launch && mvn -q -B dependency:copy-dependencies -DoutputDirectory=$W/plugins)
  (cd $W && python3 $P/launch/make_bundles.py)
fi
OSGI=$(ls $W/bundles/org.eclipse.osgi-*.jar)
rm -rf $W/launcher && mkdir -p $W/launcher
javac --release 17 -d $W/launcher -cp $OSGI launch/src/launcher/Launcher.java
list="reference:file:$P/target/de.brarotro.ui-1.0.0.jar"
for j in $W/bundles/*.jar; do
  case "$(basename $j)" in
    org.eclipse.osgi-*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) e="reference:file:$j@2:start" ;;
    org.eclipse.core.runtime-*) e="reference:file:$j@4:start" ;;
    *) e="reference:file:$j" ;;
  esac
  list="$list,$e"
done
mkdir -p $W/cfg
cat > $W/cfg/config.ini <<EOI
osgi.bundles=$list
osgi.bundles.defaultStartLevel=4
osgi.framework=file:$OSGI
osgi.install.area=file:$W/
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.ignoreApp=false
osgi.checkConfiguration=true
EOI
exec java "$@" -cp "$OSGI:$W/launcher" launcher.Launcher -configuration file:$W/cfg/ -data ${WORKSPACE:-$W/ws} -consoleLog -clean
