/*
 * Tests of the client library against the stand-in for the publish/subscribe server.
 */
package com.dortaria.diffusion.stub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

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
}
