package com.oplus.oss.common.utils.file

/**
 * 表示文件提取器可复用的处理句柄。
 */
interface ExtractorHandle
