/* Stand-in for the host platform: registers a business rule on operations of an entity (kept in the run's memory, and recorded). */
package kd.bos.entity;

import java.util.List;

import kd.bos.host.Host;

public class OpBizRuleSetWriter {
    private OpBizRuleSetWriter() {
    }

    public static void saveOpBizRuleSet(String entity, String rule, List<String> operations) {
        for (String op : operations) {
            List<String> rules = OpBizRuleSetReader.getOpBizRuleSet(entity, op);
            if (!rules.contains(rule)) {
                rules.add(rule);
            }
            Host.cache("opbizruleset").put(entity + "/" + op, rules);
            Host.record("opBizRuleSet: " + entity + "/" + op + " " + rules);
        }
    }
}
