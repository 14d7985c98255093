/*
 * Two-method lifecycle contract whose init returns a boolean and whose destroy returns nothing.
 */
package com.search.queryparser.textparser;

public interface IResource
{
    public boolean init();
    public void    destroy();
}
