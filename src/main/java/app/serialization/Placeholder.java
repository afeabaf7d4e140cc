/*
 * Empty abstract class; it declares no members or behavior.
 */
package app.serialization;

public abstract class Placeholder {
}
