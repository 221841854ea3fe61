package msh.app.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per message record of the condition types that matched, each with the recipient addresses it
 * matched; a condition that matches no particular address records "".
 */
public class MultiRecipientsMapDesc {

    private final Map<Class<?>, List<String>> collection = new LinkedHashMap<>();

    /**
     * Adds the address under the condition type; an address already recorded there is not added
     * again.
     */
    public synchronized void put(Class<?> conditionDescClass, String email) {
        List<String> emails = collection.computeIfAbsent(conditionDescClass, key -> new ArrayList<>());
        if (!emails.contains(email)) {
            emails.add(email);
        }
    }

    public Map<Class<?>, List<String>> getCollection() {
        return collection;
    }
}
