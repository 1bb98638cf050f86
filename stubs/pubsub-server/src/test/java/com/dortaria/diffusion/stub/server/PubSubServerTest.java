/*
 * Tests of the client library against the stand-in for the publish/subscribe server.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.client.features.UpdateConstraint.Operator.EQ;
import static com.dortaria.diffusion.client.features.UpdateConstraint.Operator.GT;
import static com.dortaria.diffusion.client.features.UpdateConstraint.Operator.LT;
import static com.dortaria.diffusion.client.features.UpdateConstraint.Operator.NE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.JSON;

/**
 * Opens real client sessions against the stand-in server started in-process.
 */
class PubSubServerTest {

    private PubSubServer server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        server = new PubSubServer(0, Map.of("admin", "password"));
        url = "ws://localhost:" + server.getPort();
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    private Session open(String password) {
        return Diffusion.sessions().principal("admin").password(password).open(url);
    }

    @Test
    void sessionOpensAndClosesAndWrongPasswordIsRefused() throws Exception {
        final Session session = open("password");
        assertTrue(session.getState().isConnected(), session.getState().toString());
        final Topics topics = session.feature(Topics.class);
        assertNotNull(topics);
        topics.subscribe("?nothing//").get(5, TimeUnit.SECONDS);
        session.close();
        assertTrue(session.getState().isClosed(), session.getState().toString());

        assertThrows(AuthenticationException.class, () -> open("wrong"));
    }

    @Test
    void subscriberReceivesTopicValuesSetByAnotherSession() throws Exception {
        final Session publisher = open("password");
        final Session subscriber = open("password");
        try {
            final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
            final Topics topics = subscriber.feature(Topics.class);
            topics.addStream("?test//", String.class, new Topics.ValueStream.Default<String>() {
                @Override
                public void onValue(String path, TopicSpecification specification, String oldValue,
                    String newValue) {
                    received.add(path + "=" + newValue);
                }

                @Override
                public void onUnsubscription(String path, TopicSpecification specification,
                    Topics.UnsubscribeReason reason) {
                    received.add(path + " " + reason);
                }
            });
            topics.subscribe("?test//").get(5, TimeUnit.SECONDS);

            final TopicControl topicControl = publisher.feature(TopicControl.class);
            final Topics publisherTopics = publisher.feature(Topics.class);
            topicControl.addTopic("test/a", Diffusion.newTopicSpecification(TopicType.STRING))
                .get(5, TimeUnit.SECONDS);
            publisherTopics.set("test/a", String.class, "hello").get(5, TimeUnit.SECONDS);
            assertEquals("test/a=hello", received.poll(5, TimeUnit.SECONDS));
            publisherTopics.set("test/a", String.class, "again").get(5, TimeUnit.SECONDS);
            assertEquals("test/a=again", received.poll(5, TimeUnit.SECONDS));

            // A topic that already has a value delivers it on subscription
            publisherTopics.addAndSet("other/b", Diffusion.newTopicSpecification(TopicType.STRING),
                String.class, "current").get(5, TimeUnit.SECONDS);
            topics.addStream("other/b", String.class, new Topics.ValueStream.Default<String>() {
                @Override
                public void onValue(String path, TopicSpecification specification, String oldValue,
                    String newValue) {
                    received.add(path + "=" + newValue);
                }
            });
            topics.subscribe("other/b").get(5, TimeUnit.SECONDS);
            assertEquals("other/b=current", received.poll(5, TimeUnit.SECONDS));

            assertEquals(1, topicControl.removeTopics("?test//").get(5, TimeUnit.SECONDS)
                .getRemovedCount());
            assertEquals("test/a REMOVAL", received.poll(5, TimeUnit.SECONDS));
        }
        finally {
            publisher.close();
            subscriber.close();
        }
    }

    @Test
    void fetchReturnsValuesTypesSizesWithinRangeAndLimits() throws Exception {
        final Session session = open("password");
        try {
            final Topics topics = session.feature(Topics.class);
            for (String name : List.of("a", "b", "c")) {
                topics.addAndSet("f/" + name, Diffusion.newTopicSpecification(TopicType.STRING), String.class,
                    name.toUpperCase()).get(5, SECONDS);
            }
            topics.addAndSet("f/d", Diffusion.newTopicSpecification(TopicType.INT64), Long.class, 4L).get(5, SECONDS);

            final Topics.FetchResult<Object> all =
                topics.fetchRequest().withValues(Object.class).withSizes().fetch("?f//").get(5, SECONDS);
            assertEquals(List.of("f/a STRING A 2", "f/b STRING B 2", "f/c STRING C 2", "f/d INT64 4 1"),
                all.results().stream().map(r -> r.path() + " " + r.type() + " " + r.value() + " " + r.valueSize())
                    .collect(toList()));
            assertEquals(List.of("f/b", "f/c"), paths(topics.fetchRequest().from("f/b").to("f/c").fetch("?f//")));
            assertEquals(List.of("f/b", "f/c"), paths(topics.fetchRequest().after("f/a").before("f/d").fetch("?f//")));
            final Topics.FetchResult<Void> first = topics.fetchRequest().after("f/a").first(2).fetch("?f//").get(5, SECONDS);
            assertEquals(List.of("f/b", "f/c"), first.results().stream().map(r -> r.path()).collect(toList()));
            assertTrue(first.hasMore());
            final Topics.FetchResult<Void> last = topics.fetchRequest().to("f/c").last(2).fetch("?f//").get(5, SECONDS);
            assertEquals(List.of("f/b", "f/c"), last.results().stream().map(r -> r.path()).collect(toList()));
            assertTrue(last.hasMore());
            assertFalse(topics.fetchRequest().from("f/c").first(2).fetch("?f//").get(5, SECONDS).hasMore());
        }
        finally {
            session.close();
        }
    }

    private static List<String> paths(CompletableFuture<? extends Topics.FetchResult<?>> fetch) throws Exception {
        return fetch.get(5, SECONDS).results().stream().map(r -> r.path()).collect(toList());
    }

    @Test
    void updateConstraintsAreRefusedWhenUnsatisfiedAndAcceptedWhenSatisfied() throws Exception {
        final Session session = open("password");
        final Session lockHolder = open("password");
        try {
            final Topics topics = session.feature(Topics.class);
            final UpdateConstraint.Factory constraints = Diffusion.updateConstraints();
            final TopicSpecification string = Diffusion.newTopicSpecification(TopicType.STRING);
            final JSON json = Diffusion.dataTypes().json().fromJsonString("{\"name\":\"somebody\"}");
            topics.addAndSet("c/s", string, String.class, "abc").get(5, SECONDS);
            topics.addAndSet("c/n", Diffusion.newTopicSpecification(TopicType.INT64), Long.class, 41L).get(5, SECONDS);
            topics.addAndSet("c/j", Diffusion.newTopicSpecification(TopicType.JSON), JSON.class, json).get(5, SECONDS);
            session.feature(TopicControl.class).addTopic("c/empty", string).get(5, SECONDS);
            final Session.SessionLock lock = lockHolder.lock("c-lock").get(5, SECONDS);

            // SET_TOPIC
            refused(topics.set("c/s", String.class, "x", constraints.value("zzz")));
            topics.set("c/s", String.class, "x", constraints.value("abc")).get(5, SECONDS);
            refused(topics.set("c/n", Long.class, 1L, constraints.value(GT, 100)));
            topics.set("c/n", Long.class, 1L, constraints.value(LT, 100)).get(5, SECONDS);
            refused(topics.set("c/j", JSON.class, json, constraints.jsonValue().with("/name", EQ, "nobody")));
            topics.set("c/j", JSON.class, json, constraints.jsonValue().with("/name", EQ, "somebody")).get(5, SECONDS);
            refused(topics.set("c/s", String.class, "y", constraints.noValue()));
            topics.set("c/empty", String.class, "y", constraints.noValue()).get(5, SECONDS);
            refused(topics.set("c/s", String.class, "y", constraints.locked(lock)));
            lockHolder.feature(Topics.class).set("c/s", String.class, "y", constraints.locked(lock)).get(5, SECONDS);
            // ADD_AND_SET_TOPIC
            refused(topics.addAndSet("c/s", string, String.class, "z", constraints.noTopic()));
            topics.addAndSet("c/new", string, String.class, "z", constraints.noTopic()).get(5, SECONDS);
            // CREATE_UPDATE_STREAM_AND_SET, CREATE_UPDATE_STREAM, STREAM_ADD_AND_SET_TOPIC, STREAM_ADD_TOPIC
            refused(topics.newUpdateStreamBuilder().constraint(constraints.value("zzz")).build("c/s", String.class).set("w"));
            topics.newUpdateStreamBuilder().constraint(constraints.value("y")).build("c/s", String.class).set("w")
                .get(5, SECONDS);
            refused(topics.newUpdateStreamBuilder().constraint(constraints.noValue()).build("c/s", String.class).validate());
            refused(topics.newUpdateStreamBuilder().specification(string).constraint(constraints.noTopic())
                .build("c/s", String.class).set("w"));
            refused(topics.newUpdateStreamBuilder().specification(string).constraint(constraints.noTopic())
                .build("c/s", String.class).validate());
            topics.newUpdateStreamBuilder().specification(string).constraint(constraints.noTopic())
                .build("c/other", String.class).validate().get(5, SECONDS);
            assertEquals("w", topics.fetchRequest().withValues(String.class).fetch("c/s").get(5, SECONDS)
                .results().get(0).value());
        }
        finally {
            session.close();
            lockHolder.close();
        }
    }

    @Test
    void partialJsonConstraintComparesBooleansWithEveryEqualityOperator() throws Exception {
        final Session session = open("password");
        try {
            final Topics topics = session.feature(Topics.class);
            final JSON json = Diffusion.dataTypes().json().fromJsonString("{\"on\":true}");
            topics.addAndSet("b/j", Diffusion.newTopicSpecification(TopicType.JSON), JSON.class, json).get(5, SECONDS);
            final UpdateConstraint.PartialJSON partial = Diffusion.updateConstraints().jsonValue();

            refused(topics.set("b/j", JSON.class, json, partial.with("/on", NE, true)));
            topics.set("b/j", JSON.class, json, partial.with("/on", NE, false)).get(5, SECONDS);
            refused(topics.set("b/j", JSON.class, json, partial.with("/on", Boolean.class, false)));
            topics.set("b/j", JSON.class, json, partial.with("/on", Boolean.class, true)).get(5, SECONDS);
        }
        finally {
            session.close();
        }
    }

    @Test
    void valuesSetOnANewUpdateStreamReachTheTopicInOrder() throws Exception {
        final Session session = open("password");
        try {
            final Topics topics = session.feature(Topics.class);
            final TopicSpecification string = Diffusion.newTopicSpecification(TopicType.STRING);
            for (int run = 0; run < 30; run++) {
                final UpdateStream<String> stream =
                    topics.newUpdateStreamBuilder().specification(string).build("o/" + run, String.class);
                final List<CompletableFuture<?>> sets = new ArrayList<>();
                for (int i = 1; i <= 40; i++) {
                    sets.add(stream.set("v" + i));
                    final long next = System.nanoTime() + 20_000;
                    while (System.nanoTime() < next) {
                        Thread.onSpinWait();
                    }
                }
                CompletableFuture.allOf(sets.toArray(new CompletableFuture<?>[0])).get(5, SECONDS);
                assertEquals("v40", topics.fetchRequest().withValues(String.class).fetch("o/" + run).get(5, SECONDS)
                    .results().get(0).value(), "run " + run);
            }
        }
        finally {
            session.close();
        }
    }

    private static void refused(CompletableFuture<?> update) {
        final ExecutionException e = assertThrows(ExecutionException.class, () -> update.get(5, SECONDS));
        assertTrue(e.getCause() instanceof UnsatisfiedConstraintException, String.valueOf(e.getCause()));
    }

    @Test
    void jsonPatchChangesTheValueASubscriberSees() throws Exception {
        final Session publisher = open("password");
        final Session subscriber = open("password");
        try {
            final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
            final Topics topics = subscriber.feature(Topics.class);
            topics.addStream("p/j", JSON.class, new Topics.ValueStream.Default<JSON>() {
                @Override
                public void onValue(String path, TopicSpecification specification, JSON oldValue, JSON newValue) {
                    received.add(newValue.toJsonString());
                }
            });
            topics.subscribe("p/j").get(5, SECONDS);
            final Topics publisherTopics = publisher.feature(Topics.class);
            publisherTopics.addAndSet("p/j", Diffusion.newTopicSpecification(TopicType.JSON), JSON.class,
                Diffusion.dataTypes().json().fromJsonString("{\"a\":1}")).get(5, SECONDS);
            assertEquals("{\"a\":1}", received.poll(5, SECONDS));

            assertEquals(Optional.empty(), publisherTopics.applyJsonPatch("p/j",
                "[{\"op\":\"test\",\"path\":\"/a\",\"value\":1},{\"op\":\"add\",\"path\":\"/b\",\"value\":[2]}]")
                .get(5, SECONDS).failedOperation());
            assertEquals("{\"a\":1,\"b\":[2]}", received.poll(5, SECONDS));
            assertEquals(Optional.of(1), publisherTopics.applyJsonPatch("p/j",
                "[{\"op\":\"remove\",\"path\":\"/b\"},{\"op\":\"test\",\"path\":\"/a\",\"value\":2}]")
                .get(5, SECONDS).failedOperation());
            final ExecutionException invalid = assertThrows(ExecutionException.class,
                () -> publisherTopics.applyJsonPatch("p/j", "[{\"op\":\"jump\"}]").get(5, SECONDS));
            assertTrue(invalid.getCause() instanceof TopicUpdate.InvalidPatchException, String.valueOf(invalid.getCause()));
            refused(publisherTopics.applyJsonPatch("p/j", "[{\"op\":\"remove\",\"path\":\"/b\"}]",
                Diffusion.updateConstraints().jsonValue().with("/a", EQ, 2)));
            publisherTopics.applyJsonPatch("p/j", "[{\"op\":\"remove\",\"path\":\"/b\"}]",
                Diffusion.updateConstraints().jsonValue().with("/a", EQ, 1)).get(5, SECONDS);
            assertEquals("{\"a\":1}", received.poll(5, SECONDS));
        }
        finally {
            publisher.close();
            subscriber.close();
        }
    }
}
