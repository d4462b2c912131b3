/* Stand-in for the host platform: reads the business rules registered on an operation of an entity (kept in the run's memory). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Host;

public class OpBizRuleSetReader {
    private OpBizRuleSetReader() {
    }

    @SuppressWarnings("unchecked")
    public static List<String> getOpBizRuleSet(String entity, String operation) {
        Object rules = Host.cache("opbizruleset").get(entity + "/" + operation);
        return rules == null ? new ArrayList<>() : new ArrayList<>((List<String>) rules);
    }
}
