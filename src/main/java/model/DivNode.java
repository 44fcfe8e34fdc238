/*
 * Declares an empty public interface; any class can implement it without adding members.
 */
package model;

public interface DivNode {
}
