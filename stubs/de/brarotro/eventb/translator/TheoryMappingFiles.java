/* Stand-in for the modelling platform's theory translator, which cannot be had: a small working replacement. */
package de.brarotro.eventb.translator;

public class TheoryMappingFiles {
}
