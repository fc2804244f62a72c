/*
 * Stand-in for the node class of a commercial graph-drawing library (its obfuscated node type
 * y.A.X), which no package registry serves. The tool's own graph view hands these out as opaque
 * node handles, one per node drawn; nothing else of the library is used.
 */
package y.A;

public class X {
}
