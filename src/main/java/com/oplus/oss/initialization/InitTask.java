package com.oplus.oss.initialization;

/**
 * 异步InitTask, 用来标识异步加载的InitTask类
 */
public interface InitTask {
    /**
     * init function
     * @return load result
     */
    boolean init();
    /**
     * if the module is necessary for use of application
     * @return is necessary module
     */
    boolean isNecessary();

    /**
     * Tasks that do not time themselves report 0. AsyncInitWrapper overrides this.
     */
    default long getCostTime() { return 0; }
}
