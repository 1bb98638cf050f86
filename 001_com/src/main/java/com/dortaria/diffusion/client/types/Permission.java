package com.dortaria.diffusion.client.types;

/**
 * A permission that a role can grant: a {@link GlobalPermission} or a
 * {@link PathPermission}.
 */
public interface Permission {
}
