/*
 * Same forwarding for a ValueGraph: a and b pass the node to a_3 and b_3 and return their
 * iterables.
 */
package com.google.common.graph;

public final class o_2
{
    public static Iterable a(final ValueGraph valueGraph, final Object node) {
        return valueGraph.a_3(node);
    }
    
    public static Iterable b(final ValueGraph valueGraph, final Object node) {
        return valueGraph.b_3(node);
    }
}
