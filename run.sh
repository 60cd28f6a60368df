#!/bin/bash
# Builds the plug-in, assembles the Eclipse 4.33 IDE from Maven Central under target/eclipse
# (bundles listed in eclipse/pom.xml), and starts its workbench with the plug-in installed.
# Usage: ./run.sh [preference customization file]   (needs DISPLAY, e.g. an Xvfb screen)
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
ECLIPSE=$ROOT/target/eclipse
PLUGINS=$ECLIPSE/plugins

mvn -B -q package -DskipTests
rm -rf "$PLUGINS"
mvn -B -q -f eclipse/pom.xml dependency:copy-dependencies -DoutputDirectory="$PLUGINS"

# Gives a plain library jar the OSGi manifest that the workbench's bundles ask for:
# its bundle name and version, and every package in it exported with that version.
bundle() { # jar name prefix, bundle name, version
    local jar dir packages
    jar=$(ls "$PLUGINS/$1"-[0-9]*.jar)
    dir=$(mktemp -d)
    (cd "$dir" && jar xf "$jar" && rm -rf META-INF)
    packages=$(cd "$dir" && find . -type f -printf '%h\n' | sort -u |
        sed "/^\.\$/d; s|^\./||; s|/|.|g; s|\$|;version=\"$3\"|" | paste -sd, -)
    {
        echo "Manifest-Version: 1.0"
        echo "Bundle-ManifestVersion: 2"
        echo "Bundle-SymbolicName: $2"
        echo "Bundle-Version: $3"
        [ -z "$packages" ] || echo "Export-Package: $packages" | fold -w 70 | sed '2,$s/^/ /'
        echo "DynamicImport-Package: *"
    } > "$dir.mf"
    rm "$jar"
    jar cfm "$PLUGINS/$2_$3.jar" "$dir.mf" -C "$dir" .
    rm -rf "$dir" "$dir.mf"
}
bundle batik-css org.apache.batik.css 1.17
bundle batik-util org.apache.batik.util 1.17
bundle batik-constants org.apache.batik.constants 1.17
bundle batik-i18n org.apache.batik.i18n 1.17
bundle batik-shared-resources org.apache.batik.shared.resources 1.17
bundle xmlgraphics-commons org.apache.xmlgraphics 2.9
bundle xml-apis-ext org.w3c.css.sac 1.3.4
bundle commons-logging org.apache.commons.logging 1.0.4
bundle commons-jxpath org.apache.commons.jxpath 1.3.0

# Every bundle but the framework itself, and the plug-in
bundles=""
for jar in "$PLUGINS"/*.jar "$ROOT"/target/biz.rallerio.newsfeed-*.jar; do
    unzip -p "$jar" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' >/dev/null || continue
    case "$(basename "$jar")" in
        org.eclipse.osgi-* | org.eclipse.equinox.launcher-*) continue ;;
        org.apache.felix.scr-* | org.eclipse.equinox.common-* | org.eclipse.equinox.event-*) start="@2:start" ;;
        org.eclipse.core.runtime-*) start="@start" ;;
        *) start="" ;;
    esac
    bundles="$bundles,reference:file:$jar$start"
done
mkdir -p "$ECLIPSE/configuration"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "${bundles#,}" > "$ECLIPSE/configuration/config.ini"

customization=()
if [ $# -gt 0 ]; then
    customization=(-pluginCustomization "$(realpath "$1")")
fi
# The launcher, unlike the framework's own main, stops the framework when the workbench closes
exec java -Dosgi.framework="file:$(ls "$PLUGINS"/org.eclipse.osgi-*.jar)" -Dosgi.checkConfiguration=true -jar "$PLUGINS"/org.eclipse.equinox.launcher-*.jar \
    -install "$ECLIPSE" -configuration "$ECLIPSE/configuration" \
    -data "$ROOT/target/workspace" -application org.eclipse.ui.ide.workbench -consoleLog -nosplash \
    "${customization[@]}"
