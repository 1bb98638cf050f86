package com.dortaria.diffusion.client.session;

/**
 * The base interface of the features that a session provides.
 *
 * @see Session#feature(Class)
 */
public interface Feature {
}
