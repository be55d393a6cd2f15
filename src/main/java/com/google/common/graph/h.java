/*
 * Forwards a graph and node to the graph's a_3 or b_3 and returns that iterable unchanged.
 */
package com.google.common.graph;

public final class h
{
    public static Iterable a(final Graph graph, final Object node) {
        return graph.a_3(node);
    }
    
    public static Iterable b(final Graph graph, final Object node) {
        return graph.b_3(node);
    }
}
