/*
 * Declares a method-less interface, usable only as a type marker.
 */
package app.activity;

public interface EmptyMarker {
}
