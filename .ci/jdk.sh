# Sourced by ./launch, ./test and .ci/run: picks the Temurin 25 JDK (the code needs Java 21+).
arch=$(dpkg --print-architecture 2>/dev/null || echo amd64)
for d in /usr/lib/jvm/temurin-25-jdk-$arch /usr/lib/jvm/temurin-25-jdk-*; do
  if [ -x "$d/bin/javac" ]; then export JAVA_HOME=$d; break; fi
done
[ -n "$JAVA_HOME" ] || { echo "no Temurin 25 JDK under /usr/lib/jvm" >&2; exit 1; }
export PATH="$JAVA_HOME/bin:$PATH"
