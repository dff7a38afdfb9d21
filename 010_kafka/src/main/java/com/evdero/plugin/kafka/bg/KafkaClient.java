/*
 * Gives a data-browsing tool one Kafka entry point that opens clusters, reads brokers, topics,
 * consumer groups and offsets, creates and deletes topics, sends text messages and tails a topic
 * live. connect must run first: it builds client properties from a DbCfg, checks the cluster with
 * an Admin client and stores a Session under a random id that every other public method takes.
 * Tail consumers sit in a second map under that same id, and disconnect closes both the tail and
 * the session. Each public method returns a Result and turns exceptions into a failed Result
 * carrying the innermost cause's message.
 */
package com.evdero.plugin.kafka.bg;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.UUIDUtil;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.GroupListing;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * The two maps are concurrent, but the tail methods are also synchronized on the instance, because
 * a KafkaConsumer must not be used from several threads at once.
 */
public class KafkaClient {

    /**
     * Session id to live session. Only connect adds entries and only disconnect removes them, so
     * requireSession fails for any id in between.
     */
    private final Map<String, Session> sessionMap = new ConcurrentHashMap<>();
    /**
     * At most one tail consumer per session id, using the same keys as sessionMap; stopTail
     * removes an entry, and disconnect calls stopTail.
     */
    private final Map<String, TailSession> tailMap = new ConcurrentHashMap<>();

    /**
     * Builds properties, creates an Admin client and asks it for the cluster's nodes before
     * storing anything, so a bad address or bad credentials fail here and not on a later call. The
     * whole body runs under the plugin's class loader so that Kafka can load its configured
     * classes.
     */
    public Result<String> connect(DbCfg dbCfg) {
        try {
            return withModuleClassLoader(() -> {
                Properties props = buildProperties(dbCfg);
                Admin admin = Admin.create(props);
                try {
                    // Blocks until the cluster answers or the request fails; the result is
                    // discarded because this call only serves as a connection check.
                    admin.describeCluster().nodes().get();
                } catch (Exception ex) {
                    // Closes the Admin client before rethrowing so that a failed connect leaves no
                    // client threads running.
                    admin.close(Duration.ofSeconds(3));
                    throw ex;
                }
                String sid = UUIDUtil.randomString();
                sessionMap.put(sid, new Session(sid, props, admin, null, dbCfg));
                return ResultGenerator.genOkResult(sid);
            });
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    public Result<Void> disconnect(String sid) {
        // The session is removed before anything is closed, so even if a close throws, the id is
        // already invalid for later calls.
        Session session = sessionMap.remove(sid);
        // Runs even when no session exists, so a leftover tail consumer for this id is still
        // closed; an unknown id returns success.
        stopTail(sid);
        if (session == null) {
            return ResultGenerator.genOkResult();
        }
        try {
            // The producer is created lazily by produce and stays null if nothing was ever sent.
            if (session.producer != null) {
                session.producer.close(Duration.ofSeconds(3));
            }
            session.admin.close(Duration.ofSeconds(3));
            return ResultGenerator.genOkResult();
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * Builds the dashboard summary with one Admin round trip per step: brokers, all topic
     * descriptions, end offsets of every partition, the group list, then one committed-offset
     * lookup for each group.
     */
    public Result<Overview> fetchOverview(String sid) {
        try {
            Session session = requireSession(sid);
            List<BrokerInfo> brokers = loadBrokers(session.admin);
            Map<String, TopicDescription> topicMap = loadTopicDescriptions(session.admin);
            Map<TopicPartition, Long> latestOffsets = fetchOffsets(session.admin, toTopicPartitions(topicMap.values()), OffsetSpec.latest());
            // The total is the sum of end offsets over all partitions. For example, partitions
            // ending at 100 and 50 give 150, whatever has since been deleted by retention.
            long totalMessages = latestOffsets.values().stream().mapToLong(Long::longValue).sum();

            List<GroupInfo> groups = loadGroups(session.admin);
            long consumedMessages = 0L;
            for (GroupInfo group : groups) {
                // One request per group, so the cost of the overview grows with the number of
                // groups.
                Map<TopicPartition, OffsetAndMetadata> committed = session.admin.listConsumerGroupOffsets(group.groupId())
                        .partitionsToOffsetAndMetadata()
                        .get();
                // Adds every committed offset of the group across all its topics, treating
                // negative offsets as zero. A group at offsets 40 and 10 adds 50.
                consumedMessages += committed.values().stream().mapToLong(value -> Math.max(value.offset(), 0L)).sum();
            }

            // Sums the end offsets per topic name, with negatives clamped to zero. Partitions t-0
            // at 30 and t-1 at 20 give t a count of 50.
            Map<String, Long> topicMessageMap = new TreeMap<>();
            latestOffsets.forEach((tp, offset) -> topicMessageMap.merge(tp.topic(), Math.max(offset, 0L), Long::sum));
            // Keeps the ten topics with the highest counts, and among equal counts orders them by
            // name. Counts 5, 9, 9 for c, b, a give a, b, c.
            List<TopicInfo> topTopics = topicMap.values().stream()
                    .map(topic -> new TopicInfo(
                            topic.name(),
                            topic.partitions().size(),
                            topic.isInternal(),
                            topicMessageMap.getOrDefault(topic.name(), 0L)))
                    .sorted(Comparator.comparingLong(TopicInfo::messageCount).reversed().thenComparing(TopicInfo::name))
                    .limit(10)
                    .toList();

            return ResultGenerator.genOkResult(new Overview(
                    brokers,
                    topTopics,
                    topicMap.size(),
                    groups.size(),
                    totalMessages,
                    consumedMessages));
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * Sorted by broker id; see loadBrokers.
     */
    public Result<List<BrokerInfo>> loadBrokerList(String sid) {
        try {
            return ResultGenerator.genOkResult(loadBrokers(requireSession(sid).admin));
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * Same per-topic counts as the overview, but every topic is returned, ordered by name ignoring
     * case, so "Alpha" comes before "beta".
     */
    public Result<List<TopicInfo>> loadTopics(String sid) {
        try {
            Session session = requireSession(sid);
            Map<String, TopicDescription> topicMap = loadTopicDescriptions(session.admin);
            Map<TopicPartition, Long> latestOffsets = fetchOffsets(session.admin, toTopicPartitions(topicMap.values()), OffsetSpec.latest());
            Map<String, Long> topicMessageMap = new TreeMap<>();
            latestOffsets.forEach((tp, offset) -> topicMessageMap.merge(tp.topic(), Math.max(offset, 0L), Long::sum));

            List<TopicInfo> topics = topicMap.values().stream()
                    .map(topic -> new TopicInfo(
                            topic.name(),
                            topic.partitions().size(),
                            topic.isInternal(),
                            topicMessageMap.getOrDefault(topic.name(), 0L)))
                    .sorted(Comparator.comparing(TopicInfo::name, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            return ResultGenerator.genOkResult(topics);
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * Gathers one topic's partitions with their offset ranges, its configuration and the consumer
     * groups that have committed offsets on it. This needs a describe call, two list-offsets
     * calls, a config call and one offset call per group.
     */
    public Result<TopicDetails> describeTopic(String sid, String topicName) {
        try {
            Session session = requireSession(sid);
            // Only the requested name is described, so the map lookup reads back the single entry
            // for that name.
            TopicDescription topic = session.admin.describeTopics(List.of(topicName)).allTopicNames().get().get(topicName);
            List<TopicPartition> topicPartitions = topic.partitions().stream()
                    .map(partition -> new TopicPartition(topicName, partition.partition()))
                    .toList();
            // Earliest and latest offsets take separate requests because each request carries a
            // single OffsetSpec; a partition missing from either answer is shown as 0.
            Map<TopicPartition, Long> beginningOffsets = fetchOffsets(session.admin, topicPartitions, OffsetSpec.earliest());
            Map<TopicPartition, Long> endOffsets = fetchOffsets(session.admin, topicPartitions, OffsetSpec.latest());

            List<TopicPartitionInfo> partitions = topic.partitions().stream()
                    .map(partition -> {
                        TopicPartition tp = new TopicPartition(topicName, partition.partition());
                        // A partition without a leader keeps a null leaderId and does not fall
                        // back to a number.
                        Integer leaderId = partition.leader() == null ? null : partition.leader().id();
                        List<Integer> replicas = partition.replicas().stream().map(node -> node.id()).toList();
                        List<Integer> inSyncReplicas = partition.isr().stream().map(node -> node.id()).toList();
                        return new TopicPartitionInfo(
                                partition.partition(),
                                leaderId,
                                replicas,
                                inSyncReplicas,
                                beginningOffsets.getOrDefault(tp, 0L),
                                endOffsets.getOrDefault(tp, 0L));
                    })
                    .sorted(Comparator.comparingInt(TopicPartitionInfo::partitionId))
                    .toList();

            // A single topic resource is requested, so the first value of the answer is that
            // topic's config, or null if the answer is empty.
            Config config = session.admin.describeConfigs(List.of(new ConfigResource(ConfigResource.Type.TOPIC, topicName)))
                    .all()
                    .get()
                    .values()
                    .stream()
                    .findFirst()
                    .orElse(null);
            // Insertion order keeps the name-sorted order of the entries. With a=default and
            // b=overridden only b is listed; if every entry is default, all of them are listed.
            Map<String, String> configMap = new LinkedHashMap<>();
            if (config != null) {
                List<ConfigEntry> configEntries = config.entries().stream()
                        .sorted(Comparator.comparing(ConfigEntry::name))
                        .toList();
                // If any entry is overridden, only the overrides are listed; sensitive entries are always skipped.
                boolean hasOverrides = configEntries.stream().anyMatch(entry -> !entry.isDefault());
                for (ConfigEntry entry : configEntries) {
                    if (entry.isSensitive()) {
                        continue;
                    }
                    if (hasOverrides && entry.isDefault()) {
                        continue;
                    }
                    configMap.put(entry.name(), entry.value());
                }
            }

            // A group counts as a consumer of this topic only if it has a committed offset on at
            // least one of its partitions, so a member that has never committed does not appear.
            List<GroupInfo> groups = new ArrayList<>();
            for (GroupInfo group : loadGroups(session.admin)) {
                Map<TopicPartition, OffsetAndMetadata> committed = session.admin.listConsumerGroupOffsets(group.groupId())
                        .partitionsToOffsetAndMetadata()
                        .get();
                boolean matches = committed.keySet().stream().anyMatch(tp -> topicName.equals(tp.topic()));
                if (matches) {
                    groups.add(group);
                }
            }

            return ResultGenerator.genOkResult(new TopicDetails(topicName, partitions, configMap, groups));
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * Public wrapper around the static loadGroups that takes an Admin.
     */
    public Result<List<GroupInfo>> loadGroups(String sid) {
        try {
            return ResultGenerator.genOkResult(loadGroups(requireSession(sid).admin));
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * Describes one group's members and its lag per partition, comparing each committed offset
     * with the partition's current end offset.
     */
    public Result<GroupDetails> describeGroup(String sid, String groupId) {
        try {
            Session session = requireSession(sid);
            ConsumerGroupDescription description = session.admin.describeConsumerGroups(List.of(groupId))
                    .all()
                    .get()
                    .get(groupId);
            Map<TopicPartition, OffsetAndMetadata> committed = session.admin.listConsumerGroupOffsets(groupId)
                    .partitionsToOffsetAndMetadata()
                    .get();
            // If the group has no commits, the result is an empty map and no list-offsets request
            // is made.
            Map<TopicPartition, Long> latestOffsets = committed.isEmpty()
                    ? Map.of()
                    : fetchOffsets(session.admin, committed.keySet(), OffsetSpec.latest());

            // Members are ordered by client id, ignoring case, and their assigned partitions are
            // rendered as text by formatAssignment.
            List<GroupMemberInfo> members = description.members().stream()
                    .map(member -> new GroupMemberInfo(
                            member.consumerId(),
                            member.clientId(),
                            member.host(),
                            formatAssignment(member)))
                    .sorted(Comparator.comparing(GroupMemberInfo::clientId, String.CASE_INSENSITIVE_ORDER))
                    .toList();

            List<GroupOffsetInfo> offsets = committed.entrySet().stream()
                    .map(entry -> {
                        // A null OffsetAndMetadata counts as offset 0.
                        long currentOffset = entry.getValue() == null ? 0L : entry.getValue().offset();
                        // A partition missing from the latest offsets gives an end offset of 0,
                        // and the clamp below keeps its lag at 0 instead of negative.
                        long endOffset = latestOffsets.getOrDefault(entry.getKey(), 0L);
                        // The lag is end minus committed, and never below zero. End 120 and
                        // committed 100 give 20; committed 130 and end 120 give 0.
                        return new GroupOffsetInfo(
                                entry.getKey().topic(),
                                entry.getKey().partition(),
                                currentOffset,
                                endOffset,
                                Math.max(endOffset - currentOffset, 0L));
                    })
                    .sorted(Comparator.comparing(GroupOffsetInfo::topic, String.CASE_INSENSITIVE_ORDER)
                            .thenComparingInt(GroupOffsetInfo::partition))
                    .toList();

            // A null group type or state becomes an empty string, so the caller always gets
            // non-null text.
            GroupDetails details = new GroupDetails(
                    groupId,
                    description.type() == null ? "" : description.type().toString(),
                    description.groupState() == null ? "" : description.groupState().toString(),
                    members,
                    offsets);
            return ResultGenerator.genOkResult(details);
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * Starts reading a whole topic for a session. Any earlier tail of the same session is closed
     * first, and a consumer is built from the session's properties plus byte-array deserializers.
     * A throwaway group id with auto-commit off is used, and no code here commits offsets.
     */
    public synchronized Result<Void> startTail(String sid, String topic, String startOffset, Long offset) {
        try {
            return withModuleClassLoader(() -> {
                Session session = requireSession(sid);
                stopTail(sid);

                Properties props = new Properties();
                // Copies the session's connection and security settings so the consumer reaches
                // the same cluster with the same credentials as the Admin client.
                props.putAll(session.properties);
                props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
                props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
                props.put(ConsumerConfig.GROUP_ID_CONFIG, "sqlife-kafka-tail-" + UUIDUtil.randomString());
                props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
                // Caps one poll at 250 records; pollTail can cut the batch down further.
                props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "250");
                props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");

                KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props);
                TopicDescription topicDescription = session.admin.describeTopics(List.of(topic))
                        .allTopicNames()
                        .get()
                        .get(topic);
                List<TopicPartition> partitions = topicDescription.partitions().stream()
                        .map(partition -> new TopicPartition(topic, partition.partition()))
                        .toList();
                // With manual assignment of every partition there is no group rebalance, so this
                // consumer alone reads all partitions.
                consumer.assign(partitions);
                // A zero-timeout poll returns at once. Anything it fetches is dropped, and the
                // seeks below set the position of every partition.
                consumer.poll(Duration.ZERO);
                // Unknown or blank modes become "latest", which seeks to the end so only new
                // messages show up.
                switch (normalizeOffsetMode(startOffset)) {
                    case "earliest" -> {
                        Map<TopicPartition, Long> beginning = consumer.beginningOffsets(partitions);
                        for (TopicPartition partition : partitions) {
                            consumer.seek(partition, beginning.getOrDefault(partition, 0L));
                        }
                    }
                    case "offset" -> {
                        // The same absolute offset is used on every partition, with null or
                        // negative treated as 0. An offset of 500 puts each partition at 500.
                        long seekOffset = Math.max(offset == null ? 0L : offset, 0L);
                        for (TopicPartition partition : partitions) {
                            consumer.seek(partition, seekOffset);
                        }
                    }
                    default -> {
                        Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
                        for (TopicPartition partition : partitions) {
                            consumer.seek(partition, end.getOrDefault(partition, 0L));
                        }
                    }
                }

                // The tail is registered only after every seek has succeeded.
                tailMap.put(sid, new TailSession(consumer, topic));
                return ResultGenerator.genOkResult();
            });
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * Closing an unknown or already stopped tail returns success, which lets startTail and
     * disconnect call this without checking first.
     */
    public synchronized Result<Void> stopTail(String sid) {
        TailSession tailSession = tailMap.remove(sid);
        if (tailSession == null) {
            return ResultGenerator.genOkResult();
        }
        try {
            tailSession.consumer.close(Duration.ofSeconds(2));
            return ResultGenerator.genOkResult();
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * Returns the next records of the session's tail, with keys and values decoded as UTF-8. A
     * session with no tail gets an empty list, not an error.
     */
    public synchronized Result<List<LiveMessage>> pollTail(String sid, long timeoutMs, int maxRecords) {
        try {
            TailSession tailSession = tailMap.get(sid);
            if (tailSession == null) {
                return ResultGenerator.genOkResult(List.of());
            }
            // A negative timeout is clamped to 0, which makes this poll non-blocking.
            ConsumerRecords<byte[], byte[]> records = tailSession.consumer.poll(Duration.ofMillis(Math.max(timeoutMs, 0L)));
            List<LiveMessage> messages = new ArrayList<>();
            for (ConsumerRecord<byte[], byte[]> record : records) {
                messages.add(new LiveMessage(
                        record.timestamp(),
                        record.topic(),
                        record.partition(),
                        record.offset(),
                        decodeBytes(record.key()),
                        decodeBytes(record.value())));
                // maxRecords below 1 counts as 1. Records of this batch past the limit are not
                // returned, and the consumer's position has already moved past them, so a later
                // poll does not return them again.
                if (messages.size() >= Math.max(maxRecords, 1)) {
                    break;
                }
            }
            return ResultGenerator.genOkResult(messages);
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }
    
    /**
     * Blocks until the cluster confirms the deletion or reports an error.
     */
    public Result<Void> deleteTopic(String sid, String topicName) {
        try {
            Session session = requireSession(sid);
            session.admin.deleteTopics(List.of(topicName)).all().get();
            return ResultGenerator.genOkResult();
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }
    
    public Result<Void> createTopic(String sid, String topicName, int partitions, int replicationFactor) {
        try {
            Session session = requireSession(sid);
            // The replication factor is cast to short, so values beyond its range wrap; 70000
            // becomes 4464.
            NewTopic newTopic = new NewTopic(topicName, partitions, (short) replicationFactor);
            session.admin.createTopics(List.of(newTopic)).all().get();
            return ResultGenerator.genOkResult();
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }


    /**
     * Sends one UTF-8 text message without a key and waits for the broker's acknowledgement, so
     * each call completes only after the write is confirmed or has failed.
     */
    public Result<Void> produce(String sid, String topic, String message) {
        try {
            return withModuleClassLoader(() -> {
                Session session = requireSession(sid);
                KafkaProducer<String, byte[]> producer = session.producer;
                // The producer is built on first use and kept on the session, so later sends reuse
                // it until disconnect closes it.
                if (producer == null) {
                    Properties props = new Properties();
                    props.putAll(session.properties);
                    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
                    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
                    // The acks setting comes from the Client options and defaults to "all". A
                    // blank value leaves the producer's own default in place.
                    String acks = readOption(session.dbCfg, "Client", "producer.acks", "all");
                    if (!acks.isBlank()) {
                        props.put(ProducerConfig.ACKS_CONFIG, acks);
                    }
                    producer = new KafkaProducer<>(props);
                    session.producer = producer;
                }
                producer.send(new ProducerRecord<>(topic, message.getBytes(StandardCharsets.UTF_8))).get();
                return ResultGenerator.genOkResult();
            });
        } catch (Exception ex) {
            return ResultGenerator.genFailedResult(rootCauseMessage(ex));
        }
    }

    /**
     * The primary host and port come first, followed by each valid entry of the optional
     * "clusterBrokers" list. Host "a" on port 9092 plus [{host:"b",port:9093}] gives
     * "a:9092,b:9093".
     */
    private String buildBootstrapServers(DbCfg dbCfg) {
        String primary = normalizeBootstrapServers(dbCfg.getDbHost(), dbCfg.getDbPort());
        Map<String, Object> ext = dbCfg.getExt();
        if (ext != null && !ext.isEmpty()) {
            Object brokersObj = ext.get("clusterBrokers");
            if (brokersObj instanceof List<?> brokers && !brokers.isEmpty()) {
                StringBuilder sb = new StringBuilder(primary);
                for (Object obj : brokers) {
                    if (obj instanceof Map<?, ?> brokerMap) {
                        String host = Objects.toString(brokerMap.get("host"), "");
                        Object portObj = brokerMap.get("port");
                        // A port that is not a Number counts as 0, which together with a blank
                        // host makes the loop skip that entry.
                        int port = portObj instanceof Number n ? n.intValue() : 0;
                        if (!host.isBlank() && port > 0) {
                            sb.append(",").append(normalizeBootstrapServers(host, port));
                        }
                    }
                }
                return sb.toString();
            }
        } else {
            return primary;
        }
        return primary;
    }

    /**
     * Splits the host field on commas, trims each token and drops blank ones, then appends the
     * port only to tokens without a colon. "h1, h2:9093" with port 9092 gives "h1:9092,h2:9093",
     * and a null host gives "".
     */
    public static String normalizeBootstrapServers(String host, int port) {
        if (host == null) {
            return "";
        }
        return List.of(host.split(",")).stream()
                .map(String::trim)
                .filter(token -> !token.isBlank())
                .map(token -> token.contains(":") ? token : token + ":" + port)
                .collect(Collectors.joining(","));
    }

    /**
     * Matching ignores case and surrounding spaces, so " Earliest " becomes "earliest" and
     * anything unknown becomes "latest".
     */
    private static String normalizeOffsetMode(String startOffset) {
        if (startOffset == null || startOffset.isBlank()) {
            return "latest";
        }
        String mode = startOffset.trim().toLowerCase(Locale.ROOT);
        return switch (mode) {
            case "earliest", "latest", "offset" -> mode;
            default -> "latest";
        };
    }

    /**
     * Groups the member's partitions by topic, with topics ordered ignoring case, and renders each
     * Set in its standard bracket form. Partitions t1-0, t1-1 and t2-3 give "t1[0, 1]; t2[3]".
     */
    private static String formatAssignment(MemberDescription member) {
        Map<String, Set<Integer>> grouped = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        member.assignment().topicPartitions().forEach(tp ->
                grouped.computeIfAbsent(tp.topic(), key -> new LinkedHashSet<>()).add(tp.partition()));
        return grouped.entrySet().stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining("; "));
    }

    /**
     * Null and empty byte arrays both become "", so a record with no value looks like one with an
     * empty value. Malformed UTF-8 bytes are replaced and do not throw.
     */
    private static String decodeBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A broker without a rack gets an empty string, and the list is ordered by broker id.
     */
    private static List<BrokerInfo> loadBrokers(Admin admin) throws Exception {
        return admin.describeCluster().nodes().get().stream()
                .map(node -> new BrokerInfo(
                        node.id(),
                        node.host(),
                        node.port(),
                        Objects.toString(node.rack(), "")))
                .sorted(Comparator.comparingInt(BrokerInfo::id))
                .toList();
    }

    /**
     * An empty topic list returns at once instead of sending a describe request for zero names.
     */
    private static Map<String, TopicDescription> loadTopicDescriptions(Admin admin) throws Exception {
        Set<String> names = admin.listTopics().names().get();
        if (names.isEmpty()) {
            return Map.of();
        }
        return admin.describeTopics(names).allTopicNames().get();
    }

    /**
     * Lists the groups of every type, then describes them all in a single request. The answer is
     * sorted again because the returned map does not keep the order of the request.
     */
    private static List<GroupInfo> loadGroups(Admin admin) throws Exception {
        List<String> groupIds = admin.listGroups().all().get().stream()
                .map(GroupListing::groupId)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        if (groupIds.isEmpty()) {
            return List.of();
        }
        Map<String, ConsumerGroupDescription> descriptions = admin.describeConsumerGroups(groupIds).all().get();
        return descriptions.entrySet().stream()
                .map(entry -> new GroupInfo(
                        entry.getKey(),
                        entry.getValue().type() == null ? "" : entry.getValue().type().toString(),
                        entry.getValue().groupState() == null ? "" : entry.getValue().groupState().toString()))
                .sorted(Comparator.comparing(GroupInfo::groupId, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Flattens the descriptions into one TopicPartition per partition of each topic.
     */
    private static List<TopicPartition> toTopicPartitions(Collection<TopicDescription> topics) {
        return topics.stream()
                .flatMap(topic -> topic.partitions().stream()
                        .map(partition -> new TopicPartition(topic.name(), partition.partition())))
                .toList();
    }

    /**
     * Asks for the offset given by the same spec on every partition in a single listOffsets
     * request. No partitions means no request and an empty map.
     */
    private static Map<TopicPartition, Long> fetchOffsets(
            Admin admin,
            Collection<TopicPartition> partitions,
            OffsetSpec spec) throws Exception {
        if (partitions.isEmpty()) {
            return Map.of();
        }
        Map<TopicPartition, OffsetSpec> request = partitions.stream()
                .collect(Collectors.toMap(tp -> tp, tp -> spec, (left, right) -> left, LinkedHashMap::new));
        Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> offsets = admin.listOffsets(request).all().get();
        Map<TopicPartition, Long> result = new LinkedHashMap<>();
        offsets.forEach((tp, info) -> result.put(tp, info.offset()));
        return result;
    }

    /**
     * The exception is caught by each public caller and comes back as a failed Result with this
     * message.
     */
    private Session requireSession(String sid) {
        Session session = sessionMap.get(sid);
        if (session == null) {
            throw new IllegalStateException("Kafka session is invalid.");
        }
        return session;
    }

    /**
     * The properties built here serve the Admin client and are copied as the base for the producer
     * and the tail consumer. The timeouts default to 10000 ms and the protocol to PLAINTEXT.
     */
    private Properties buildProperties(DbCfg dbCfg) {
        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, buildBootstrapServers(dbCfg));
        props.put(AdminClientConfig.CLIENT_ID_CONFIG, defaultClientId(dbCfg));
        props.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, readOption(dbCfg, "Connection", "request.timeout.ms", "10000"));
        props.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, readOption(dbCfg, "Connection", "default.api.timeout.ms", "10000"));

        String securityProtocol = readOption(dbCfg, "Connection", "security.protocol", "PLAINTEXT");
        // A blank protocol option leaves the key unset, so the client's built-in default applies.
        if (!securityProtocol.isBlank()) {
            props.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, securityProtocol);
        }

        // SASL is set up only when both the user and the password are non-blank.
        if (!blank(dbCfg.getDbUser()) && !blank(dbCfg.getDbPwd())) {
            String mechanism = readOption(dbCfg, "Connection", "sasl.mechanism", "PLAIN");
            props.put(SaslConfigs.SASL_MECHANISM, mechanism);
            // A blank or PLAINTEXT protocol is raised to SASL_PLAINTEXT so the credentials are
            // actually sent; any other protocol is kept as given.
            if (blank(securityProtocol) || "PLAINTEXT".equalsIgnoreCase(securityProtocol)) {
                props.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, "SASL_PLAINTEXT");
            }

            // Mechanisms starting with "SCRAM", such as SCRAM-SHA-256, use the SCRAM login module,
            // and every other mechanism uses the PLAIN module.
            String loginModule = mechanism.startsWith("SCRAM")
                    ? ScramLoginModule.class.getName()
                    : PlainLoginModule.class.getName();
            String jaas = loginModule
                    + " required"
                    + " username=\"" + escapeJaas(dbCfg.getDbUser()) + "\""
                    + " password=\"" + escapeJaas(dbCfg.getDbPwd()) + "\";";
            props.put(SaslConfigs.SASL_JAAS_CONFIG, jaas);
        }

        return props;
    }

    /**
     * The dbSid wins if present. Otherwise the trimmed name with spaces turned to hyphens goes
     * after the fixed prefix, so " My Cluster " ends in "My-Cluster". With neither, the bare
     * prefix is used.
     */
    private static String defaultClientId(DbCfg dbCfg) {
        if (!blank(dbCfg.getDbSid())) {
            return dbCfg.getDbSid().trim();
        }
        if (!blank(dbCfg.getDbName())) {
            return "sqlife-kafka-" + dbCfg.getDbName().trim().replace(' ', '-');
        }
        return "sqlife-kafka";
    }

    /**
     * Looks the key up in dbOpt's map for the given folder. A missing config, a missing folder, a
     * folder that is not a map or a missing key gives the default. A present but empty value comes
     * back as "", which callers then check for blankness.
     */
    private static String readOption(DbCfg dbCfg, String folder, String key, String defaultValue) {
        if (dbCfg == null || dbCfg.getDbOpt() == null) {
            return defaultValue;
        }
        Object folderValue = dbCfg.getDbOpt().get(folder);
        if (folderValue instanceof Map<?, ?> values) {
            Object value = values.get(key);
            return value == null ? defaultValue : value.toString();
        }
        return defaultValue;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Backslashes are doubled first so that the backslashes added before quotes are not doubled
     * again. a"b\ becomes a\"b\\.
     */
    private static String escapeJaas(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Kafka loads configured classes such as serializers and login modules through the thread's
     * context class loader. This method points that loader at this class's loader for the call and
     * restores the old one in finally, even if the call throws.
     */
    private static <T> T withModuleClassLoader(Callable<T> callable) throws Exception {
        Thread current = Thread.currentThread();
        ClassLoader original = current.getContextClassLoader();
        ClassLoader target = KafkaClient.class.getClassLoader();
        if (original == target) {
            return callable.call();
        }
        current.setContextClassLoader(target);
        try {
            return callable.call();
        } finally {
            current.setContextClassLoader(original);
        }
    }

    /**
     * Unwraps ExecutionException layers first, then follows the cause chain to its end, stopping
     * if a throwable names itself as its cause. If the innermost message is null or blank, the
     * class's simple name is returned instead.
     */
    private static String rootCauseMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof ExecutionException && current.getCause() != null) {
            current = current.getCause();
        }
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        if (message == null || message.isBlank()) {
            return current.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * One open connection per session id. It holds the properties shared by all clients of the
     * session, the Admin client created by connect, the producer that produce creates lazily and
     * the config that option lookups read.
     */
    private static final class Session {
        private final String sessionId;
        private final Properties properties;
        private final Admin admin;
        private KafkaProducer<String, byte[]> producer;
        private final DbCfg dbCfg;

        private Session(String sessionId, Properties properties, Admin admin, KafkaProducer<String, byte[]> producer, DbCfg dbCfg) {
            this.sessionId = sessionId;
            this.properties = properties;
            this.admin = admin;
            this.producer = producer;
            this.dbCfg = dbCfg;
        }
    }

    private record TailSession(KafkaConsumer<byte[], byte[]> consumer, String topic) {
    }

    public record BrokerInfo(int id, String host, int port, String rack) {
    }

    /**
     * messageCount is the sum of the topic's end offsets, each clamped to zero.
     */
    public record TopicInfo(String name, int partitions, boolean internal, long messageCount) {
    }

    /**
     * leaderId is null when the partition has no leader. The offsets are 0 for partitions missing
     * from the offset answers.
     */
    public record TopicPartitionInfo(
            int partitionId,
            Integer leaderId,
            List<Integer> replicas,
            List<Integer> inSyncReplicas,
            long earliestOffset,
            long latestOffset) {
    }

    /**
     * configuration holds either only the overridden entries or, when none are overridden, all
     * entries, and never the sensitive ones.
     */
    public record TopicDetails(
            String name,
            List<TopicPartitionInfo> partitions,
            Map<String, String> configuration,
            List<GroupInfo> consumerGroups) {
    }

    /**
     * protocolType holds the group type and state holds the group state, each "" when the cluster
     * reports none.
     */
    public record GroupInfo(String groupId, String protocolType, String state) {
    }

    public record GroupMemberInfo(String memberId, String clientId, String host, String assignment) {
    }

    /**
     * lag is latestOffset minus currentOffset, never below zero.
     */
    public record GroupOffsetInfo(String topic, int partition, long currentOffset, long latestOffset, long lag) {
    }

    public record GroupDetails(
            String groupId,
            String protocolType,
            String state,
            List<GroupMemberInfo> members,
            List<GroupOffsetInfo> offsets) {
    }

    /**
     * topTopics holds at most ten entries. totalMessages sums end offsets and consumedMessages
     * sums every group's committed offsets.
     */
    public record Overview(
            List<BrokerInfo> brokers,
            List<TopicInfo> topTopics,
            int topicCount,
            int groupCount,
            long totalMessages,
            long consumedMessages) {
    }

    /**
     * key and value are UTF-8 text, and "" when the record's bytes are null or empty.
     */
    public record LiveMessage(long timestamp, String topic, int partition, long offset, String key, String value) {
    }
}
