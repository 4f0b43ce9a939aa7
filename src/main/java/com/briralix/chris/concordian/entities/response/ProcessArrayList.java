/*
 * ArrayList base class whose subclasses implement process to return a list built from the elements
 * they hold.
 */
package com.briralix.chris.concordian.entities.response;

import java.util.ArrayList;

public abstract class ProcessArrayList<E> extends ArrayList<E>
{
    public abstract ArrayList<E> process();
}
