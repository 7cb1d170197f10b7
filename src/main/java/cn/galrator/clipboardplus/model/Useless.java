/*
 * Declares an empty class with no fields or methods.
 */
package cn.galrator.clipboardplus.model;

public class Useless {
}
