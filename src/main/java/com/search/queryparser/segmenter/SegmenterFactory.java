/*
 * Builds ISegmenter instances by reflection. A short name becomes a class name in this package
 * ending in Segmenter, and that class is created through its no-argument constructor. The list
 * overload keeps a name only if it appears in a fixed set of names, and it builds the first such
 * name. A lookup or construction failure gives null instead of an exception.
 */
package com.search.queryparser.segmenter;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;

/**
 * segmenter Factory实现
 *
 */
public class SegmenterFactory {
    /**
     * Taken from ISegmenter's package, so only classes in this package can be resolved.
     */
    private static final String packagePath = ISegmenter.class.getPackage().getName();

    /**
     * Only the list overload consults this set; the single-name overload accepts any name.
     */
    private static final HashSet<String> SUPPORT_SEGMENTER_NAMES = new HashSet<String>()
    {{
        add("SingleCharacter");
        add("SubStringV1");
        add("CutWhiteSpace");
        add("JiebaCutExactly");
        add("JiebaCutForIndex");
        add("JiebaCutFull");

        add("SingleCharacterPinYin");
        add("SubStringV1PinYin");
        add("CutWhiteSpacePinYin");
        add("JiebaCutExactlyPinYin");
        add("JiebaCutForIndexPinYin");
        add("JiebaCutFullPinYin");

        //  英语意图query切词器
        add("EnHoliday");
        add("EnRecentTime");
        add("EnDownland");
        add("EnDocument");
        add("EnAudio");
        add("EnVideo");
        add("EnPhoto");

        // 内容片段匹配分词器
        add("PPTFile");
        add("XLSFile");

    }};

    /**
     * 根据最外层的名字获取factory的名字
     * @param segmenterName: 
     * @return ISegmenter 的具体实现类
     */
    public static ISegmenter getSegmenter(String segmenterName) {
        ISegmenter segmenter = null;
        // Example: "JiebaCutFull" becomes com.search.queryparser.segmenter.JiebaCutFullSegmenter.
        String segmenterClassName = packagePath + "." + segmenterName + "Segmenter";
        try {
            Class<?> clazz = Class.forName(segmenterClassName);

            // The constructor needs no arguments because none are passed.
            segmenter = (ISegmenter) clazz.getDeclaredConstructor().newInstance();
        } catch (
                ClassNotFoundException
                | IllegalAccessException
                | InstantiationException
                | NoSuchMethodException
                | InvocationTargetException e
        ) {
            // 创建失败时返回null
        }

        // Stays null if the class is missing, has no usable no-argument constructor, or its
        // constructor throws.
        return segmenter;
    }

    public static ISegmenter getSegmenter(List<String> supportSegmenterNames) {
        for (String name : supportSegmenterNames) {
            if (!SUPPORT_SEGMENTER_NAMES.contains(name)) {
                continue;
            }
            // Returns on the first listed name even if building it gives null; later names are not
            // tried.
            return getSegmenter(name);
        }
        // Reached when the list is empty or none of its names is in the set.
        return null;
    }
}
