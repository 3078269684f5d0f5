package de.bramezo.opa;

/**
 * Test entity for mappedSuperclasses: a machine with a model, mapped without its superclass.
 */
public class Robot extends Maschine
{
    String model;
}
