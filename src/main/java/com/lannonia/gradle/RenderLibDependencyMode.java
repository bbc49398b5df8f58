package com.lannonia.gradle;

/** Controls how a project depends on RenderLib. */
public enum RenderLibDependencyMode {
    /**
     * Declaration order fixes ordinal() and values() order.
     */
    EMBEDDED,
    EXTERNAL
}
