/*
 * A mutable, serializable pair of nullable Integers; the no-argument constructor fills both with
 * Integer.MIN_VALUE.
 */
package com.search.queryparser.utils;

import java.io.Serializable;

public class TimePair implements Serializable {
    public Integer first;
    public Integer second;

    public TimePair(Integer x, Integer y){
        this.first=x;
        this.second=y;
    }

    public TimePair(){
        this.first=Integer.MIN_VALUE;
        this.second=Integer.MIN_VALUE;
    }
}
