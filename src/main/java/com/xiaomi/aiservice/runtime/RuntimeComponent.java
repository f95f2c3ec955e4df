package com.xiaomi.aiservice.runtime;

/**
 * Empty marker interface; implementing types gain no members from it.
 */
public interface RuntimeComponent {}
