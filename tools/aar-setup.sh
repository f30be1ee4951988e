#!/usr/bin/env bash
# Lets plain Maven build against AndroidX AARs. Idempotent; run it before the first `mvn`
# and again whenever pom.xml dependencies change.
#  1. installs local.build:aar-as-jar:1, a build extension (tools/components.xml) that maps
#     dependency type "aar" to the .jar at the same coordinates and puts it on class paths;
#  2. for every AAR in pom.xml's dependency graph, installs its classes.jar as that .jar.
set -euo pipefail
cd "$(dirname "$0")/.."
# Debian's aapt (v1) and API 29's framework-res.apk, used by tools/android-res.sh during the build
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get install -y -q aapt android-framework-res >/dev/null ||
    { apt-get update -q && apt-get install -y -q aapt android-framework-res >/dev/null; }
fi
mvnq() { mvn -B -q "$@"; }
REPO=$(mvnq -f tools/boot-pom.xml help:evaluate -Dexpression=settings.localRepository -DforceStdout |
  sed 's/\x1b\[[0-9;]*m//g')                     # Maven 3.8 prints colour codes even with -B
W=$PWD/target/aar-setup
rm -rf "$W"; mkdir -p "$W"

# 1. the build extension
if [ ! -f "$REPO/local/build/aar-as-jar/1/aar-as-jar-1.jar" ]; then
  mkdir -p "$W/ext/META-INF/plexus"
  cp tools/components.xml "$W/ext/META-INF/plexus/"
  (cd "$W/ext" && jar cf ../aar-as-jar.jar META-INF)
  mvnq -f tools/boot-pom.xml install:install-file -Dfile="$W/aar-as-jar.jar" \
    -DgroupId=local.build -DartifactId=aar-as-jar -Dversion=1 -Dpackaging=jar
fi

# 2. the dependency graph; `collect` reads POMs only, so it works before the jars exist
mvnq org.apache.maven.plugins:maven-dependency-plugin:3.8.1:collect -DoutputFile="$W/collect.txt"
todo=()
for c in $(sed -n 's/^ *\([^ :]*:[^ :]*:[^ :]*:[^ ]*\).*/\1/p' "$W/collect.txt"); do
  IFS=: read -r g a _ v _ <<<"$c"            # group:artifact:type:version:scope
  d="$REPO/${g//.//}/$a/$v"
  [ -f "$d/$a-$v.jar" ] && continue
  grep -q '<packaging>aar</packaging>' "$d/$a-$v.pom" 2>/dev/null && todo+=("$g:$a:$v")
done
echo "aar-setup: ${#todo[@]} AAR(s) to install"
[ ${#todo[@]} -eq 0 ] && exit 0

# 3. download those AARs with one throw-away POM (no extension there, so type aar = .aar)
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId>'
  echo '<artifactId>aar-fetch</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
  for c in "${todo[@]}"; do IFS=: read -r g a v <<<"$c"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'; } > "$W/fetch-pom.xml"
mvnq -f "$W/fetch-pom.xml" dependency:resolve

# 4. classes.jar (+ libs/*.jar merged in) -> <artifactId>-<version>.jar, marked as locally installed
#    (the same entry install:install-file writes in _remote.repositories)
for c in "${todo[@]}"; do IFS=: read -r g a v <<<"$c"
  d="$REPO/${g//.//}/$a/$v"; x="$W/x/$a-$v"
  mkdir -p "$x"
  unzip -q -o "$d/$a-$v.aar" 'classes.jar' 'libs/*.jar' -d "$x" 2>/dev/null || true
  if [ -f "$x/classes.jar" ] && ! compgen -G "$x/libs/*.jar" >/dev/null; then
    cp "$x/classes.jar" "$d/$a-$v.jar"
  else                                   # no classes.jar (KMP umbrella AARs) or extra libs/*.jar
    mkdir -p "$x/m"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$x/m"; done
    jar cfM "$d/$a-$v.jar" -C "$x/m" .
  fi
  echo "$a-$v.jar>=" >> "$d/_remote.repositories"
done
echo "aar-setup: done"
