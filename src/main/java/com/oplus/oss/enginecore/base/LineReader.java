package com.oplus.oss.enginecore.base;

/**
 * open, close and reset report their outcome as a boolean; readLine and getLine return the line
 * itself.
 */
public interface LineReader {

    /**
     * 打开文件流
     *
     * @return true if success, false otherwise
     */
    boolean open();

    /**
     * 关闭文件流
     *
     * @return true, if success; false otherwise
     */
    boolean close();

    /**
     * 重置游标到初始位置
     *
     * @return true, if success; false otherwise
     */
    boolean reset();

    /**
     * 读取一行数据
     *
     * @return one line data
     */
    String readLine();

    /**
     * @param index 位置值
     * @return 指定位置的一行数据
     */
    String getLine(int index);
}
