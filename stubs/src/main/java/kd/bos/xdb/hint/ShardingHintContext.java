/*
 * Stand-in for the host platform: tells the sharding layer which shards of a table the statements
 * of the current thread touch, until closed. The run's store has no shards, so the hint is only
 * kept for the thread while it is open.
 */
package kd.bos.xdb.hint;

import java.util.Arrays;

public class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();
    private final String table;
    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        ShardingHintContext ctx = new ShardingHintContext(table, conditions);
        CURRENT.set(ctx);
        return ctx;
    }

    /** The hint of the current thread, or null. */
    public static ShardingHintContext get() {
        return CURRENT.get();
    }

    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }

    @Override
    public String toString() {
        return table + " " + Arrays.toString(conditions);
    }
}
