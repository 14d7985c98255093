/*
 * Declares a line-oriented text stream that is opened, read, reset and closed.
 */
package com.search.queryparser.base;

public interface IStream {

    boolean close();

    String consume(int length);

    boolean open();

    String readLine();

    boolean reset();

}
