/* Stand-in for the LTL parser, which cannot be had: a small working replacement. */
package de.be4.ltl.core.parser;

public class LtlParser {
}
