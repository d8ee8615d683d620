/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.sylarix.engine;

public abstract class ApplicationExitInfo$Result$$ExternalSyntheticApiModelOutline2 {
}
