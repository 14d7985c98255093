/*
 * Packs the fields and two boosts into the field string: the fields joined by ';', then ',' before
 * each boost. For example, [title, body] with boosts 1.0 and 2.0 gives "title;body,1.0,2.0", and
 * null fields leave an empty prefix.
 */
package com.oplus.oss.server.search.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.util.Strings;

public class RelativitySorter extends SorterConfig {

    public RelativitySorter(List<String> fields, float startBoost, float relativityBoost) {
        super("RelativitySorter");
        setField(Strings.join(fields == null ? new ArrayList<>() : fields, ';') + "," + startBoost + "," + relativityBoost);
    }
}
