package com.solralio.way2wl.way2.model;

/**
 * Base of the model entities (Phone).
 */
public abstract class BaseEntity {
}
