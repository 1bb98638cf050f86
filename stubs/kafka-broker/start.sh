#!/usr/bin/env bash
# Starts a real single-node Kafka broker (KRaft mode: one process is both broker and controller,
# no ZooKeeper) on localhost:9092, from Maven Central's org.apache.kafka:kafka_2.13 artifacts.
# It is not a stand-in. On first run Maven copies the broker and its dependencies into
# target/lib-VERSION; the log directory is formatted once, in target/data.
# Runs in the foreground; stop it with Ctrl-C or `kill PID`.
#
#   stubs/kafka-broker/start.sh              # broker on localhost:9092
#   KAFKA_PORT=19092 stubs/kafka-broker/start.sh
set -euo pipefail

KAFKA_VERSION=${KAFKA_VERSION:-3.9.0}
KAFKA_PORT=${KAFKA_PORT:-9092}
CONTROLLER_PORT=${CONTROLLER_PORT:-$((KAFKA_PORT + 1))}
HERE=$(cd "$(dirname "$0")" && pwd)
WORK=${KAFKA_WORK_DIR:-$HERE/target}
LIB=$WORK/lib-$KAFKA_VERSION
DATA=$WORK/data

mkdir -p "$WORK"

if [ ! -f "$LIB/.complete" ]; then
  # A throw-away pom whose only use is to let Maven resolve the broker's dependencies.
  cat > "$WORK/pom.xml" <<POM
<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local.kafka-broker</groupId>
  <artifactId>kafka-broker-classpath</artifactId>
  <version>1</version>
  <packaging>pom</packaging>
  <dependencies>
    <dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.13</artifactId><version>$KAFKA_VERSION</version></dependency>
    <dependency><groupId>org.slf4j</groupId><artifactId>slf4j-reload4j</artifactId><version>1.7.36</version></dependency>
  </dependencies>
</project>
POM
  mvn -B -q -Dstyle.color=never -f "$WORK/pom.xml" dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$LIB"
  touch "$LIB/.complete"
fi

cat > "$WORK/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:$CONTROLLER_PORT
listeners=PLAINTEXT://localhost:$KAFKA_PORT,CONTROLLER://localhost:$CONTROLLER_PORT
advertised.listeners=PLAINTEXT://localhost:$KAFKA_PORT
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$DATA
num.partitions=1
auto.create.topics.enable=true
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS

cat > "$WORK/log4j.properties" <<'LOG'
log4j.rootLogger=INFO, stdout
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.layout.ConversionPattern=[%d] %p %m (%c)%n
log4j.logger.kafka=INFO
log4j.logger.org.apache.kafka=WARN
LOG

JAVA_OPTS=(-Xmx512m "-Dlog4j.configuration=file:$WORK/log4j.properties")
CP="$LIB/*"

if [ ! -f "$DATA/meta.properties" ]; then
  CLUSTER_ID=$(java "${JAVA_OPTS[@]}" -cp "$CP" kafka.tools.StorageTool random-uuid \
    | grep -E '^[A-Za-z0-9_-]{22}$' | tail -n 1)
  java "${JAVA_OPTS[@]}" -cp "$CP" kafka.tools.StorageTool format \
    -t "$CLUSTER_ID" -c "$WORK/server.properties" --ignore-formatted
fi

exec java "${JAVA_OPTS[@]}" -cp "$CP" kafka.Kafka "$WORK/server.properties"
