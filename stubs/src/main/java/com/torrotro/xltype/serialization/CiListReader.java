// Stands in for the maker's library: reads a list of configuration items, or of references to them.
package com.torrotro.xltype.serialization;

public interface CiListReader {

    boolean hasMoreChildren();

    void moveIntoChild();

    void moveOutOfChild();

    CiReader getCurrentCiReader();
}
