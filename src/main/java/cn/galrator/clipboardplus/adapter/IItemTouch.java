/*
 * Moves a list row between positions; the adapters here return true.
 */
package cn.galrator.clipboardplus.adapter;

public interface IItemTouch {
    boolean onItemMove(int from, int to);
}
