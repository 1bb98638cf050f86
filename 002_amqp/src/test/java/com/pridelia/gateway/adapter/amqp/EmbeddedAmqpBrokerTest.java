/*
 * Starts an embedded broker and checks that a Qpid JMS client connected to its AMQP URL gets back
 * one text message sent to a queue and one sent to a topic, each within five seconds.
 */
package com.pridelia.gateway.adapter.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.jms.Connection;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.junit.jupiter.api.Test;

/**
 * The Qpid JMS client sends and receives through the embedded broker's AMQP acceptor.
 */
class EmbeddedAmqpBrokerTest {

    @Test
    void qpidJmsClientSendsAndReceivesOnQueueAndTopic() throws Exception {
        // Resources close in reverse order, so the connection is closed before the broker stops.
        try (EmbeddedAmqpBroker broker = EmbeddedAmqpBroker.start();
             Connection connection = new JmsConnectionFactory(broker.getConnectionUrl()).createConnection()) {
            // Consumers get no messages until the connection is started.
            connection.start();
            final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            // The queue keeps this message until the consumer below is created and receives it.
            session.createProducer(session.createQueue("q")).send(session.createTextMessage("to queue"));
            final MessageConsumer queueConsumer = session.createConsumer(session.createQueue("q"));
            assertEquals("to queue", ((TextMessage) queueConsumer.receive(5000)).getText());

            // The topic consumer must exist before the send, because a topic delivers only to
            // subscribers present when the message is published.
            final MessageConsumer topicConsumer = session.createConsumer(session.createTopic("t"));
            session.createProducer(session.createTopic("t")).send(session.createTextMessage("to topic"));
            assertEquals("to topic", ((TextMessage) topicConsumer.receive(5000)).getText());
        }
    }
}
