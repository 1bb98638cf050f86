/*
 * Stand-in for the publish/subscribe server: one topic of its in-memory tree. It is not the real
 * server.
 */
package com.dortaria.diffusion.stub.server;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's topic: id, path, specification and current value.
 */
@ThreadSafe
final class Topic {
    private final int id;
    private final String path;
    private final TopicSpecification specification;
    private volatile IBytes value;

    Topic(int id, String path, TopicSpecification specification, IBytes value) {
        this.id = id;
        this.path = path;
        this.specification = specification;
        this.value = value;
    }

    int getId() {
        return id;
    }

    String getPath() {
        return path;
    }

    TopicSpecification getSpecification() {
        return specification;
    }

    /**
     * @return the current value, or null if never set
     */
    IBytes getValue() {
        return value;
    }

    void setValue(IBytes value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Topic[" + id + ", " + path + ", " + specification + "]";
    }
}
