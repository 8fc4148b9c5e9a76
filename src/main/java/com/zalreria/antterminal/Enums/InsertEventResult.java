package com.zalreria.antterminal.Enums;

/**
 * Result of insert event to server
 */
public enum InsertEventResult{
    /**
     * Declaration order fixes ordinal(); unlike the other enums, no explicit numeric code.
     */
    Ok, Failed, LimitConstraint;
}
