/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.sylarix.engine;

public abstract class Haptic$$ExternalSyntheticApiModelOutline0 {
}
