/*
 * Declares two length units as enum constants: Percent and Pixel.
 */
package unit;

public enum LengthUnit {

    Percent,

    Pixel
}
