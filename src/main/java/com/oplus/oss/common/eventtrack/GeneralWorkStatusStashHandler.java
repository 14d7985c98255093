/*
 * Keeps a list of status strings per work UUID in a concurrent map and renders them as one
 * semicolon-separated string.
 */
package com.oplus.oss.common.eventtrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GeneralWorkStatusStashHandler implements IWorkStatusStashHandler {

    public final Map<UUID, List<String>> workStatusMap = new ConcurrentHashMap<>();

    @Override
    public String getWorkStatus(UUID id) {
        // Output is "workId-msg;" followed, for each status, by the first UUID segment, "-", the
        // status and ";". An unknown id yields only the header. Example: statuses "start" and
        // "done" give "workId-msg;123e4567-start;123e4567-done;" for an id beginning 123e4567.
        StringBuilder buff = new StringBuilder();
        buff.append("workId-msg").append(";");
        List<String> workStatuses = workStatusMap.get(id);
        if (workStatuses == null) {
            return buff.toString();
        }
        String[] str = id.toString().split("-");
        // Iterating a synchronized list needs its lock held, or a concurrent addWorkStatus could
        // break the loop.
        synchronized (workStatuses) {
            for (String workStatus : workStatuses) {
                buff.append(str[0]).append("-").append(workStatus).append(";");
            }
        }
        return buff.toString();
    }

    @Override
    public void addWorkStatus(UUID id, String string) {
        if (id != null) {
            List<String> workStatuses = workStatusMap.computeIfAbsent(id,
                    k -> Collections.synchronizedList(new ArrayList<>()));
            workStatuses.add(string);
        }
    }

    @Override
    public void removeWorkStatus(UUID id) {
        if (id != null && workStatusMap.containsKey(id)) {
            workStatusMap.remove(id);
        }
    }

}
