/*
 * Rows implement this so that the adapter can choose a renderer by the returned int.
 */
package com.cyvetec.greentest.adapter.rendererrecyclerviewadapter;

/**
 * A list item; its type picks the renderer that shows it.
 */
public interface ItemModel {
    int getType();
}
