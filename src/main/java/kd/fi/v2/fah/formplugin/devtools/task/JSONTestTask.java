/*
 * One task of the JSON concurrency test: it turns the shared events into JSON and back, through
 * the distributed cache when useCache is set (under a key of its own), and reports how many events
 * and lines came back.
 */
package kd.fi.v2.fah.formplugin.devtools.task;

import java.util.List;
import java.util.concurrent.Callable;

import kd.fi.v2.fah.cache.common.SimpleDataDistributeCacheService;
import kd.fi.v2.fah.formplugin.devtools.pojo.FahEventDto;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class JSONTestTask implements Callable<String> {
    private final int index;
    private final List<FahEventDto> data;
    private final Boolean useCache;

    public JSONTestTask(int index, List<FahEventDto> data, Boolean useCache) {
        this.index = index;
        this.data = data;
        this.useCache = useCache;
    }

    @Override
    public String call() {
        long start = System.currentTimeMillis();
        String json = FahSerializeHelper.toJsonString(data);
        if (Boolean.TRUE.equals(useCache)) {
            String key = "JSONTestTask_" + index;
            SimpleDataDistributeCacheService.getInstance().put(key, json);
            json = SimpleDataDistributeCacheService.getInstance().get(key);
            SimpleDataDistributeCacheService.getInstance().remove(key);
        }
        List<FahEventDto> back = FahSerializeHelper.fromJsonArrayString(json, FahEventDto.class);
        int lines = 0;
        for (FahEventDto e : back) {
            lines += e.getLineIds().size();
        }
        return "task " + index + ": " + back.size() + " events, " + lines + " lines, "
                + (System.currentTimeMillis() - start) + " ms";
    }
}
